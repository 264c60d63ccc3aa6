/*
 * Writes a stream type code into an Android PlaybackMetrics builder, unchanged.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class StreamTypeMetrics {
    public static void setStreamType(PlaybackMetrics.Builder builder, int type) {
        builder.setStreamType(type);
    }
}
