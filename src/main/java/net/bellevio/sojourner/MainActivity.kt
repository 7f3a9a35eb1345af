/*
 * Shows how long ago a named agent was last active and counts down what is left of the 24 hours
 * after that moment. Each resume cancels any running countdown and reads the username from the
 * default shared preferences. An empty name opens the settings screen; any other name starts a
 * PlayerInfoFetcher, which reports back to this activity. The faction callback recolours the
 * circular bar, and the activity callback starts a one-second CountDownTimer held in a field. The
 * error callback shows a snackbar whose Retry runs the resume path again.
 */
package net.bellevio.sojourner

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import java.util.Date

@Suppress("PLUGIN_WARNING")
class MainActivity : AppCompatActivity(), PlayerInfoFetcher.ActivityFetchListener {

    /**
     * This is created only once an activity time arrives, so any code touching it must first check
     * isInitialized, as cancelCountdown does.
     */
    lateinit var countDownTimer: CountDownTimer
    lateinit var lastActive: Date

    lateinit var textView: TextView
    lateinit var timerTextView: TextView
    lateinit var progressBar: CircularProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        textView = findViewById(R.id.textView)
        timerTextView = findViewById(R.id.timeRemaining)
        progressBar = findViewById(R.id.circularProgressBar)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_settings -> {
            startActivity(Intent(this, SettingsActivity::class.java))
            true
        }
        else -> false
    }

    override fun onResume() {
        super.onResume()
        // ensure any previous countdown timer is cancelled
        cancelCountdown()

        // The bar spins with no progress value until onActivityFetched or onError turns
        // indeterminate mode off.
        progressBar.indeterminateMode = true

        // check user enter their own name and set up preferences
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val username = preferences.getString("username", "")

        // An empty name sends the user to settings, and so does the default when no name was ever
        // saved. Coming back from there resumes this activity, which runs this check again.
        if (username == "") {
            // XXX not logged in!
            startActivity(Intent(this, SettingsActivity::class.java))
        } else {
            // A new fetcher is made on every resume because an AsyncTask instance can be executed
            // only once. This activity serves as both its context and its listener.
            val playerInfoFetcher = PlayerInfoFetcher(this, this)

            playerInfoFetcher.execute(username)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelCountdown()
    }

    private fun cancelCountdown() {
        if (this::countDownTimer.isInitialized) {
            countDownTimer.cancel()
        }
    }

    override fun onFactionFetched(faction: String) {
        // A faction text that matches neither string leaves the bar's colours as they were.
        when (faction) {
            getString(R.string.faction_res) -> @Suppress("DEPRECATION") progressBar.run {
                progressBarColor = ContextCompat.getColor(context, R.color.resistance_dark)
                backgroundProgressBarColorStart =
                    ContextCompat.getColor(context, R.color.resistance)
                backgroundProgressBarColorEnd = ContextCompat.getColor(context, R.color.resistance)
            }
            getString(R.string.faction_enl) -> @Suppress("DEPRECATION") progressBar.run {
                progressBarColor = ContextCompat.getColor(context, R.color.enlightened_dark)
                backgroundProgressBarColorStart =
                    ContextCompat.getColor(context, R.color.enlightened)
                backgroundProgressBarColorEnd = ContextCompat.getColor(context, R.color.enlightened)
            }
        }
    }

    override fun onActivityFetched(date: Date) {
        // A result that comes back after the screen is gone starts no timer that nothing cancels.
        if (isDestroyed) return
        // A second result, as after two quick resumes, replaces the running timer.
        cancelCountdown()
        lastActive = date
        progressBar.indeterminateMode = false
        textView.text =
            String.format(
                getString(R.string.last_activity_ago),
                DateUtils.getRelativeDateTimeString(
                    this,
                    date.time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    0
                )
            )

        // These are the milliseconds left in the 24 hours after the last activity. For activity
        // one hour ago this is 23 hours, or 82,800,000 ms. Zero or less means the window has
        // already closed.
        val remaining = (date.time + DateUtils.DAY_IN_MILLIS) - System.currentTimeMillis()

        if (remaining > 0) {
            progressBar.visibility = View.VISIBLE
            // The timer is kept in a field so onResume, onDestroy and a later result can cancel it;
            // otherwise a second timer would update the same views alongside it.
            countDownTimer = object : CountDownTimer(remaining, DateUtils.SECOND_IN_MILLIS) {

                // The relative text is redrawn every second so the "ago" wording keeps up. With
                // 82,800,000 ms left, formatElapsedTime(82800) shows 23:00:00, and the bar
                // animates to 60, the number of minutes since the activity.
                override fun onTick(millisUntilFinished: Long) {
                    textView.text =
                        String.format(
                            getString(R.string.last_activity_ago),
                            DateUtils.getRelativeDateTimeString(
                                this@MainActivity,
                                date.time,
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.WEEK_IN_MILLIS,
                                0
                            )
                        )
                    timerTextView.text = DateUtils.formatElapsedTime(millisUntilFinished / DateUtils.SECOND_IN_MILLIS)
                    progressBar.setProgressWithAnimation(
                        ((Date().time - date.time) / DateUtils.MINUTE_IN_MILLIS.toDouble()).toFloat(),
                        DateUtils.SECOND_IN_MILLIS
                    )
                }

                // This runs when the 24 hours run out while the timer is still going. It shows the
                // same text as the branch for an already expired window.
                override fun onFinish() {
                    timerTextView.text = getString(R.string.sojourner_lost)
                }
            }.start()
        } else {
            // time already exceeded
            progressBar.visibility = View.INVISIBLE
            timerTextView.text = getString(R.string.sojourner_lost)
        }

    }

    override fun onError(error: String?) {
        // The spinner is stopped, and the snackbar stays until it is dismissed or Retry is tapped.
        // Retry runs the whole resume path, which cancels any timer and fetches again.
        progressBar.indeterminateMode = false
        Snackbar.make(findViewById(R.id.coordinator_layout), "Error: $error", Snackbar.LENGTH_INDEFINITE)
            .setAction("Retry") {
                onResume()
            }.show()
    }
}
