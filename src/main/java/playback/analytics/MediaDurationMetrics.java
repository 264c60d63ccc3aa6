/*
 * Writes a media duration, in milliseconds, into an Android PlaybackMetrics builder.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class MediaDurationMetrics {
    public static void setMediaDuration(PlaybackMetrics.Builder builder, long duration) {
        builder.setMediaDurationMillis(duration);
    }
}
