/*
 * Exports the videos selected in VideoExportActivity off the main thread. doInBackground first
 * turns every checked list position into its Video through the activity's adapter, then passes
 * each video in turn to ExportHelper.writeVideoMetadata. onPostExecute reports the count,
 * broadcasts "videos_updated" and closes the activity. Running out of memory stops the loop and
 * closes the activity at once, and the Boolean.FALSE result tells onPostExecute to skip all of
 * this.
 */
package de.talbelor.activities;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.db.VidemicDatabase;
import app.videos.Video;

import de.talbelor.R;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class ExportTask extends AsyncTask {
    private final List<Integer> checked;
    private final VideoExportActivity exportActivity;

    public ExportTask(ArrayList checked, VideoExportActivity exportActivity) {
        this.checked = checked;
        this.exportActivity = exportActivity;
    }

    @Override
    public final Object doInBackground(Object[] p0) {
        // All positions are turned into videos before any writing starts; since checked is a List,
        // the list is presized to its size and the 10 is not used.
        List<Video> checkedItems = new ArrayList(CollectionsKt.collectionSizeOrDefault(checked, 10));
        Iterator positionIterator = checked.iterator();
        while (positionIterator.hasNext()) {
            int i = ((Number) positionIterator.next()).intValue();
            VideoExportActivity.ExportAdapter adapter = exportActivity.adapterHolder.getValue();
            checkedItems.add((Video) adapter.getItem(i));
        }

        Iterator videoIterator = checkedItems.iterator();

        while (videoIterator.hasNext()) {
            Video video = (Video) videoIterator.next();

            try {
                int index = VideoExportActivity.DEFAULT_INDEX;
                String category = video.category;
                Date globalCreationTime = video.creationTime;
                VidemicDatabase database = exportActivity.getRepository();

                VideoExportActivity.ExportHelper.writeVideoMetadata(video, category, globalCreationTime, exportActivity, database);
            } catch (OutOfMemoryError error) {
                int index = VideoExportActivity.DEFAULT_INDEX;
                // writeVideoMetadata reads the whole video into a byte array and catches only
                // Exception, so an OutOfMemoryError escapes it and lands here, and the remaining
                // videos are not exported.
                Log.e("VideoExportActivity", "Exceeding available memory", error);
                exportActivity.finish();
                return Boolean.FALSE;
            }
        }

        return null;
    }

    @Override
    public final void onPostExecute(Object o) {
        if (Boolean.FALSE.equals(o)) {
            return;
        }
        Void result = (Void) o;
        // The count is the number of selected positions, so it includes any video whose export
        // only logged an error.
        String toastText = this.exportActivity.getString(R.string.toast_videos_exported, new Object[]{this.checked.size()});
        Toast.makeText(this.exportActivity, toastText, 0).show();
        MainActivity.sendLocalBroadcast(this.exportActivity, "videos_updated");
        this.exportActivity.finish();
    }
}
