/*
 * Combines a listener-set event, whose invoke only casts the listener to AnalyticsListener, with
 * an extractors factory for Ogg streams. Two static helpers stand apart from that: a table from
 * part codes to part type names and a starter for string builders.
 */
package playback.analytics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.util.ListenerSet;

public final class PatternPartNames implements ListenerSet.Event, ExtractorsFactory {
    public PatternPartNames(AnalyticsListener.EventTime eventTime, int format) {
    }

    @Override
    public Extractor[] createExtractors() {
        // A new extractor per call keeps parsing state separate between the sources that use this
        // factory.
        return new Extractor[]{new OggExtractor()};
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }

    /**
     * Codes 1 to 14 map in order from MSG_START to ARG_DOUBLE, e.g. 6 gives ARG_START and 12 gives
     * ARG_SELECTOR; zero, negatives and anything above 14 throw a NullPointerException.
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

    public static StringBuilder newBuilder(String part) {
        // Returns a new builder already holding part, ready for further appends; a null part
        // appends the text "null", as StringBuilder does.
        return new StringBuilder().append(part);
    }
}
