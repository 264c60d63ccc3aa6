package u2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for mobile-ffmpeg's media information (not served by any registry): what the import
 * worker's probe reads from ffmpeg's log about a file, namely the container's metadata, its
 * streams and the log's text about the input.
 */
public final class MediaInfo {
    public final Map<String, String> metadata = new LinkedHashMap<>();
    public final List<Stream> streams = new ArrayList<>();
    public String rawInformation;
}
