/*
 * Writes the count of played video frames into an Android PlaybackMetrics builder.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class VideoFramesPlayedMetrics {
    public static void setVideoFramesPlayed(PlaybackMetrics.Builder builder, int count) {
        builder.setVideoFramesPlayed(count);
    }
}
