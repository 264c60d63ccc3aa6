/*
 * Serves both as a listener-set event, whose invoke only casts the listener to AnalyticsListener,
 * and as an extractors factory that supplies an AC-3 extractor.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;
import com.google.android.exoplayer2.util.ListenerSet;

public final class ChannelsFragment implements ListenerSet.Event, ExtractorsFactory {
    public ChannelsFragment(int count, long elapsedMs, AnalyticsListener.EventTime eventTime) {
    }

    @Override
    public Extractor[] createExtractors() {
        // Each call returns a new one-element array with a new extractor, so callers never share
        // parsing state.
        return new Extractor[]{new Ac3Extractor()};
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
