/*
 * Holds a video's display metadata with empty or zero defaults. toString renders it as a JSON-like
 * string with each value placed verbatim between single quotes. The comment field repeats nickname
 * through likes as semicolon-separated key=value pairs, and createdAt is not included.
 */
package app.videos;

import java.util.Date;

public final class VideoInfo {
    public String title = "";
    public String nickname = "";
    public String access = "";
    public String tags = "";
    public int views = 0;
    public String uploads = "";
    public int likes = 0;
    public Date createdAt = new Date();


    @Override
    public String toString() {
        String comment = "nickname=" + nickname
            + ";access=" + access
            + ";tags=" + tags
            + ";views=" + views
            + ";uploads=" + uploads
            + ";likes=" + likes;

        String json = "{ title: '" + title
            + "', nickname: '" + nickname
            + "', access: '" + access
            + "', tags: '" + tags
            + "', views: '" + views
            + "', uploads: '" + uploads
            + "', likes: '" + likes
            + "', comment: '" + comment
            + "' }";

        return json;
    }
}
