package app.channels;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

/**
 * Removes videos from the device and moves them out of the confirm queue.
 */
public class ChannelSubscriptions {

    /**
     * Deletes every file stored under the hash (video, cache and teaser copies, import copy,
     * preview and thumbnail) and the video's rows. With blacklist set, the video is first put on
     * the local blacklist so that it is not fetched again. Returns false when a file could not be
     * deleted.
     */
    public static boolean deleteVideo(Context context, VideoHash hash, boolean blacklist) {
        VidemicDatabase db = new VidemicDatabase(context);
        if (blacklist) {
            Video video = db.getVideo(hash, null);
            if (video != null) {
                db.insertBlacklist(video);
            }
        }
        String name = hash.hash;
        File[] files = {
                new File(AppPrefs.getBaseDir(false), name + ".mp4"),
                AppPrefs.getBaseDir(true) == null ? null : new File(AppPrefs.getBaseDir(true), name + ".mp4"),
                new File(AppPrefs.getTeaserDir(), name + ".mp4"),
                new File(AppPrefs.getImportFolder(), name + ".mp4"),
                new File(AppPrefs.getPreviewsDir(false), name + ".png"),
                new File(AppPrefs.getThumbnailsDir(false), name + ".png"),
        };
        boolean success = true;
        for (File file : files) {
            if (file != null && file.exists() && !file.delete()) {
                success = false;
            }
        }
        db.deleteVideo(hash);
        return success;
    }

    /**
     * A video the server no longer offers is no longer kept: its files and rows go, as in
     * deleteVideo, with the flag deciding about the local blacklist.
     */
    public static boolean setSubscribed(Context context, VideoHash hash, boolean blacklist) {
        return deleteVideo(context, hash, blacklist);
    }

    /**
     * Moves the video out of the confirm queue. Kept, it becomes an ordinary video; otherwise it
     * is deleted.
     */
    public static void confirmVideo(Context context, VideoHash hash, boolean keep) {
        if (!keep) {
            deleteVideo(context, hash, false);
            return;
        }
        VidemicDatabase db = new VidemicDatabase(context);
        ContentValues values = new ContentValues();
        values.put("in_confirm_queue", 0);
        db.helper.getWritableDatabase().update("videos", values, "fingerprint=?", new String[]{hash.hash});
        db.notifyDataChanged();
    }
}
