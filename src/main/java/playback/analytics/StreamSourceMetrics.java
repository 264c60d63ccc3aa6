/*
 * Writes a stream source code into an Android PlaybackMetrics builder, unchanged.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class StreamSourceMetrics {
    public static void setStreamSource(PlaybackMetrics.Builder builder, int source) {
        builder.setStreamSource(source);
    }
}
