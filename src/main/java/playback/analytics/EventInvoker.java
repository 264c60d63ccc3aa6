package playback.analytics;

/**
 * Forwards one fixed media-load event time and data to each listener.
 */
public final class EventInvoker implements c6.s_2.a_2 {
    public final AnalyticsListener.EventTime eventTime;
    public final h5.q_2 eventData;

    public EventInvoker(AnalyticsListener.EventTime eventTime, h5.q_2 eventData) {
        this.eventTime = eventTime;
        this.eventData = eventData;
    }

    @Override
    public final void b(Object listener) {
        ((AnalyticsListener) listener).onMediaLoadData(eventTime, eventData);
    }
}
