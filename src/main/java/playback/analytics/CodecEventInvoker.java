/*
 * Delivers a video-disabled callback carrying decoder counters to each AnalyticsListener it is
 * invoked on.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.ListenerSet;

public final class CodecEventInvoker implements ListenerSet.Event {
    /**
     * The only constructor argument stored; listeners receive it together with null as the event
     * time.
     */
    public final DecoderCounters codecInfo;

    public CodecEventInvoker(AnalyticsListener.EventTime eventTime, DecoderCounters codecInfo) {
        this.codecInfo = codecInfo;
    }

    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).onVideoDisabled(null, codecInfo);
    }
}
