/*
 * Posts a JSON message for one uid to the FCM message endpoint, placed under a "message" field,
 * and tries up to three times. Each attempt opens a new connection with the shared API headers and
 * disconnects it in finally. The loop stops once an attempt gets any response code back.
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

class FcmMessageSender(
    val uid: String,
    val owner: TrackingController,
    val message: JSONObject
) : Runnable {
    override fun run() {
        val endpoint = "https://svc2.backend.example/api/fcm/$uid/message"
        var success = false
        var tries = 0

        // Example: two IOExceptions and then a reply leave tries at 3 and success true. Three
        // failures end the loop, and only the log entries remain.
        while (!success && tries < 3) {
            tries++
            var connection: HttpsURLConnection? = null

            try {
                connection = URL(endpoint).openConnection() as HttpsURLConnection
                TrackingController.ApiClient.applyRequestHeaders(connection, owner.appContext)
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                // The 3000 ms limit covers only connecting. No read timeout is set here, so
                // waiting for the reply is not limited by this line.
                connection.connectTimeout = 3000
                connection.doInput = true
                connection.doOutput = true

                val params = JSONObject()
                params.put("message", message)

                val postParams = params.toString()

                val outputStream = connection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
                writer.write(postParams)
                writer.flush()
                writer.close()
                outputStream.close()

                val responseCode = connection.responseCode
                // Any status the server returns counts as success, including error codes, so only
                // thrown exceptions lead to another try.
                success = true
            } catch (ex: IOException) {
                Log.e(owner.logTag, "Failed to send fcm message", ex)
            } catch (ex: JSONException) {
                Log.e(owner.logTag, "Failed to build fcm message json", ex)
            } catch (t: Throwable) {
                Log.e(owner.logTag, "Unknown error while sending the fcm message", t)
            } finally {
                connection?.disconnect()
            }
        }
    }

}
