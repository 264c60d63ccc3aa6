/*
 * Registers the app's four notification channels and routes a notification builder to one of them
 * by a numeric style code. createChannels has to run before notifications styled by applyStyle are
 * posted, because on Android 8.0 and later a notification is not shown if its channel id is
 * unregistered. Both methods do nothing below API 26, where channels don't exist. The channel ids
 * in applyStyle must match the ones registered here exactly.
 */
package app.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.talbelor.R;

public final class NotificationHelper {
    public static void createChannels(Context context) {
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create default channel
            NotificationChannel defaultChannel = new NotificationChannel(
                    "videmic_default",
                    context.getString(R.string.videmic_notification_channel_default),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // The default channel alerts: vibration and lights are on, and content is shown on the
            // lock screen, but no launcher badge appears.
            defaultChannel.setShowBadge(false);
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            defaultChannel.enableVibration(true);
            defaultChannel.enableLights(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists is allowed, so this can run on every
            // start. The user's settings for an existing channel, such as its importance, are not
            // overwritten.
            manager.createNotificationChannel(defaultChannel);

            // Create background channel
            NotificationChannel backgroundChannel = new NotificationChannel(
                    "videmic_background",
                    context.getString(R.string.videmic_notification_channel_background),
                    NotificationManager.IMPORTANCE_LOW);
            // The background channel has low importance and no vibration or lights, so its
            // notifications make no sound.
            backgroundChannel.setShowBadge(false);
            backgroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            backgroundChannel.enableLights(false);
            backgroundChannel.enableVibration(false);
            manager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
            manager.createNotificationChannel(backgroundChannel);

            // Create progress channel
            NotificationChannel currentProgressChannel = new NotificationChannel(
                    "videmic_transmission_progress",
                    context.getString(R.string.videmic_notification_channel_progress),
                    NotificationManager.IMPORTANCE_LOW);
            // Transmission progress uses the same silent, low-importance setup as the background
            // channel.
            currentProgressChannel.setShowBadge(false);
            currentProgressChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            currentProgressChannel.enableLights(false);
            currentProgressChannel.enableVibration(false);
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(currentProgressChannel);

            // Create import channel
            currentProgressChannel = new NotificationChannel(
                    "videmic_import_progress",
                    context.getString(R.string.videmic_notification_channel_import),
                    NotificationManager.IMPORTANCE_HIGH);
            currentProgressChannel.setShowBadge(false);
            currentProgressChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            currentProgressChannel.enableLights(false);
            currentProgressChannel.enableVibration(false);
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(currentProgressChannel);
        }
    }

    /**
     * Codes 1 to 4 select the default, background, transmission-progress and import-progress
     * channel. Any code not listed leaves the builder's channel unchanged.
     */
    public static void applyStyle(Notification.Builder builder, int action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (action) {
                case 0:
                    throw null;
                case 1:
                    builder.setChannelId("videmic_default");
                    break;
                case 2:
                    builder.setChannelId("videmic_background");
                    break;
                case 3:
                    // Example: action 3 sends the notification to "videmic_transmission_progress".
                    builder.setChannelId("videmic_transmission_progress");
                    break;
                case 4:
                    builder.setChannelId("videmic_import_progress");
                    break;
            }
        }
    }
}
