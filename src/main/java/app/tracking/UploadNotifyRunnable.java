/*
 * Posts the upload notification for one video, with a title from a string resource, the video's
 * title as its text and a progress bar. It uses VideoUploadService.UPLOAD_NOTIFICATION_ID, so a
 * later post with that id replaces it and CancelNotificationRunnable removes it.
 */
package app.tracking;

import app.helpers.NotificationHelper;
import app.videos.Video;

import android.app.Notification;

import de.talbelor.R;
import de.talbelor.services.VideoUploadService;

public final class UploadNotifyRunnable implements Runnable {
    public final VideoUploadService service;
    public final Video video;

    @Override
    public final void run() {
        VideoUploadService service = this.service;
        String title = video.title;
        // setProgress(1, 1, true) marks the bar as indeterminate, so the max and current values
        // are not shown.
        Notification.Builder builder = new Notification.Builder(service)
                .setContentTitle(service.getString(R.string.videmic_upload_notification_title))
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_videmic_white)
                .setProgress(1, 1, true);

        // The style is applied before build(), so whatever applyStyle sets on the builder is part
        // of the posted notification.
        NotificationHelper.applyStyle(builder, 4);
        service.notificationManager().notify(VideoUploadService.UPLOAD_NOTIFICATION_ID, builder.build());
    }

    public UploadNotifyRunnable(VideoUploadService videoUploadService, Video video) {
        service = videoUploadService;
        this.video = video;
    }
}
