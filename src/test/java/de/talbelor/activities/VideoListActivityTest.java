package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.channels.VideoListFragment;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.rest.P2pSyncManager;
import app.videos.Video;

import de.talbelor.BackendStandIn;
import de.talbelor.R;
import de.talbelor.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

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

    @Test
    public void downloadActionFetchesTheCheckedVideosThatTheBackendHoldsOffWifiToo() throws Exception {
        VidemicDatabase database = new VidemicDatabase(RuntimeEnvironment.getApplication());
        database.saveChannel(ChannelActivityTest.channel("harbour", ""));
        for (String hash : new String[]{"hash-a", "hash-b"}) { // known from the backend, not on the phone
            database.insertVideo(new Video(new VideoHash(hash), new Date(), 3, new Date(), "Ann", "ann",
                    "Clip " + hash, "harbour", "harbour", 0), false, false);
        }
        backend.store.files.put("video/hash-a", new byte[]{1, 2, 3}); // hash-b the backend does not hold
        // What the phone's media retriever reads from the file the download writes (a 320x180 clip of 1 s).
        DataSource downloaded = DataSource.toDataSource(new File(AppPrefs.getBaseDir(false), "hash-a.mp4").getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(downloaded, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(downloaded, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(downloaded, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        for (long at : new long[]{0, 500000}) {
            ShadowMediaMetadataRetriever.addFrame(downloaded, at, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        }
        ShadowStatFs.registerStats(AppPrefs.getBaseDir(false), 1000000, 500000, 500000); // a phone with room for videos
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("tag", "harbour");
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        Start.settle();
        ListView list = ((VideoListFragment) activity.getSupportFragmentManager().findFragmentByTag("videmic_list_fragment")).getListView();
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, 0); // a tap downloads only on Wi-Fi
        assertEquals(activity.getString(R.string.need_wifi_to_download), ShadowToast.getTextOfLatestToast());

        list.setItemChecked(first, true);
        list.setItemChecked(first + 1, true);
        Menu menu = ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        menu.performIdentifierAction(R.id.download, 0);
        AdvertiserActivityTest.until(() -> P2pSyncManager.INSTANCE.getActiveDownloads() == 0);
        assertTrue(database.getVideo(new VideoHash("hash-a"), 1).getVideoFile(false).exists());
        assertNotNull(database.getVideo(new VideoHash("hash-b"), 0));
    }
}
