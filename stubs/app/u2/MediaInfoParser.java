package u2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import v2.a_2;

/**
 * Stand-in for mobile-ffmpeg's media information parser helpers (not served by any registry),
 * with only the members the import worker's probe calls while it reads ffmpeg's log into
 * MediaInfo and Stream.
 */
public final class MediaInfoParser {

    /** Reads the hours, minutes and seconds of a duration such as "00:01:23.45", in UTC. */
    public static final SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /** What durationFormat gives for a zero duration. */
    public static final Date referenceDate = new Date(0L);

    static {
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The text from one character after start up to the next end after start, without the
     * ignored tokens, trimmed; null when either is missing. The caller's tokens are the rest of
     * start after its first character: "Stream #0:0(und): Video" with "Stream #0:", ":" and
     * "tream #0" gives ":0(und)".
     */
    public static String substringBetween(String text, String start, String end, List<String> ignoredTokens) {
        int from = text.indexOf(start);
        int to = from < 0 ? -1 : text.indexOf(end, from + start.length());
        if (to < 0) {
            return null;
        }
        String between = text.substring(from + 1, to);
        for (String token : ignoredTokens) {
            between = between.replace(token, "");
        }
        return between.trim();
    }

    /** Key and value of a "key : value" line, both trimmed; both null without a colon. */
    public static a_2 parseMetadataLine(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return new a_2(null, null);
        }
        return new a_2(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    /** The number, or null when the text is missing or no number. */
    public static Long parseLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The element at index, or null past either end. */
    public static Object elementAt(int index, Object[] array) {
        return index >= 0 && index < array.length ? array[index] : null;
    }

    public static int countOccurrences(String text, String part) {
        int count = 0;
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + part.length())) {
            count++;
        }
        return count;
    }
}
