/*
 * Maps small integer codes to argument type names and tests for the plural-like kinds; as a
 * listener-set event it only casts each listener to AnalyticsListener.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class ArgTypeNames implements ListenerSet.Event {

    public ArgTypeNames(AnalyticsListener.EventTime eventTime, int format) {
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }

    /**
     * Codes 1 to 6 give NONE through SELECTORDINAL in order; any other code throws a
     * NullPointerException through throw null.
     */
    public static String nameOf(int type) {
        switch (type) {
            case 1:
                return "NONE";
            case 2:
                return "SIMPLE";
            case 3:
                return "CHOICE";
            case 4:
                return "PLURAL";
            case 5:
                return "SELECT";
            case 6:
                return "SELECTORDINAL";
            default:
                throw null;
        }
    }

    public static final boolean isPluralOrOrdinal(int i) {
        // True only for 4 and 6, the codes nameOf maps to PLURAL and SELECTORDINAL.
        return i == 4 || i == 6;
    }
}
