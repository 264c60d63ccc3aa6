package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.BackendStandIn;
import de.talbelor.HostingDevice;
import de.talbelor.R;
import de.talbelor.Start;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    @Test
    public void groupVideoShowsItsQueueAndTheTicketLinkItWasOpenedWith() throws Exception {
        VideoListActivityTest.twoVideos();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("fingerprint", "hash-b").putExtra("tag", "harbour").putExtra("ticket_url", "https://tickets.example/harbour")
                .putStringArrayListExtra("videolist", new ArrayList<>(Arrays.asList("hash-a", "hash-b")));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        activity.showVideoInfo();
        Start.settle();

        assertEquals(2, ((ListView) activity.findViewById(R.id.related_videos)).getCount());
        assertEquals(1, activity.currentIndex);
        activity.findViewById(R.id.buy_ticket).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://tickets.example/harbour", browser.getDataString());

        activity.findViewById(R.id.share_video_button).performClick();
        assertEquals(activity.getString(R.string.videmic_teaser_is_downloading), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());

        activity.adVideo = activity.adapter.getVideoAt(0);
        activity.showVideoInfo();
        Start.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_control).getVisibility());
        Thread.sleep(1200);
        Start.settle();
        String countdown = ((TextView) activity.findViewById(R.id.ad_counter)).getText().toString();
        assertTrue(countdown, countdown.startsWith("0:0") && countdown.compareTo("0:05") < 0);
        assertEquals(View.GONE, activity.findViewById(R.id.buy_ticket).getVisibility());
    }

    @Test
    public void playlistOpensOnItsFirstVideoAndRemovesAnEntry() {
        VidemicDatabase database = VideoListActivityTest.twoVideos();
        for (String hash : new String[]{"hash-a", "hash-b"}) {
            ContentValues row = new ContentValues();
            row.put("video_id", database.getVideoId(new VideoHash(hash), 1));
            row.put("position", hash.equals("hash-a") ? 0 : 1);
            database.helper.getWritableDatabase().insert("playlist", null, row);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).setAction("playlist");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals("hash-a", activity.currentVideo.fingerprint.hash);

        View tagged = new View(activity);
        tagged.setTag(new VideoHash("hash-a"));
        activity.onMenuItemClick(new RoboMenuItem(R.id.remove).setActionView(tagged));
        assertEquals(1, activity.adapter.getCount());
        assertTrue(!activity.isFinishing());
        tagged.setTag(new VideoHash("hash-b"));
        activity.onMenuItemClick(new RoboMenuItem(R.id.remove).setActionView(tagged));
        assertTrue(activity.isFinishing()); // the last entry gone, the screen closes
    }

    /** The player screen as a list opens it for a row, once its video view has a surface (as when the window first draws it). */
    private static VideoPlayerActivity playing(Intent intent) {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        TextureView view = activity.findViewById(R.id.videoView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        return activity;
    }

    /** Lets the player's threads and the screen's 250 ms progress ticks run until done holds. */
    private static void playUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start screen's channel icons decode as on a device
    public void firstVideoOnTheStartScreenStreamsFromTheBackendIsSharedOnceDownloadedAndOneItLacksClosesThePlayer() throws Exception {
        AppPrefs.editPrefs().putBoolean("firstStart", false).commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo( // on Wi-Fi
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(AppPrefs.getBaseDir(false), 1000000, 500000, 500000); // with room for videos
        HostingDevice.decodable("5eed0001"); // the seeded one-second landscape clips decode once downloaded, as on a phone
        HostingDevice.decodable("5eed0002");
        Activity main = Start.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true);
        ListView list = main.findViewById(android.R.id.list); // the seeded videos, synced at start
        for (int row = list.getHeaderViewsCount(); row < list.getHeaderViewsCount() + 2; row++) { // with their thumbnails
            assertEquals(View.GONE, list.getChildAt(row).findViewById(R.id.thumbnail_missing).getVisibility());
        }
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        Intent tapped = shadowOf(main).getNextStartedActivity();
        assertEquals("5eed0001", tapped.getStringExtra("fingerprint"));

        VideoPlayerActivity player = playing(tapped);
        TextView length = player.findViewById(R.id.videoPlayerMaxTimeText);
        playUntil(() -> length.getText().toString().equals("0:01"));
        assertEquals("0:01", length.getText().toString()); // its one-second file (stubs/backend/video)
        playUntil(() -> player.currentVideo.getVideoFile(true).exists() && player.currentVideo.getCacheVideoFile().exists()); // downloaded, with its teaser
        player.findViewById(R.id.share_video_button).performClick();
        assertEquals(ShareVideoActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        new VidemicDatabase(RuntimeEnvironment.getApplication()).insertVideo(new Video(new VideoHash("hash-x"), new Date(), 0,
                new Date(), "Ann", "ann", "Clip", "harbour", "harbour", 0), false, false); // known from the backend, not on the phone
        VideoPlayerActivity missing = playing(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("fingerprint", "hash-x").putStringArrayListExtra("videolist", new ArrayList<>(Arrays.asList("hash-x"))));
        playUntil(missing::isFinishing);
        assertEquals(missing.getString(R.string.TOAST_VIDEO_PLAY_FAILURE), ShadowToast.getTextOfLatestToast());
    }
}
