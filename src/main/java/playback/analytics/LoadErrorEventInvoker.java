/*
 * Reports a load error to each AnalyticsListener it is invoked on, forwarding the stored media
 * load data.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.util.ListenerSet;

import java.io.IOException;

public final class LoadErrorEventInvoker implements ListenerSet.Event {
    /**
     * The only constructor argument that reaches listeners.
     */
    public final MediaLoadData mediaLoadData;

    public LoadErrorEventInvoker(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean canceled) {
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void invoke(Object listener) {
        // Event time, load info and error go out as null and canceled as false, so listeners can
        // rely only on the media load data.
        MediaLoadData mediaLoadData = this.mediaLoadData;
        ((AnalyticsListener) listener).onLoadError(null, null, mediaLoadData, null, false);
    }
}
