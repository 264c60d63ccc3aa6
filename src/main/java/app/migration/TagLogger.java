/*
 * Sends messages under a fixed tag to android.util.Log by numeric level: verbose is 0, warning is
 * 1 and debug is 2.
 */
package app.migration;

import android.util.Log;

public final class TagLogger {
    public final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    public final void warning(String message) {
        logAt(1, message, null);
    }

    // Only level 3 is written to the log.
    public final void logAt(int level, String message, Throwable throwable) {
        // Only a negative level passed straight to logAt returns here.
        boolean enabled = level >= 0;
        if (!enabled) {
            return;
        }
        if (level == 3) {
            Log.e(this.tag, message, throwable);
        }
    }

    public final void verbose(String message) {
        logAt(0, message, null);
    }

    public final void debug(String message) {
        logAt(2, message, null);
    }
}
