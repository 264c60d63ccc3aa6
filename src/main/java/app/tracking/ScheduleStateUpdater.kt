/*
 * Sends one integer state for a schedule id as a single POST whose JSON body holds only a "state"
 * field. It runs once as a Runnable with the shared API headers and does not retry. Any failure is
 * logged under the owner's log tag before the connection is disconnected.
 */
package app.tracking

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class ScheduleStateUpdater(
    val scheduleId: String,
    val owner: TrackingController,
    val state: Int
) : Runnable {
    override fun run() {
        val endpoint = "https://svc2.backend.example/api/schedule/$scheduleId"
        var connection: HttpsURLConnection? = null

        try {
            connection = URL(endpoint).openConnection() as HttpsURLConnection
            TrackingController.ApiClient.applyRequestHeaders(connection, owner.appContext)
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doInput = true
            connection.doOutput = true

            val params = JSONObject()
            // state is written as a JSON number, not as a string.
            params.put("state", state)

            val postParams = params.toString()

            val outputStream = connection.outputStream
            val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            writer.write(postParams)
            writer.flush()
            writer.close()
            outputStream.close()

            // The status value is not used afterwards, so only thrown exceptions reach the log.
            val responseCode = connection.responseCode
        } catch (ex: IOException) {
            Log.e(owner.logTag, "Failed to set global schedule state", ex)
        } catch (ex: JSONException) {
            Log.e(owner.logTag, "Failed to build global schedule json response", ex)
        } catch (t: Throwable) {
            Log.e(owner.logTag, "Unknown error while retrieving global schedule state", t)
        } finally {
            connection?.disconnect()
        }
    }
}
