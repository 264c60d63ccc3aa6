/*
 * Lists offline videos for the user to pick and exports the picked ones to shared storage. A
 * lazily created ExportAdapter, filtered by the current AppPrefs mode, backs the list, and its
 * rows keep their check boxes in step with the list view's checked state. performImportExport
 * passes the checked positions to an ExportTask and shows a progress dialog the user cannot
 * dismiss. The task calls ExportHelper for each video, which writes extra files named after the
 * video's hash into the import folder and copies the video into MediaStore.
 */
package de.talbelor.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.ui.VelmeVioExportActivity;
import app.videoedit.VideoEditAdapter;
import app.videos.Video;

import org.apache.commons.io.FileUtils;

import velmevio.VideoImporter;

import de.talbelor.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public class VideoExportActivity extends VelmeVioExportActivity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Built on first use, so the database query runs once; createAdapter and ExportTask read this
     * same instance, so a checked position maps to the same video in both.
     */
    public final Lazy<ExportAdapter> adapterHolder = LazyKt.lazy(new AdapterFactory());
    public ProgressDialog progressDialog;

    final class AdapterFactory implements Function0 {
        @Override
        public final Object invoke() {
            VidemicDatabase database = VideoExportActivity.this.getRepository();
            ArrayList<Video> videoList = new ArrayList<>();
            ArrayList<Video> offlineVideos = database.readVideos(database.queryOfflineVideos(), true);
            // In ad mode a video's whole tags string must equal one of the advertiser tags; the
            // string is not split into separate tags.
            if (AppPrefs.isAdMode()) {
                HashSet<String> hashSet = AppPrefs.getAdvertiserTags();
                ArrayList<Video> arrayList2 = new ArrayList<>();
                for (Video obj : offlineVideos) {
                    if (hashSet.contains(obj.tags)) {
                        arrayList2.add(obj);
                    }
                }
                videoList.addAll(arrayList2);
            } else {
                // Otherwise only videos whose owner id equals the configured tag name are kept;
                // Objects.equals lets a null owner id match a null tag name.
                final String tagName = AppPrefs.getTagName();
                ArrayList<Video> arrayList2 = new ArrayList<>();
                for (Video obj : offlineVideos) {
                    if (Objects.equals(obj.ownerId, tagName)) {
                        arrayList2.add(obj);
                    }
                }
                videoList.addAll(arrayList2);
            }
            ExportAdapter adapter = new ExportAdapter(VideoExportActivity.this, videoList);
            return adapter;
        }
    }

    @Override
    public final BaseAdapter createAdapter() {
        return adapterHolder.getValue();
    }

    @Override
    public final void performImportExport() {
        final ArrayList<Integer> checkedItems = getCheckedItems();
        final File dir = AppPrefs.getImportFolder();
        final File noMedia = new File(dir, ".nomedia");
        // Removing the .nomedia marker lets the media scanner index the import folder, where the
        // export later writes files and requests a scan.
        noMedia.delete();
        // The task runs in the background while the dialog below stays up; the dialog cannot be
        // cancelled, and the task finishes this activity when it is done.
        new ExportTask(checkedItems, this).execute(new Void[0]);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.export));
        progressDialog.setMessage(getString(R.string.export_loading_videos_message));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public final int getButtonTextResId() {
        return R.string.export;
    }

    public final class ExportAdapter extends VideoEditAdapter {
        public ExportAdapter(final VideoExportActivity context, final ArrayList<Video> videos) {
            super(context, videos);
        }

        @Override
        public final View getView(final int position, View view, final ViewGroup parent) {
            view = super.getView(position, view, parent);
            final CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
            final CheckBox checkBox = box;
            // Rows are recycled, so on every bind the box is set from the checked positions
            // instead of keeping whatever state the reused view had.
            checkBox.setChecked(VideoExportActivity.this.getCheckedItems().contains(position));
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    final VelmeVioExportActivity context = VideoExportActivity.this;
                    final CheckBox checkBox = box;
                    // The box is toggled first and the list item is then set to the box's new
                    // state, so the two cannot drift apart.
                    checkBox.toggle();
                    final AbsListView lv = context.getListView();
                    final boolean checked = checkBox.isChecked();
                    lv.setItemChecked(position, checked);
                }
            };
            view.setOnClickListener(listener);
            return view;
        }
    }

    public static final class ExportHelper {
        // Writes the metadata and cache files beside the import copy and adds the video to Movies/videmic
        public static void writeVideoMetadata(Video video, String category, Date globalCreationTime, VideoExportActivity context, VidemicDatabase database) {
            // The extra files are named after the hash of the video file, so exporting the same
            // video twice targets the same names.
            VideoHash videoHash = VideoHash.fromFile(video.getVideoFile(true));
            File importFolder = AppPrefs.getImportFolder();
            String hashString = videoHash.toString();
            File velmeVioFile = new File(importFolder, hashString + ".mp4");
            File videoExportFile = video.getVideoFile(true);
            try {
                // Only the path of the hash-named .mp4 is used here, to derive the metadata,
                // teaser and thumbnail names and to trigger the final scan.
                File metadataFile = VideoImporter.getMetadataFile(velmeVioFile);
                try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(metadataFile))) {
                    bufferedWriter.write(video.toJson().toString());
                }
                File f = velmeVioFile;
                File teaserFile = getTeaserFile(f);
                // The cached teaser and thumbnail are optional: a missing one is skipped and is
                // not treated as an error.
                if (video.getCacheVideoFile().exists()) {
                    FileUtils.copyFile(video.getCacheVideoFile(), teaserFile);
                }
                File pngFile = getPngFile(f);
                if (video.getCacheThumbnailFile().exists()) {
                    FileUtils.copyFile(video.getCacheThumbnailFile(), pngFile);
                }
                ContentResolver resolver = context.getContentResolver();
                // API level Q and later use the primary external volume URI together with
                // RELATIVE_PATH; earlier levels use the legacy external URI, where no relative
                // path is set.
                Uri URI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentValues values = new ContentValues();
                // For example, tags "news" and title "Intro" give the display name "news -
                // Intro.mp4".
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, video.tags + " - " + video.title + ".mp4");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "videmic");
                }
                Uri insertUri = resolver.insert(URI, values);
                if (insertUri != null) {
                    OutputStream stream = resolver.openOutputStream(insertUri);
                    try {
                        if (stream != null) {
                            // The whole video is read into memory before it is written, so a large
                            // file can raise OutOfMemoryError, which the catch below does not
                            // handle but ExportTask does.
                            stream.write(FileUtils.readFileToByteArray(videoExportFile));
                        }
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
                MediaScannerConnection.scanFile(context, new String[]{velmeVioFile.toString()}, null, null);
            } catch (Exception e) {
                // Any other failure is logged and swallowed, so ExportTask moves on to the next
                // video.
                Log.e("VideoExportActivity", "Failed to write metadata to video", e);
            }
        }

        // Hidden file beside f, named after f without its four-character extension
        public static File getPngFile(File f) {
            String parent = f.getParent();
            String name = f.getName();
            // For "abc.mp4" (length 7) this keeps "abc" and gives ".abc.png"; a name shorter than
            // four characters makes substring throw.
            String substring = name.substring(0, f.getName().length() - 4);
            return new File(parent, "." + substring + ".png");
        }

        /**
         * Uses the same naming as getPngFile with a .teaser suffix: "abc.mp4" becomes
         * ".abc.teaser" in the same folder.
         */
        public static File getTeaserFile(File f) {
            String parent = f.getParent();
            String name = f.getName();
            String substring = name.substring(0, f.getName().length() - 4);
            return new File(parent, "." + substring + ".teaser");
        }
    }
}
