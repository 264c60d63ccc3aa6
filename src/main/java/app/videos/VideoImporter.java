/*
 * Starts an import of a video chosen by the user. The URI is resolved to a path, the file is
 * fingerprinted, and its info is loaded into a Video. Defaults for the importing user are then
 * applied, and a rename dialog opens whose VideoSavedCallback finishes the import. Failures inside
 * the try block are logged and shown as a toast.
 */
package app.videos;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.VideoHash;

import app.videoedit.RenameVideoDialog;

import java.io.File;
import java.util.Date;

public final class VideoImporter {
    /**
     * Replaces the loaded metadata with import defaults: the owner and tags become the user id,
     * the video is private, unpublished, with zero views and likes, and a new creation time of
     * now.
     */
    public static void initVideo(Video video, String userId) {
        video.category = "tv_movies";
        video.tags = userId;
        video.owner = userId;
        video.setSharedWith("private");
        video.published = false;
        video.creationTime = new Date();
        video.views = 0;
        video.attributes.put("likes", Integer.toString(0));
    }


    public static void importVideo(Activity activity, final Uri fileUri, final String userId) {
        String path = ConnectivityUtils.getPath(activity, fileUri);
        // An unresolvable URI ends the import silently, with no toast.
        if (path == null) {
            return;
        }

        try {
            File originalFile = new File(path);

            VideoHash fingerprint = VideoHash.fromFile(originalFile);
            String fileName = fingerprint.hash + ".mp4";
            File targetFile = new File(AppPrefs.getImportFolder(), fileName);

            // A null result ends the import without any message.
            Video video = velmevio.VideoImporter.loadVideoInfo(originalFile, targetFile);
            if (video != null) {
                initVideo(video, userId);

                RenameVideoDialog dialog = new RenameVideoDialog(activity, 3);
                dialog.show2(video, new VideoSavedCallback(activity, originalFile, targetFile));
            }
        }
        catch (Throwable th) {
            // Import failures are logged and reported to the user
            Log.e("VideoImporter", "Video import failed", th);
            Toast.makeText(activity, activity.getResources().getQuantityString(de.talbelor.R.plurals.videmic_import_failed, 1,
                    1, new File(path).getName()), Toast.LENGTH_LONG).show();
        }
    }
}
