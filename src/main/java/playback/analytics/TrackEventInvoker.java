/*
 * Serves as a listener-set event, whose invoke only casts the listener to AnalyticsListener, and
 * as an extractors factory supplying an ADTS extractor.
 */
package playback.analytics;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.util.ListenerSet;

public final class TrackEventInvoker implements ListenerSet.Event, ExtractorsFactory {
    public TrackEventInvoker(AnalyticsListener.EventTime eventTime, Format trackOutput, DecoderReuseEvaluation format) {
    }

    @Override
    public Extractor[] createExtractors() {
        // Flags 0 turns on none of the extractor's optional behavior; each call returns a new
        // instance.
        return new Extractor[]{new AdtsExtractor(0)};
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
