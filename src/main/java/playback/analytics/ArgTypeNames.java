package playback.analytics;

public final class ArgTypeNames implements c6.s_2.a_2 {

    public ArgTypeNames(AnalyticsListener.EventTime eventTime, int format) {
    }

    @Override
    public void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }

    /**
     * Valid types are 1 to 6; any other value throws NullPointerException.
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

    /**
     * True only for 4 and 6, which are PLURAL and SELECTORDINAL in nameOf.
     */
    public static final boolean isPluralOrOrdinal(int i) {
        return i == 4 || i == 6;
    }
}
