/*
 * Shared constants: a zero default and a ten-minute cache timeout (600000 ms).
 */
package app.helpers;

import java.util.concurrent.TimeUnit;

public final class TimeConstants {
    public static final int DEFAULT_VALUE = 0;
    public static final long CACHE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10L);
}
