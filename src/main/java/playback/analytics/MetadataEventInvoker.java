/*
 * Callback object whose b method only casts its argument to AnalyticsListener, plus a helper that
 * appends to a builder.
 */
package playback.analytics;

public final class MetadataEventInvoker implements c6.s_2.a_2 {

    public MetadataEventInvoker(AnalyticsListener.EventTime eventTime, m4.e_2 metadata) {
    }

    @Override
    public void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }

    /**
     * Returns the builder's whole text after the append, not only the appended part.
     */
    public static String appendLabel(ta.o0_2 label, int position, StringBuilder sb) {
        sb.append(label.k(position));
        return sb.toString();
    }
}
