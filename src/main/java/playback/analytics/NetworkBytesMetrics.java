/*
 * Writes the number of bytes read from the network into an Android PlaybackMetrics builder.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class NetworkBytesMetrics {
    public static void setNetworkBytesRead(PlaybackMetrics.Builder builder, long bytes) {
        builder.setNetworkBytesRead(bytes);
    }
}
