/*
 * Shows the preference screen and keeps the username entry's summary equal to its saved value. A
 * toast prompts the user when no name has been entered yet.
 */
package net.bellevio.sojourner

import android.os.Bundle
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val preference = findPreference<EditTextPreference>("username")
        if (preference != null) {
            preference.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { pref, newValue ->
                if (newValue is String) {
                    pref.summary = newValue
                }
                // Returning true lets the new value be saved. The summary is updated first, so it
                // shows the name straight away.
                true
            }
            if (preference.text == "") {
                Toast.makeText(activity, getString(R.string.error_setup_username), Toast.LENGTH_LONG)
                    .show()
            } else {
                preference.summary = preference.text
            }
        }
    }
}
