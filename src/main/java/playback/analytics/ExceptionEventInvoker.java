package playback.analytics;

/**
 * Arguments are discarded, and b only null-checks the listener.
 */
public final class ExceptionEventInvoker implements c6.s_2.a_2 {

    public ExceptionEventInvoker(AnalyticsListener.EventTime eventTime, Exception exception) {
    }

    @Override
    public final void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
