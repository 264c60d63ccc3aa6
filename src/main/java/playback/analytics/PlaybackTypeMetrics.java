/*
 * Writes a playback type code into an Android PlaybackMetrics builder, unchanged.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class PlaybackTypeMetrics {
    public static void setPlaybackType(PlaybackMetrics.Builder builder, int type) {
        builder.setPlaybackType(type);
    }
}
