/*
 * Database access for video views and likes, built on the helper inherited from VidemicDatabase.
 * It clears or reads per-video view counts and exports offline views and Facebook upload likes as
 * JSON arrays. Each export keeps only rows with a positive count. Reads use the readable database,
 * and clearing uses the writable one.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.collections.Intrinsics;

import app.videos.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoDatabase extends VidemicDatabase {
    public VideoDatabase(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter("context", context);
    }

    public final void clearViews() {
        // Deletes every row in video_views, so counts for all videos afterwards read as 0 through
        // getViewCount.
        helper.getWritableDatabase().execSQL("DELETE FROM video_views");
    }

    public final JSONArray getOfflineVideosJson() throws JSONException {
        JSONArray array = new JSONArray();
        // The inner join keeps only offline videos (is_offline = 1) that have a video_views row.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT v._id, v.fingerprint, v.owner, v.fingerprint, vv.views FROM videos v INNER JOIN video_views vv ON vv.video_id = v._id WHERE v.is_offline = 1", null);
        Intrinsics.checkNotNullExpressionValue("mDbHelper.getReadableDat\u2026 v.is_offline = 1\", null)", cursor);
        while(cursor.moveToNext()) {
            String fingerprint = cursor.getString(cursor.getColumnIndex("fingerprint"));
            int views = cursor.getInt(cursor.getColumnIndex("views"));
            // Rows with zero or negative views are skipped, so an offline video that was never
            // watched is not exported.
            if(views > 0) {
                JSONObject object = new JSONObject();
                object.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
                object.put("video_hash", fingerprint);
                // The filename is the fingerprint plus ".mp4". For example, fingerprint "abc"
                // gives "abc.mp4".
                object.put("filename", cursor.getString(cursor.getColumnIndex("fingerprint")) + ".mp4");
                object.put("owner", cursor.getString(cursor.getColumnIndex("owner")));
                object.put("views", views);
                array.put(object);
            }
        }

        cursor.close();
        return array;
    }

    public final int getViewCount(Video video) {
        // The video's row id is resolved from its fingerprint and type, then bound as a string
        // query argument.
        long videoId = getVideoId(video.fingerprint, video.type);
        SQLiteDatabase readableDatabase = helper.getReadableDatabase();
        Intrinsics.checkNotNullExpressionValue("mDbHelper.readableDatabase", readableDatabase);
        Cursor cur = readableDatabase.rawQuery("SELECT views FROM video_views WHERE video_id = ?", new String[]{
                String.valueOf(videoId)});
        // Returns 0 when no video_views row exists for that id, which is also the result right
        // after clearViews.
        int views = (cur != null) && (cur.moveToNext()) ? cur.getInt(0) : 0;
        cur.close();
        return views;
    }

    public final JSONArray getServerLikesJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Joins uploads to videos on video_id and excludes the row whose post_id is
        // "server-likes".
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT v._id, v.fingerprint, v.owner, f.post_id, f.likes FROM videos v, facebook_uploads f WHERE f.video_id = v._id AND f.post_id != ?", new String[]{"server-likes"});
        Intrinsics.checkNotNullExpressionValue("mDbHelper.getReadableDat\u2026bHelper.SERVER_LIKES_ID))", cursor);
        while(cursor.moveToNext()) {
            String fingerprint = cursor.getString(cursor.getColumnIndex("fingerprint"));
            int likes = cursor.getInt(cursor.getColumnIndex("likes"));
            // Only posts with more than zero likes are exported.
            if(likes > 0) {
                JSONObject object = new JSONObject();
                object.put("post_id", cursor.getString(cursor.getColumnIndex("post_id")));
                object.put("video_hash", fingerprint);
                // "video_hash" holds the bare fingerprint, while "hash" holds the fingerprint plus
                // ".mp4". For example, "abc" gives "abc" and "abc.mp4".
                object.put("hash", fingerprint + ".mp4");
                object.put("owner", cursor.getString(cursor.getColumnIndex("owner")));
                object.put("likes", likes);
                array.put(object);
            }
        }

        cursor.close();
        return array;
    }
}
