/*
 * Writes the network transfer duration, in milliseconds, into an Android PlaybackMetrics builder.
 */
package playback.analytics;

import android.media.metrics.PlaybackMetrics;

public final class NetworkTransferMetrics {
    public static void setNetworkTransferDuration(PlaybackMetrics.Builder builder, long duration) {
        builder.setNetworkTransferDurationMillis(duration);
    }
}
