/*
 * Writes the count of dropped video frames into an Android PlaybackMetrics builder.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class VideoFramesDroppedMetrics {
    public static void setVideoFramesDropped(PlaybackMetrics.Builder builder, int count) {
        builder.setVideoFramesDropped(count);
    }
}
