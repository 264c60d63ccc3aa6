/*
 * Runs one of three jobs, picked by kind, against a target whose type must match that job. Kind 0
 * makes a StyledPlayerControlView redraw its progress by calling its private updateProgress
 * through reflection. Kind 1 focuses a SearchView's text field and shows the soft keyboard. Any
 * other kind downloads a JSON array over HTTPS and replaces every row of the appliance_cache table
 * with its items.
 */
package app.appliance

import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.material.search.SearchView
import app.db.VidemicDatabase
import app.tracking.TrackingController
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException

/**
 * The target is cast to the type that kind expects only when run executes, so a mismatched pair
 * throws ClassCastException at that point, not at construction.
 */
class ApplianceCacheTask(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val ent = target as StyledPlayerControlView
                // updateProgress is private in the library; reached the way the merged lambda did
                StyledPlayerControlView::class.java.getDeclaredMethod("updateProgress").apply { isAccessible = true }.invoke(ent)
            }
            1 -> {
                val ent = target as SearchView
                val host = ent.editText
                // The accessibility focus event is sent only when the focus request succeeds.
                if (host.requestFocus()) host.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                if (ent.isUseWindowInsetsController) {
                    val delegate = ViewCompat.getWindowInsetsController(host)
                    if (delegate != null) {
                        delegate.show(WindowInsetsCompat.Type.ime())
                        // Returning here skips the InputMethodManager fallback once the insets
                        // controller has shown the keyboard.
                        return
                    }
                }
                // Fall back to the input method manager when no insets controller is available
                ContextCompat.getSystemService(host.context, InputMethodManager::class.java)!!.showSoftInput(host, 1)
            }
            else -> {
                val controller = target as TrackingController
                var conn: HttpsURLConnection? = null
                val TAG = controller.logTag
                try {
                    val url = URL("https://svc2.media-service.example/api/video/appliance_cache")
                    conn = url.openConnection() as HttpsURLConnection
                    // Headers must be applied before responseCode, which opens the connection and
                    // sends the request.
                    TrackingController.ApiClient.applyRequestHeaders(conn, controller.appContext)
                    conn.requestMethod = "GET"
                    conn.doInput = true
                    conn.doOutput = false
                    val respCode = conn.responseCode
                    // Any status other than 200 leaves the table untouched and logs nothing.
                    if (respCode == HttpURLConnection.HTTP_OK) {
                        val br = BufferedReader(InputStreamReader(conn.inputStream))
                        val sb = StringBuilder()
                        var line: String? = br.readLine()
                        while (line != null) {
                            // readLine drops line terminators, so the body is joined without
                            // newlines, which does not change how the JSON parses.
                            sb.append(line)
                            line = br.readLine()
                        }
                        br.close()

                        val db = VidemicDatabase(controller.context)
                        // The table is cleared before parsing, so a failure partway keeps only the
                        // rows already inserted: if the third item lacks "appliance", two rows
                        // remain.
                        db.helper.writableDatabase.delete("appliance_cache", null, null)

                        var jsonObj = sb.toString()
                        // An empty body leaves the table empty.
                        if (jsonObj.isNotEmpty()) {
                            val jsonArr = JSONArray(jsonObj)
                            val jsonSz = jsonArr.length()
                            for (i in 0 until jsonSz) {
                                val item = jsonArr.getJSONObject(i)
                                db.insertApplianceCache(item.getString("appliance"), item.getString("video_list"))
                            }
                        }
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Failed to get deletions", e)
                } catch (e: JSONException) {
                    Log.e(TAG, "Failed to parse deletions json response", e)
                } catch (e: Throwable) {
                    Log.e(TAG, "Unknown error while retrieving deletions", e)
                } finally {
                    // The connection is released whether the request succeeded or failed.
                    conn?.disconnect()
                }
            }
        }
    }
}
