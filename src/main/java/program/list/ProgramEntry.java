package program.list;

import java.util.ArrayList;

/**
 * One entry of a channel's program: a talk, show or match, with the hashes of its recorded
 * videos.
 */
public final class ProgramEntry {

    /** Unique within the program; also the key of its row in program_favorites. */
    public final String entryId;
    public final String title;
    public String top;
    public String description;
    /** The entry's link; the player offers it as the ticket link of the entry's videos. */
    public String url;
    /** Searched in the maps app; null hides the location button. */
    public String location;
    public boolean live;
    /** Fingerprint hashes of the entry's videos. */
    public final ArrayList<String> videos = new ArrayList<>();

    public ProgramEntry(String entryId, String title) {
        this.entryId = entryId;
        this.title = title;
    }
}
