package playback.analytics;

/**
 * Arguments are discarded, and b only null-checks the listener.
 */
public final class IntEventInvoker implements c6.s_2.a_2 {
    public IntEventInvoker(AnalyticsListener.EventTime eventTime, int i) {
    }

    @Override
    public final void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
