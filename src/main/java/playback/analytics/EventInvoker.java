/*
 * Carries an event time and media load data and passes both to onDownstreamFormatChanged on each
 * AnalyticsListener it is invoked on, after casting the listener.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.util.ListenerSet;

public final class EventInvoker implements ListenerSet.Event {
    public final AnalyticsListener.EventTime eventTime;
    /**
     * Describes the media whose downstream format changed; it is passed through unchanged.
     */
    public final MediaLoadData eventData;

    public EventInvoker(AnalyticsListener.EventTime eventTime, MediaLoadData eventData) {
        this.eventTime = eventTime;
        this.eventData = eventData;
    }

    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).onDownstreamFormatChanged(eventTime, eventData);
    }
}
