/*
 * Fetches the channel setup entries for setupKey over HTTPS on the IO dispatcher. For each entry
 * whose tag matches a stored channel, it saves the entry's secret as that channel's note and
 * records the tag as an advertiser tag. Afterwards it opens the advertiser flow if at least one
 * entry matched; otherwise it shows the wrong-id screen on the UI thread. Any failure is logged
 * and counts as no match for the entries not yet handled.
 */
package app.ui

import android.util.Log
import app.db.VidemicDatabase
import app.helpers.AppPrefs
import app.tracking.TrackingController
import de.talbelor.activities.ChannelModeSetupActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException

class BusinessSetupCoroutine(
    private val activity: ChannelModeSetupActivity,
    private val setupKey: String
) {

    suspend operator fun invoke () {
        runBlocking(Dispatchers.IO) {
            val trackingController = TrackingController(activity)
            val tag = trackingController.logTag
            val urlStr = "https://svc2.setup-backend.example/api/channel_setup/$setupKey"
            var err = false
            var c: HttpsURLConnection? = null
            try {
                val url = URL(urlStr)
                c = url.openConnection() as HttpsURLConnection
                TrackingController.ApiClient.applyRequestHeaders(c, trackingController.appContext)
                c.requestMethod = "GET"
                c.doInput = true
                c.doOutput = false
                // Any status other than 200 skips parsing entirely, so err stays false and the
                // wrong-id screen is shown.
                if (c.responseCode == 200) {
                    val sb = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(c.inputStream))
                    var line = reader.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    val db = VidemicDatabase(trackingController.context)
                    // The old advertiser tags are cleared only after a 200 response and before
                    // parsing, so an empty body or an empty array leaves no tags stored.
                    AppPrefs.editPrefs().remove("videmic_advertiser_tags").apply()
                    val contents = sb.toString()
                    if (contents.isNotEmpty()) {
                        val array = JSONArray(contents)
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            val hashtag = obj.getString("channel_hashtag")
                            // Drops the first character, so "#news" becomes "news". An empty
                            // hashtag throws here and is caught by the Throwable handler below.
                            val tag = hashtag.substring(1)
                            val secret = obj.getString("secret")
                            val channel = db.getChannelByTag(tag)
                            if (channel != null) {
                                channel.note = secret
                                db.updateChannelAds(channel)
                                AppPrefs.addAdvertiserTag(tag)
                                // err means at least one entry matched. If a later entry fails,
                                // the channels already updated and the tags already added stay
                                // saved.
                                err = true
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e(tag, "Failed to get deletions", e)
            } catch (e: JSONException) {
                Log.e(tag, "Failed to parse deletions json response", e)
            } catch (e: Throwable) {
                Log.e(tag, "Unknown error while retrieving deletions", e)
            } finally {
                // Runs on success and on every caught failure. c is still null if openConnection
                // failed.
                c?.disconnect()
            }
            if (err) {
                ChannelModeSetupActivity.startAdvertiserFlow(activity, trackingController)

            } else {
                activity.runOnUiThread(WrongAdvertiserIdRunnable(activity))
            }
        }
    }
}
