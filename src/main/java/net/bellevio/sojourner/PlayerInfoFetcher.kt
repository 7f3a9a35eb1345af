/*
 * Loads an agent's page off the main thread and turns it into listener callbacks. doInBackground
 * fetches the page for the one username passed to execute. onPostExecute then checks for the
 * not-found body and reads the faction and last-activity spans by CSS selector. These two are
 * handled separately, so a missing faction reports an error while the date can still be delivered.
 */
package net.bellevio.sojourner

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Class for offloading Xgress player information fetching to background thread
 */
class PlayerInfoFetcher(private val context: Context, private val listener: ActivityFetchListener) :
    AsyncTask<String, Void, Document?>() {

    private var date: Date? = null

    override fun doInBackground(vararg param: String): Document? {
        try {
            // The base address can be overridden through the xgress.url system property. param[0],
            // the username, becomes the last path segment.
            return Jsoup.connect("${System.getProperty("xgress.url", "https://xgress.com")}/agent/${param[0]}").get()
        } catch (e: IOException) {
            e.printStackTrace()
            // The error is posted to the main looper because the listener updates views. Returning
            // null then makes onPostExecute skip parsing, so the error is reported only once.
            Handler(Looper.getMainLooper()).post { listener.onError(e.message) }
        }

        // no document available
        return null
    }

    /**
     * Every callback arrives on the main thread.
     */
    interface ActivityFetchListener {
        fun onActivityFetched(date: Date)
        fun onError(error: String?)
        fun onFactionFetched(faction: String)
    }

    override fun onPostExecute(doc: Document?) {
        @Suppress("DEPRECATION")
        if (doc != null) {
            // document retrieved - now parse:

            // the page body is just the agent not found text for unknown agents
            if (doc.body().html() == context.getString(R.string.agent_not_found)) {
                listener.onError(context.getString(R.string.error_no_such_agent))
                return
            }

            // extract faction
            val faction: Element? = doc.selectFirst("body > main > div.s_page_own.s_wrap > p:nth-child(1) > span")
            if (faction != null) {
                listener.onFactionFetched(faction.html())
            } else {
                listener.onError(context.getString(R.string.error_no_faction))
            }

            // extract date
            val dateString: Element? = doc.selectFirst("body > main > div.s_page_own.s_wrap > p:nth-child(2) > span")
            if (dateString != null) {
                // parse date
                val sdf = SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", Locale.UK)
                sdf.timeZone = TimeZone.getTimeZone("GMT")

                try {
                    date = sdf.parse(dateString.html())
                    if (date != null) {
                        listener.onActivityFetched(date!!)
                    }
                } catch (ex: ParseException) {
                    listener.onError(ex.message)
                    ex.printStackTrace()
                }
            } else {
                listener.onError(context.getString(R.string.error_no_activity))
            }
        }
    }

}
