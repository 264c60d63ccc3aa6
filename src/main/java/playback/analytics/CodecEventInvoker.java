package playback.analytics;

/**
 * The event time is discarded; only codecInfo reaches the listener.
 */
public final class CodecEventInvoker implements c6.s_2.a_2 {
    public final m4.e_2 codecInfo;

    public CodecEventInvoker(AnalyticsListener.EventTime eventTime, m4.e_2 codecInfo) {
        this.codecInfo = codecInfo;
    }

    @Override
    public final void b(Object listener) {
        ((AnalyticsListener) listener).onCodecInfo(codecInfo);
    }
}
