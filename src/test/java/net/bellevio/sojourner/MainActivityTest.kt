/*
 * Drives MainActivity and SettingsActivity under Robolectric against a local Xgress server that
 * reads a temporary agents file. Each test writes agent lines, opens the app through Launcher's
 * helpers, and checks the last-activity text, the ring's colours and progress, the countdown, the
 * error snackbars and which activity gets started. JUnit builds a new instance for every test, so
 * each test gets its own empty file and its own server, and the server's URL is set again as the
 * fields initialise. The server is stopped after each test.
 */
package net.bellevio.sojourner

import android.text.format.DateUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import net.bellevio.sojourner.Launcher.Companion.await
import net.bellevio.sojourner.Launcher.Companion.idle
import net.bellevio.sojourner.Launcher.Companion.launch
import net.bellevio.sojourner.Launcher.Companion.snackbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import xgress.Xgress
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Starts empty, so every agent is unknown until the test writes it.
     */
    private val agents = File.createTempFile("agents", ".txt")
    private val site = Xgress(agents).also { System.setProperty("xgress.url", it.url) }
    private val hour = DateUtils.HOUR_IN_MILLIS

    /** The last activity [millis] ago, whole seconds as the site shows it. */
    private fun ago(millis: Long) = System.currentTimeMillis() / 1000 * 1000 - millis

    /**
     * UK pattern in GMT, the format the agents file uses for last activity.
     */
    private fun show(date: Long) = SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", Locale.UK)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(date))

    /**
     * Resolves a colour resource to the ARGB int that the ring's colour properties hold.
     */
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    @After
    fun stop() = site.stop()

    @Test
    fun showsFactionLastActivityAndCountdown() {
        // 20 hours ago leaves 4 hours of the 24-hour window, less the few seconds setup takes.
        val date = ago(20 * hour)
        agents.writeText("ada\tResistance\t${show(date)}\n")
        val screen = launch("ada")
        val activity = screen.get()
        // Minute resolution and relative wording up to a week, with no flags.
        val ago = DateUtils.getRelativeDateTimeString(app, date, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
        assertEquals(app.getString(R.string.last_activity_ago, ago), activity.textView.text.toString())
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        assertEquals(color(R.color.resistance_dark), activity.progressBar.progressBarColor)
        assertEquals(color(R.color.resistance), activity.progressBar.backgroundProgressBarColorStart)
        val before = activity.timerTextView.text.toString()
        // Only the tens of seconds are compared, so up to ten seconds of setup time still gives
        // 3:59:5x.
        assertEquals("3:59:5", before.substring(0, 6))
        idle(3000)
        assertEquals("3:59:5", activity.timerTextView.text.substring(0, 6))
        // Moving the looper clock 3 s changed the text while it stayed within the same ten
        // seconds.
        assertNotEquals(before, activity.timerTextView.text.toString())
        // 20 hours is 1200 minutes of the 1440 in a day, so the progress counts elapsed minutes.
        assertEquals(1200f, activity.progressBar.progress, 0.5f)
        assertEquals(1440f, activity.progressBar.progressMax)

        // Back: the countdown stops, also when the fetch answers only after the screen is gone.
        screen.pause().stop().destroy()
        val left = activity.timerTextView.text
        // A paused executor keeps background fetches queued until runAll, so the next activity's
        // answer arrives only after it is destroyed.
        val fetches = PausedExecutorService().also { ShadowPausedAsyncTask.overrideExecutor(it) }
        // Created and torn down while its fetch is still queued.
        val gone = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy().get()
        // Runs the held fetch. Its result reaches the main looper through the idle that follows.
        fetches.runAll()
        idle(2000)
        assertEquals(left, activity.timerTextView.text)
        // The late answer left the destroyed screen's timer empty.
        assertEquals("", gone.timerTextView.text.toString())
    }

    @Test
    fun otherFactionsColourTheRingOrLeaveIt() {
        agents.writeText("bob\tEnlightened\t${show(ago(2 * hour))}\nneu\tNeutral\t${show(ago(2 * hour))}\n")
        val enlightened = launch("bob").get().progressBar
        assertEquals(color(R.color.enlightened_dark), enlightened.progressBarColor)
        // Resistance was checked on the gradient's start colour, Enlightened on its end.
        assertEquals(color(R.color.enlightened), enlightened.backgroundProgressBarColorEnd)
        val neutral = launch("neu").get().progressBar
        // A new bar's default colour shows that Neutral leaves the ring uncoloured.
        assertEquals(CircularProgressBar(app).progressBarColor, neutral.progressBarColor)
    }

    @Test
    fun windowLapsedOrRunningOutShowsSojournerLost() {
        // cid is 6 hours past the window. dee has 3 s left, less setup time.
        agents.writeText("cid\tResistance\t${show(ago(30 * hour))}\ndee\tResistance\t${show(ago(24 * hour - 3000))}\n")
        val lapsed = launch("cid").get()
        // INVISIBLE, not GONE, so the layout keeps the ring's space.
        assertEquals(View.INVISIBLE, lapsed.progressBar.visibility)
        assertEquals(app.getString(R.string.sojourner_lost), lapsed.timerTextView.text)
        val runningOut = launch("dee").get()
        assertEquals(View.VISIBLE, runningOut.progressBar.visibility)
        // 4 s of looper time outlasts dee's last 3 s, so the running countdown itself switches to
        // the lost text.
        idle(4000)
        assertEquals(app.getString(R.string.sojourner_lost), runningOut.timerTextView.text)
    }

    @Test
    fun errorsShowSnackbarAndRetryFetchesAgain() {
        // eve has an empty faction. dan has an empty last activity, which the server sends without
        // a span. bad has a date that cannot be parsed.
        agents.writeText("eve\t\t${show(ago(hour))}\ndan\tResistance\t\nbad\tResistance\tyesterday\n")
        for ((agent, error) in listOf(
            "eve" to app.getString(R.string.error_no_faction),
            "dan" to app.getString(R.string.error_no_activity),
            "bad" to "Unparseable date: \"yesterday\"",
        )) {
            val controller = launch(agent).also { idle(500) }
            assertEquals("Error: $error", snackbar(controller.get()))
            // The ring stops spinning on errors too.
            assertFalse(controller.get().progressBar.indeterminateMode)
            // A missing faction is still an error, but the countdown runs: 1 hour ago leaves 23
            // hours, shown as 22:59:5x.
            if (agent == "eve") assertEquals("22:59:5", controller.get().timerTextView.text.substring(0, 7))
            // Each controller is torn down before the next agent is launched.
            controller.pause().stop().destroy()
        }
        // Not in the file, so the server answers with its not-found text alone.
        val retried = launch("nobody").get().also { idle(500) }
        assertEquals("Error: ${app.getString(R.string.error_no_such_agent)}", snackbar(retried))
        // Appended before the retry, so the second fetch finds the agent.
        agents.appendText("nobody\tEnlightened\t${show(ago(hour))}\n")
        // The snackbar's action starts a new fetch, and await waits for its answer.
        retried.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        await(retried)
        assertEquals(color(R.color.enlightened_dark), retried.progressBar.progressBarColor)

        // With the server stopped, nothing listens on its port, so the fetch fails to connect.
        site.stop()
        val unreachable = launch("eve").get().also { idle(500) }
        // The exception's message is shown after "Error: ".
        assertEquals("Error: Connection refused", snackbar(unreachable))
    }

    @Test
    fun firstRunOpensSettings() {
        // No name is saved, so launch skips await.
        val activity = launch(null).get()
        // nextStartedActivity takes the intent off the shadow's queue.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun menuOpensSettingsAndComingBackFetchesAgain() {
        agents.writeText("ada\tResistance\t${show(ago(hour))}\n")
        val controller = launch("ada")
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        // The faction is changed while settings are open, so the colour shows whether coming back
        // fetched again.
        agents.writeText("ada\tEnlightened\t${show(ago(hour))}\n")
        // Pausing and resuming stands in for returning from settings, and the resume fetches
        // again.
        controller.pause().resume()
        await(controller.get())
        assertEquals(color(R.color.enlightened_dark), controller.get().progressBar.progressBarColor)
    }

    @Test
    fun settingsStoreTheNameAndShowIt() {
        val fragment = settings()
        // Opening settings with no name saved shows this toast.
        assertEquals(app.getString(R.string.error_setup_username), ShadowToast.getTextOfLatestToast())
        val name = fragment.findPreference<EditTextPreference>("username")!!
        // as the preference's dialog does on OK
        if (name.callChangeListener("ada")) name.text = "ada"
        // The change shows at once as the preference's summary.
        assertEquals("ada", name.summary)
        assertEquals("ada", PreferenceManager.getDefaultSharedPreferences(app).getString("username", ""))
        // A new settings screen reads the stored name back into the summary.
        assertEquals("ada", settings().findPreference<EditTextPreference>("username")!!.summary)
    }

    /**
     * SettingsActivity puts its fragment into android.R.id.content, so it is found by that id, and
     * the cast fails if something else is there.
     */
    private fun settings() = Robolectric.setupActivity(SettingsActivity::class.java).supportFragmentManager
        .findFragmentById(android.R.id.content) as SettingsFragment
}
