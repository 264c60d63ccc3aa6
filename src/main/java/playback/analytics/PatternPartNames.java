package playback.analytics;

/**
 * Constructor arguments are ignored, and a() returns a new one-element array on every call.
 */
public final class PatternPartNames implements c6.s_2.a_2, o4.m {
    public PatternPartNames(AnalyticsListener.EventTime eventTime, int format) {
    }

    @Override
    public o4.i_2[] a() {
        return new o4.i_2[]{new w4.g_2()};
    }

    @Override
    public void b(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }

    /**
     * Valid types are 1 to 14; any other value throws NullPointerException through throw null.
     */
    public static String nameOf(int type) {
        switch (type) {
            case 1:
                return "MSG_START";
            case 2:
                return "MSG_LIMIT";
            case 3:
                return "SKIP_SYNTAX";
            case 4:
                return "INSERT_CHAR";
            case 5:
                return "REPLACE_NUMBER";
            case 6:
                return "ARG_START";
            case 7:
                return "ARG_LIMIT";
            case 8:
                return "ARG_NUMBER";
            case 9:
                return "ARG_NAME";
            case 10:
                return "ARG_TYPE";
            case 11:
                return "ARG_STYLE";
            case 12:
                return "ARG_SELECTOR";
            case 13:
                return "ARG_INT";
            case 14:
                return "ARG_DOUBLE";
            default:
                throw null;
        }
    }

    /**
     * Returns a fresh builder seeded with part; a null part is appended as "null".
     */
    public static StringBuilder newBuilder(String part) {
        return new StringBuilder().append(part);
    }
}
