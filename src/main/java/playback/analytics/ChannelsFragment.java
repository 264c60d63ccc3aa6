package playback.analytics;

/**
 * Constructor arguments are ignored, and a() returns a new array on every call.
 */
public final class ChannelsFragment implements c6.s_2.a_2, o4.m {
    public ChannelsFragment(int count, long elapsedMs, AnalyticsListener.EventTime eventTime) {
    }

    @Override
    public o4.i_2[] a() {
        return new o4.i_2[]{new y4.a_2()};
    }

    @Override
    public void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
