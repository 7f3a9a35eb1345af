/*
 * Shows SettingsFragment as the whole screen, putting a new one into android.R.id.content every
 * time the activity is created.
 */
package net.bellevio.sojourner

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()
    }
}
