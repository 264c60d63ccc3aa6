/*
 * Uploads one stored video per queued work item as a multipart POST and records the outcome.
 * UploadScheduler.enqueue packs the video hash, retry flag and counter into an intent;
 * onHandleWork reads them back on a background thread, looks up the video and its channel, sends
 * the video, teaser and thumbnail files, and on a 2xx reply marks the row as on the server. A
 * failed retry with fewer than three attempts goes into the shared pendingRetries list until
 * retryPendingUploads enqueues it again; other failures post a failure notification.
 */
package de.talbelor.services

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import app.db.VidemicDatabase
import app.helpers.NotificationHelper
import app.helpers.VideoHash
import app.tracking.CancelNotificationRunnable
import app.tracking.TrackingController
import app.tracking.UploadNotifyRunnable
import androidx.core.app.JobIntentService
import de.talbelor.R
import de.talbelor.VidemicApplication
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class VideoUploadService : JobIntentService() {


    /**
     * Made with the no-argument constructor while the service is constructed, so the notification
     * runnables run on that thread's looper, not on the work thread.
     */
    val handler: Handler = Handler()

    companion object {
        const val UPLOAD_NOTIFICATION_ID = 13836
        const val UPLOAD_FAILED_NOTIFICATION_ID = 13830
        const val UPLOAD_URL = "https://api.service.example/api/video/upload"

        // failed uploads waiting to be enqueued again
        @JvmField
        val pendingRetries: ArrayList<RetryEntry> = ArrayList()

        // The lock covers both the loop and the clear, so an entry added by onHandleWork meanwhile
        // cannot be lost between them. Each entry is sent with retry true and its stored counter;
        // for example, retries 2 is enqueued as counter 2.
        @JvmStatic
        fun retryPendingUploads(application: VidemicApplication) {
            synchronized(pendingRetries) {
                for (entry in pendingRetries) {
                    UploadScheduler.enqueue(application, entry.videoHash, true, entry.retries)
                }
                pendingRetries.clear()
            }
        }
    }


    /**
     * JobIntentService calls this on a background thread, one intent at a time, so the blocking
     * execute() below may run here.
     */
    override fun onHandleWork(intent: Intent) {

        val controller = TrackingController(this)
        val db = VidemicDatabase(this)
        // A missing video_hash extra throws here; enqueue always sets it.
        val videoHash = intent.getStringExtra("video_hash")!!
        val isRetry = intent.getBooleanExtra("video_upload_retry", false)
        val retries = intent.getIntExtra("video_retry_counter", 0)
        val video = db.getVideo(VideoHash(videoHash), 1)
        // Nothing is sent for an unknown or already published video, and neither notification
        // runnable is posted.
        if (video == null || video.published) return

        val channel = db.getChannelByTag(video.tags) ?: return
        // The channel's note becomes the user_id header; with no matching channel or no note, the
        // work item ends without any notification.
        val userId = channel.note ?: return

        handler.post(UploadNotifyRunnable(this, video))

        // Stays false unless a 2xx response arrives; any exception leaves it false and falls
        // through to the retry or failure branch.
        var success = false
        try {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.retryOnConnectionFailure(true)
            clientBuilder.readTimeout(1, TimeUnit.MINUTES)
            val client = clientBuilder.build()
            val formBuilder = MultipartBody.Builder()
            formBuilder.addFormDataPart("title", video.title)
            formBuilder.addFormDataPart("hash", video.fingerprint.hash)
            formBuilder.addFormDataPart("tag", video.tags)
            formBuilder.addFormDataPart("category", video.category)
            formBuilder.addFormDataPart("video", "video.mp4", video.getVideoFile(true).asRequestBody(TrackingController.VIDEO_MEDIA_TYPE))
            formBuilder.addFormDataPart("teaser", "teaser.mp4", video.cacheVideoFile.asRequestBody(TrackingController.VIDEO_MEDIA_TYPE))
            formBuilder.addFormDataPart("thumbnail", "thumbnail.png", video.cacheThumbnailFile.asRequestBody(TrackingController.IMAGE_MEDIA_TYPE))
            formBuilder.setType(MultipartBody.FORM)
            val formBody = formBuilder.build()
            val requestBuilder = Request.Builder()
            requestBuilder.url(UPLOAD_URL)
            requestBuilder.header("user_id", userId)
            requestBuilder.method("POST", formBody)
            TrackingController.ApiClient.addAuthHeader(requestBuilder) // auth
            val request = requestBuilder.build()
            // execute() blocks until a reply arrives or a timeout is hit; the read timeout is one
            // minute.
            val response = client.newCall(request).execute()
            // use closes the response on both branches; for example, a 201 gives true, while a 500
            // logs the message and gives false.
            success = response.use { when (response.code) {
                in 200..299 -> {
                    true
                }
                else -> {
                    Log.e(controller.logTag, "Failed to upload video: ${response.message}")
                    false
                }
            } }
        } catch (e: IOException) {
            Log.e(controller.logTag, "Failed to upload video", e)
        } catch (e: Throwable) {
            Log.e(controller.logTag, "Unknown error while uploading video", e)
        }

        // The in-memory flag is set first because its value is what gets written to the on_server
        // column of the row found by fingerprint and type.
        if (success) {
            video.published = true
            val cv = ContentValues()
            cv.put("on_server", video.published)
            db.helper.writableDatabase.update("videos", cv, "_id=?", arrayOf("" + db.getVideoId(video.fingerprint, video.type)))
        } else if (isRetry && retries < 3) { // kept until retryPendingUploads enqueues it again
            synchronized(pendingRetries) {
                pendingRetries.add(RetryEntry(videoHash, retries + 1))
            }
        } else {
            val notification = Notification.Builder(this)
                    .setContentTitle(getString(R.string.videmic_upload_failed_notification_title))
                    .setContentText(video.title)
                    .setSmallIcon(R.drawable.ic_videmic_white)
            NotificationHelper.applyStyle(notification, 4)
            // Tagged with the video hash, so each failed video keeps its own notification under
            // the shared id.
            notificationManager().notify(video.fingerprint.hash, UPLOAD_FAILED_NOTIFICATION_ID, notification.build())
        }
        // Posted after every outcome, pairing with the UploadNotifyRunnable posted before the
        // request.
        handler.post(CancelNotificationRunnable(this))
    }

    fun notificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Cancels the UPLOAD_NOTIFICATION_ID notification when the service ends, whatever state
     * onHandleWork left.
     */
    override fun onDestroy() {
        super.onDestroy()
        notificationManager().cancel(UPLOAD_NOTIFICATION_ID)
    }

    /**
     * Pairs a video hash with the attempt counter to pass to its next enqueue.
     */
    data class RetryEntry(val videoHash: String,
                          val retries: Int)

    object UploadScheduler {

        @JvmStatic
        fun enqueue(context: Context, videoHash: String, retry: Boolean, counter: Int) {
            val intent = Intent(context, VideoUploadService::class.java)
            intent.putExtra("video_hash", videoHash)
            intent.putExtra("video_upload_retry", retry)
            intent.putExtra("video_retry_counter", counter)
            // Every upload uses job id 4644, since JobIntentService expects one id for each
            // service class.
            enqueueWork(context, VideoUploadService::class.java, 4644, intent)
        }
    }
}
