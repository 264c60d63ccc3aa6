package v2;

/**
 * Stand-in for the key and value pair (a, b) that mobile-ffmpeg's media information parser
 * hands back for one "key : value" line of ffmpeg's log (not served by any registry); the app
 * names it by this short name.
 */
public final class a_2 {
    public final Object a;
    public final Object b;

    public a_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
