/*
 * Writes an audio underrun count into an Android PlaybackMetrics builder through one static
 * setter.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class AudioUnderrunMetrics {
    public static void setAudioUnderrunCount(PlaybackMetrics.Builder builder, int count) {
        builder.setAudioUnderrunCount(count);
    }
}
