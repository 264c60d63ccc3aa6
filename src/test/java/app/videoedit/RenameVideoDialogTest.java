package app.videoedit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.channels.VideoListFragment;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.activities.VideoListActivity;
import de.talbelor.activities.VideoListActivityTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RenameVideoDialogTest {

    /** Types the title and tag into the shown rename dialog and presses OK. */
    private static void enterAndConfirm(String title, String tag) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(title);
        ((EditText) dialog.findViewById(R.id.tags)).setText(tag);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    @Test
    public void renameFromTheListRefusesAOneLetterHashtagThenSavesTheNewTitle() throws Exception {
        VidemicDatabase database = VideoListActivityTest.twoVideos();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("tag", "harbour")
                .putStringArrayListExtra("videolist", new ArrayList<>(Arrays.asList("hash-a", "hash-b")));
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        Start.settle();
        VideoListFragment fragment = (VideoListFragment) activity.getSupportFragmentManager().findFragmentByTag("videmic_list_fragment");
        ListView list = fragment.getListView();
        VideoHash hash = fragment.videoAdapter.getVideoAt(0).fingerprint;
        for (String tag : new String[]{"#h", "#harbour2"}) {
            list.setItemChecked(list.getHeaderViewsCount(), true);
            AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
            actions.onActionItemClicked(ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(R.id.rename));
            enterAndConfirm("Harbour night", tag);
            assertEquals(tag.equals("#h") ? "Clip " + hash.hash : "Harbour night", database.getVideo(hash, null).title);
        }
        assertEquals("harbour2", database.getVideo(hash, null).tags);
    }

    @Test
    public void eachModeKeepsItsOwnRulesForTheResult() throws Exception {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("tag", "harbour")).setup().get();
        AppPrefs.addAdvertiserTag("harbour");
        final Video[] result = new Video[1];
        RenameVideoDialog.RenameCallback callback = new RenameVideoDialog.RenameCallback() {
            public void onRenamed(Video video) { result[0] = video; }
            public void onCancelled() { result[0] = null; }
        };
        for (int mode = 1; mode <= 4; mode++) {
            Video video = VideoListActivityTest.twoVideos().getVideo(new VideoHash("hash-a"), null);
            video.published = true;
            new RenameVideoDialog(activity, mode).show2(video, callback);
            enterAndConfirm(mode == 1 ? "" : "Take " + mode, "#harbour");
            if (mode == 1) {
                assertEquals(null, result[0]);
                continue;
            }
            assertEquals("Take " + mode, result[0].title);
            // Mode 3 publishes through its radios (worldwide for a published video), mode 4 keeps the flag.
            assertEquals(mode >= 3, result[0].published);
        }
        assertEquals("Take 2", PreferenceManager.getDefaultSharedPreferences(activity).getString("record_video_title", null));
    }
}
