/*
 * Removes the service's upload notification, which uses the same id that UploadNotifyRunnable
 * posts under, and then sends a local "videos_updated" broadcast through MainActivity once the
 * cancel has been issued.
 */
package app.tracking;

import de.talbelor.activities.MainActivity;
import de.talbelor.services.VideoUploadService;

public final class CancelNotificationRunnable implements Runnable {
    public final VideoUploadService service;

    @Override
    public final void run() {
        VideoUploadService service = this.service;
        service.notificationManager().cancel(VideoUploadService.UPLOAD_NOTIFICATION_ID);
        MainActivity.sendLocalBroadcast(service, "videos_updated");
    }

    public CancelNotificationRunnable(VideoUploadService videoUploadService) {
        service = videoUploadService;
    }
}
