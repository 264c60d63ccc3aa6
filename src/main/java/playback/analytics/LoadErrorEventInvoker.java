package playback.analytics;

import java.io.IOException;

/**
 * Only the load data is kept. The event time, load info, error and cancel flag are all discarded.
 */
public final class LoadErrorEventInvoker implements c6.s_2.a_2 {
    public final h5.q_2 mediaLoadData;

    public LoadErrorEventInvoker(AnalyticsListener.EventTime eventTime, h5.n_2 loadEventInfo, h5.q_2 mediaLoadData, IOException error, boolean canceled) {
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void b(Object listener) {
        h5.q_2 mediaLoadData = this.mediaLoadData;
        ((AnalyticsListener) listener).onLoadError(mediaLoadData);
    }
}
