// The start: Robolectric plays Android's part. It serves the agents file from the xgress stand-in,
// saves the agent name, opens MainActivity and prints what the screen shows, then again later.
// mvn test -Dtest=Launcher -Dagent=<name> -Dagents=<file>
package net.bellevio.sojourner

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import xgress.Xgress
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        // Without -Dagents the property is null, and the File constructor throws before any server
        // starts.
        val site = Xgress(File(System.getProperty("agents")))
        // The server's port is picked when it binds, so its address is only known here, and it
        // must be set before launch runs the activity's setup.
        System.setProperty("xgress.url", site.url)
        val activity = launch(System.getProperty("agent")).get()
        println(screen(activity))
        // 3000 ms of looper time in 150 steps of 20 ms, so the second print shows the countdown
        // moved on.
        idle(3000)
        println(screen(activity))
        site.stop()
    }

    companion object {
        /** Saves [agent] as the name (none: none saved), opens the app and waits for the fetch. */
        fun launch(agent: String?) = Robolectric.buildActivity(MainActivity::class.java).also {
            // Goes to the default shared preferences under "username", the same store and key that
            // the settings test reads back.
            if (agent != null) PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("username", agent).commit()
            // Sets Robolectric's clock to the real time that the test code uses to write
            // last-activity dates, so that the app's now agrees with them.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
            // While paused, the choreographer delivers frames only as the main looper's clock is
            // advanced, which idle does.
            ShadowChoreographer.setPaused(true)
            it.setup()
            // With no name, no fetch is waited for.
            if (agent != null) await(it.get())
            idle(20)
        }

        /** The ring spins until the fetch has answered. */
        fun await(activity: MainActivity) {
            // At most 250 rounds: about 5 s of real sleep plus 5 s of looper time. It then returns
            // without failing, and the caller's checks fail instead.
            var tries = 250
            // When the ring has already stopped spinning, the short-circuit skips the decrement,
            // so tries counts only rounds spent waiting.
            while (activity.progressBar.indeterminateMode && tries-- > 0) {
                // The real sleep gives the fetch's worker thread time to answer, and idle then
                // delivers its result on the main looper.
                Thread.sleep(20)
                idle(20)
            }
        }

        /** Short steps, so that the ring's animation frames run as the clock moves on. */
        fun idle(millis: Long) = repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }

        /**
         * Null when no snackbar is showing, which screen prints as "null".
         */
        fun snackbar(activity: MainActivity) =
            activity.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text

        /**
         * The colour is masked to its low 24 bits: 0xFF123456 prints as #123456. The progress is
         * rounded, and both are filled in only after trimIndent.
         */
        fun screen(activity: MainActivity) = with(activity) {
            """
            ${textView.text}
            Time remaining: ${timerTextView.text}
            Ring: ${if (progressBar.visibility == View.VISIBLE) "shown" else "hidden"}, colour #%06X, progress %.0f of 1440
            Snackbar: ${snackbar(this)}
            Started: ${shadowOf(this).nextStartedActivity?.component?.className}
            """.trimIndent().format(progressBar.progressBarColor and 0xFFFFFF, progressBar.progress)
        }
    }
}
