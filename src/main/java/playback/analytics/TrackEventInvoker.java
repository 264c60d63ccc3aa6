package playback.analytics;

import j4.g1_2;

/**
 * Constructor arguments are ignored, and a() returns a new array on every call.
 */
public final class TrackEventInvoker implements c6.s_2.a_2, o4.m {
    public TrackEventInvoker(AnalyticsListener.EventTime eventTime, g1_2 trackOutput, m4.i_2 format) {
    }

    @Override
    public o4.i_2[] a() {
        return new o4.i_2[]{new y4.e_2(0)};
    }

    @Override
    public void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }
}
