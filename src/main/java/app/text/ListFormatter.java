package app.text;

import java.util.List;

/**
 * Joins names into one readable list in the device language, for example "A, B and C".
 */
public final class ListFormatter {
    private ListFormatter() {
    }

    public static String format(List<String> items) {
        return android.icu.text.ListFormatter.getInstance().format(items);
    }
}
