/*
 * Finishes an import after the rename dialog confirms. It builds worker input from the video and
 * its source and target files, broadcasts that the videos changed, and queues one background work
 * request tagged for imports. Cancelling the dialog does nothing.
 */
package app.videos;

import android.app.Activity;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.talbelor.activities.MainActivity;
import de.talbelor.services.VelmeVioWorker;

import app.helpers.AppPrefs;

import app.videoedit.RenameVideoDialog;

import velmevio.VideoImporter;

import java.io.File;
import java.util.Collections;

public final class VideoSavedCallback implements RenameVideoDialog.RenameCallback {
    public final Activity activity;
    public final File originalFile;
    public final File targetFile;


    public VideoSavedCallback(Activity activity, File originalFile, File targetFile) {
        this.activity = activity;
        this.originalFile = originalFile;
        this.targetFile = targetFile;
    }


    @Override
    public void onCancelled() {
    }


    @Override
    public void onRenamed(Video video) {
        // The published flag is captured and then cleared before the export data is built. A
        // publish request reaches the worker only as the upload input flag.
        boolean publish = video.published;

        video.published = false;
        Data.Builder builder = VideoImporter.buildExportData(activity, video, originalFile, targetFile);
        // When buildExportData returns null, nothing is broadcast or queued.
        if (builder != null) {
            if (publish) {
                builder.putBoolean("upload", true);
            }

            // The broadcast goes out before the work is queued, so listeners hear of the change
            // before the worker has run.
            MainActivity.sendLocalBroadcast(activity, "videos_updated");

            Data data = builder.build();
            OneTimeWorkRequest importWork = new OneTimeWorkRequest.Builder(VelmeVioWorker.class)
                    .addTag("videmic_import_tag")
                    .setInputData(data)
                    .build();
            WorkManager.getInstance(activity)
                    .enqueue(Collections.singletonList(importWork));

            // Sharing with all while sharing is disabled switches the sharing mode to 3.
            if (video.getSharedWith().equals("all")
                    && !AppPrefs.isSharingEnabled()) {
                AppPrefs.setSharingMode(3);
            }
        }
    }
}
