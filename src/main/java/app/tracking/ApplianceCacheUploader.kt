/*
 * Gathers offline videos from the local database, keeps the ones shared with "all" whose creation
 * time is not later than now, and posts them in one JSON body to the appliance cache endpoint. The
 * work runs as a Runnable with the shared API headers from TrackingController.ApiClient and the
 * owner's app context. Each failure is logged under the owner's log tag, and the connection is
 * disconnected in the finally block once it has been opened.
 */
package app.tracking

import android.util.Log
import app.db.VidemicDatabase
import app.helpers.AppPrefs
import app.videos.Video
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.URL
import java.util.Date
import javax.net.ssl.HttpsURLConnection

class ApplianceCacheUploader(val owner: TrackingController) : Runnable {
    override fun run() {
        // collect the videos shared with all that are not dated in the future
        val db =  VidemicDatabase(owner.context)
        val json = JSONArray()
        val videos = mutableListOf<Video>()

        videos.addAll(db.readVideos(db.queryOfflineVideos(), true) as List<Video>)
        // after() is strict, so a video created at this exact moment is kept. An empty result
        // still gives an empty array, and that array is still posted.
        videos.forEach { if (it.sharedWith == "all" && !it.creationTime.after(Date())) json.put(it.toJson()) }

        val endpoint = "https://svc2.backend.example/api/video/appliance_cache"
        var connection: HttpsURLConnection? = null

        try {
            connection = URL(endpoint).openConnection() as HttpsURLConnection
            TrackingController.ApiClient.applyRequestHeaders(connection, owner.appContext)
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doInput = true
            connection.doOutput = true

            val params = JSONObject()
            params.put("appliance", AppPrefs.getAdvertiserUserId())
            // video_list holds the array already turned into a string, so the body carries a JSON
            // string inside the object rather than a nested array.
            params.put("video_list", json.toString())

            val postParams = params.toString()

            val outputStream = connection.outputStream
            val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            writer.write(postParams)
            writer.flush()
            writer.close()
            outputStream.close()

            // Reading the response code makes the connection send the request and wait for the
            // reply, so the POST completes before the finally block disconnects.
            val responseCode = connection.responseCode
        } catch (ex: IOException) {
            Log.e(owner.logTag, "Failed to post appliance cache", ex)
        } catch (ex: JSONException) {
            Log.e(owner.logTag, "Failed to build video list json object", ex)
        } catch (t: Throwable) {
            Log.e(owner.logTag, "Unknown error while posting appliance cache", t)
        } finally {
            connection?.disconnect()
        }

    }
}
