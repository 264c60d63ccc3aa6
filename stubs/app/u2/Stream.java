package u2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for mobile-ffmpeg's stream information (not served by any registry): the metadata and
 * side data that ffmpeg's log lists under one stream of the probed file.
 */
public final class Stream {
    public final Map<String, String> metadata = new LinkedHashMap<>();
    public final Map<String, String> sideData = new LinkedHashMap<>();
}
