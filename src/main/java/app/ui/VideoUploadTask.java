/*
 * Background task that shares a video's teaser with one target app and records the share. It
 * reuses the video's cached teaser file or builds one with PromoVideoMaker, then hands it to the
 * target package through a FileProvider URI. It logs the share and stores a raised priority; when
 * a tag name is set, it also counts a like for that tag and on the video. After the try block, the
 * progress dialog is dismissed and the activity finished, whether the steps inside it succeed or
 * fail.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.analytics.EventLogger;
import app.collections.Intrinsics;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.PromoVideoMaker;
import app.tracking.TrackingController;
import app.videos.Video;

import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.ShareVideoActivity;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Reads the activity's video and database fields at several points, so both must stay set for the
 * whole run.
 */
public final class VideoUploadTask extends AsyncTask<Void, Void, Void> {

    /**
     * The activity.
     */
    public final ShareVideoActivity activity;

    /**
     * The mode.
     */
    public final int mode;

    /**
     * The target package.
     */
    public final String targetPackage;

    /**
     * The progress dialog.
     */
    public final ProgressDialog progressDialog;

    /**
     * Instantiates a new video upload task.
     *
     * @param activity        the activity
     * @param mode            the mode
     * @param targetPackage   the target package
     * @param progressDialog  the progress dialog
     */
    public VideoUploadTask(ShareVideoActivity activity, int mode, String targetPackage, ProgressDialog progressDialog) {
        this.activity = activity;
        this.mode = mode;
        this.targetPackage = targetPackage;
        this.progressDialog = progressDialog;
    }

    @Override
    public Void doInBackground(Void[] args) {
        Void[] voidArr = args;
        Intrinsics.checkNotNullParameter("args", voidArr);
        ShareVideoActivity activity = this.activity;
        PromoVideoMaker promoVideoMaker = new PromoVideoMaker(activity);
        Video video = activity.video;
        // A missing video ends the task in an exception before any file work. This check sits
        // outside the try, so its exception skips the dismiss and finish at the end.
        if (video == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
            throw null;
        }
        // The share step below reads this same File, so the builder must write its output here.
        File tempFile = video.getCacheVideoFile();
        try {
            // build the teaser only when no usable cached file exists
            if (!tempFile.exists() || tempFile.length() == 0) {
                // A missing or zero-length cache file triggers a rebuild; a non-empty one is
                // shared as it is.
                VidemicDatabase videmicDatabase = activity.database;
                if (videmicDatabase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("database");
                    throw null;
                }
                Video video2 = activity.video;
                if (video2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("video");
                    throw null;
                }
                String str = video2.tags;
                // A channel whose tag equals the video's tags gets a channel teaser; otherwise a
                // profile teaser is built. Both use the same mode.
                Venue channel = videmicDatabase.getChannelByTag(str);
                if (channel != null) {
                    Video video3 = activity.video;
                    if (video3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("video");
                        throw null;
                    }
                    promoVideoMaker.buildTeaser(video3, this.mode);
                } else {
                    Video video4 = activity.video;
                    if (video4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("video");
                        throw null;
                    }
                    promoVideoMaker.buildProfileTeaser(video4, this.mode);
                }
            }
            // The authority must match a declared FileProvider that covers this file; otherwise
            // getUriForFile throws IllegalArgumentException and the catch below reports the
            // failure.
            Uri uri = FileProvider.getUriForFile(activity, "de.talbelor.teaserprovider", tempFile);
            Intrinsics.checkNotNullExpressionValue("getUriForFile(this@Share\u2026easerprovider\", tempFile)", uri);
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", uri);
            // Restricting the intent to one package sends the file straight to that app, without a
            // chooser.
            intent.setPackage(this.targetPackage);
            String str = this.targetPackage;
            // This one package gets the wildcard type; every other target receives video/mp4.
            if (Intrinsics.areEqual(str, "com.snapchat.android")) {
                intent.setType("*/*");
            } else {
                intent.setType("video/mp4");
            }
            // If the target app is missing, startActivity throws ActivityNotFoundException and the
            // remaining bookkeeping is skipped.
            activity.startActivity(intent);
            EventLogger eventLogger = VidemicApplication.instance.metrics;
            Video video5 = activity.video;
            if (video5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("video");
                throw null;
            }
            eventLogger.logShareSocial(video5, str);
            Video video6 = activity.video;
            if (video6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("video");
                throw null;
            }
            // Ranking 10 is set on the in-memory video before it is passed to insertPriority.
            video6.ranking = 10;
            VidemicDatabase videmicDatabase2 = activity.database;
            if (videmicDatabase2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("database");
                throw null;
            }
            // Long.MAX_VALUE milliseconds is the latest Date Java can represent.
            videmicDatabase2.insertPriority(video6, new Date(Long.MAX_VALUE));
            AppPrefs.INSTANCE.getClass();
            String str2 = AppPrefs.getTagName();
            Intrinsics.checkNotNullExpressionValue("getInstance().getTagName()", str2);
            // With an empty tag name no like is counted, neither per tag nor on the video.
            if (!Intrinsics.areEqual(str2, "")) {
                VidemicDatabase videmicDatabase3 = activity.database;
                if (videmicDatabase3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("database");
                    throw null;
                }
                Video video7 = activity.video;
                if (video7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("video");
                    throw null;
                }
                Map facebookLikes = videmicDatabase3.getFacebookLikes(video7);
                // The map is keyed by tag name: an existing count is raised by one, so a stored 4
                // becomes 5, while a missing entry creates a new upload record instead.
                Integer num = (Integer) facebookLikes.get(str2);
                if (num != null) {
                    VidemicDatabase videmicDatabase4 = activity.database;
                    if (videmicDatabase4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("database");
                        throw null;
                    }
                    int intValue = num.intValue() + 1;
                    Video video8 = activity.video;
                    if (video8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("video");
                        throw null;
                    }
                    videmicDatabase4.updateFacebookLikes(intValue, video8, str2);
                } else {
                    VidemicDatabase videmicDatabase5 = activity.database;
                    if (videmicDatabase5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("database");
                        throw null;
                    }
                    Video video9 = activity.video;
                    if (video9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("video");
                        throw null;
                    }
                    videmicDatabase5.insertFacebookUpload(video9, str2);
                }
                Video video10 = activity.video;
                if (video10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("video");
                    throw null;
                }
                // The video's own like counter is kept as a string attribute: 7 likes are stored
                // as "8" and then saved with updateVideo.
                int likes = video10.getLikes();
                Video video11 = activity.video;
                if (video11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("video");
                    throw null;
                }
                video11.setAttribute("likes", Integer.toString(likes + 1));
                VidemicDatabase videmicDatabase6 = activity.database;
                if (videmicDatabase6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("database");
                    throw null;
                }
                Video video12 = activity.video;
                if (video12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("video");
                    throw null;
                }
                videmicDatabase6.updateVideo(video12, false);
                // Static flag set on TrackingController once the like has been saved locally.
                TrackingController.likeSyncPending = true;
            }
        } catch (Throwable e) {
            try {
                // Any Throwable from the steps above, errors included, lands here. The user gets a
                // toast and the method then falls through to the cleanup below.
                Log.e(activity.logTag, "Failed to upload video", e);
                // toasts need the main thread; this runs on a worker thread
                activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.video_upload_failed), Toast.LENGTH_LONG).show());
            } catch (Throwable th) {
                // Reached only if logging or posting the toast throws; cleanup runs and that newer
                // error is rethrown.
                progressDialog.dismiss();
                activity.finish();
                throw th;
            }
        }
        // Runs after success and after a handled failure, so the dialog closes and the share
        // screen finishes in both cases.
        progressDialog.dismiss();
        activity.finish();
        return null;
    }
}
