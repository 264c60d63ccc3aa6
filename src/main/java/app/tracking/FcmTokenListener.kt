package app.tracking

import android.util.Log
import app.helpers.AppPrefs
import com.google.android.gms.tasks.OnSuccessListener
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Receives the FCM token that upgradeFcmToken asks for, registers it with the backend for this
 * user on the controller's worker thread, and clears the upgrade flag once the backend took it.
 */
class FcmTokenListener(val owner: TrackingController) : OnSuccessListener<String> {
    override fun onSuccess(token: String?) {
        if (token == null) return
        owner.handler.post {
            var connection: HttpsURLConnection? = null
            try {
                connection = URL("https://svc2.backend.example/api/fcm/token").openConnection() as HttpsURLConnection
                TrackingController.ApiClient.applyRequestHeaders(connection, owner.appContext)
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                val body = JSONObject()
                body.put("token", token)
                body.put("user_id", AppPrefs.getTagName())
                val writer = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8"))
                writer.write(body.toString())
                writer.close()
                if (connection.responseCode in 200..299) {
                    AppPrefs.getPrefs(owner.appContext).edit()
                        .putBoolean("fcm_token_upgrade_required", false).apply()
                } else {
                    Log.e(owner.logTag, "Failed to register the fcm token: " + connection.responseMessage)
                }
            } catch (t: Throwable) {
                Log.e(owner.logTag, "Failed to register the fcm token", t)
            } finally {
                connection?.disconnect()
            }
        }
    }
}
