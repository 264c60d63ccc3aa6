package playback.analytics;

/**
 * Arguments are discarded, and b only null-checks the listener.
 */
public final class PeriodEventInvoker implements c6.s_2.a_2 {

    public PeriodEventInvoker(AnalyticsListener.EventTime eventTime, p5.c_2 permission) {
    }

    @Override
    public final void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
