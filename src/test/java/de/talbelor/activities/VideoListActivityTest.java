package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.channels.VideoListFragment;
import app.db.VidemicDatabase;
import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.R;
import de.talbelor.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /** Two local videos of channel "harbour" in the app's database. */
    public static VidemicDatabase twoVideos() {
        VidemicDatabase database = new VidemicDatabase(RuntimeEnvironment.getApplication());
        database.saveChannel(ChannelActivityTest.channel("harbour", ""));
        for (String hash : new String[]{"hash-a", "hash-b"}) {
            database.insertVideo(new Video(new VideoHash(hash), new Date(), 3, new Date(), "Ann", "ann",
                    "Clip " + hash, "harbour", "harbour", 1), false, false);
        }
        return database;
    }

    @Test
    public void groupListShowsTicketHeaderOpensThePlayerAndDeletesTheSelection() throws Exception {
        VidemicDatabase database = twoVideos();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("tag", "harbour").putExtra("ticket_url", "https://tickets.example/harbour")
                .putStringArrayListExtra("videolist", new ArrayList<>(Arrays.asList("hash-a", "hash-b")));
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        Start.settle();
        VideoListFragment fragment = (VideoListFragment) activity.getSupportFragmentManager().findFragmentByTag("videmic_list_fragment");
        ListView list = fragment.getListView();
        assertEquals(2, fragment.videoAdapter.getCount());
        assertNotNull(list.findViewById(R.id.buy_ticket));

        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://tickets.example/harbour", player.getStringExtra("ticket_url"));

        list.setItemChecked(first, true);
        AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        String deleted = fragment.videoAdapter.getVideoAt(0).fingerprint.hash;
        actions.onActionItemClicked(mode, new RoboMenuItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertNull(database.getVideo(new VideoHash(deleted), null));
    }
}
