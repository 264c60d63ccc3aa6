package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import app.appliance.ApplianceCacheTask;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.videos.Video;
import app.helpers.VideoHash;
import de.talbelor.BackendStandIn;
import de.talbelor.VidemicApplication;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The backend sync jobs (J7) against the backend stand-in, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class TrackingControllerTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    private final Context context = RuntimeEnvironment.getApplication();
    private final TrackingController controller = new TrackingController(context);
    private final VidemicDatabase db = new VidemicDatabase(context);

    /** A video the stand-in holds, as an upload to channel demo leaves it. */
    private void served(String hash) {
        backend.store.videos.put(hash, new java.util.LinkedHashMap<>(Map.of("fingerprint", hash,
                "global-creation-time", 1L, "owner", "demo", "owner_id", "demo", "title", "T " + hash,
                "tag", "demo", "category", "music", "size", 3L)));
    }

    private Video local(String hash) throws Exception {
        Video video = new Video(new JSONObject().put("fingerprint", hash).put("global-creation-time", 1L)
                .put("owner", "me").put("owner_id", "me").put("views", 0).put("title", "L").put("tag", "demo").put("size", 3L), 1, new Date());
        video.setAttribute("shared_with", "all");
        db.insertVideo(video, false, true);
        return video;
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(db.helper.getReadableDatabase(), table);
    }

    private void drainWorker() {
        shadowOf(TrackingController.workerThread.getLooper()).idle();
    }

    @Test
    public void recentSyncFetchesOnlyTheHotVideos() {
        served("hot1");
        AppPrefs.editPrefs().putBoolean("firstStart", false)
                .putString("lastSync", String.valueOf(System.currentTimeMillis())).commit();
        controller.syncAll(false);
        drainWorker();
        assertNotNull(db.getVideo(new VideoHash("hot1"), 0));
    }

    @Test
    public void fullSyncFillsTheDatabaseAndUploadsTheLog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        java.io.File log = ((VidemicApplication) context).metrics.logFile;
        AppPrefs.editPrefs().putString("app_sharing_mode", "1").commit(); // the event log is kept while sharing is on
        ((VidemicApplication) context).metrics.logAppState(true);
        for (int i = 0; i < 100 && log.length() == 0; i++) Thread.sleep(20);
        served("tagged1");
        List<Object> subscribed = List.of("demo");
        backend.store.subscriptions.put("me", subscribed);
        backend.store.applianceCaches.put("appliance1", "[]");
        AppPrefs.editPrefs().putBoolean("firstStart", false).putString("tagName", "me").commit();
        controller.syncAll(true);
        drainWorker();
        assertNotNull(db.getChannelByTag("demo"));
        assertTrue(db.getChannelByTag("demo").getIconFile().exists());
        assertEquals(1, rows("channel_sponsor"));
        assertEquals(1, rows("location"));
        assertEquals(1, rows("video_services"));
        assertTrue(backend.store.logs.get(0).get("logfile").contains("\"Type\":\"AP\""));
        assertEquals(0, log.length());
        assertNotNull(db.getVideo(new VideoHash("tagged1"), 0));
        assertNotSame(subscribed, backend.store.subscriptions.get("me")); // the subscriptions were synced
        assertEquals(1, rows("appliance_cache"));
    }

    @Test
    public void adModeSyncFetchesTheChannelVideosAndUploadsTheApplianceCache() throws Exception {
        controller.syncChannels();
        app.db.Venue channel = db.getChannelByTag("demo");
        channel.note = "demo-secret";
        db.updateChannelAds(channel);
        AppPrefs.addAdvertiserTag("demo");
        served("own1");
        local("shared1");
        AppPrefs.editPrefs().putBoolean("firstStart", false).putBoolean("app_admode", true)
                .putString("videmic_advertiser_user_id", "appliance1").commit();
        controller.syncAll(true);
        drainWorker();
        assertNotNull(db.getVideo(new VideoHash("own1"), 4));
        assertTrue(backend.store.applianceCaches.get("appliance1").contains("shared1"));
    }

    @Test
    public void blacklistSyncDropsTheLocalVideo() throws Exception {
        local("bad1");
        backend.store.blacklist.add("bad1");
        controller.syncBlacklist();
        assertNull(db.getVideo(new VideoHash("bad1"), null));
    }

    @Test
    public void likeAndPlaySyncReportsTheViews() throws Exception {
        local("seen1");
        db.helper.getWritableDatabase().execSQL("INSERT INTO video_views (video_id, views) VALUES (?, 2)",
                new Object[]{db.getVideoId(new VideoHash("seen1"), 1)});
        TrackingController.likeSyncPending = true;
        controller.syncLikeAndPlay();
        assertEquals(Long.valueOf(2), backend.store.plays.get("seen1"));
        assertFalse(TrackingController.likeSyncPending);
    }

    @Test
    public void scheduleStateFcmRelayAndTokenReachTheBackend() throws Exception {
        new ScheduleStateUpdater("s1", controller, 2).run();
        new FcmMessageSender("u1", controller, new JSONObject().put("text", "hi")).run();
        AppPrefs.editPrefs().putString("tagName", "me").commit();
        new FcmTokenListener(controller).onSuccess("token1");
        drainWorker();
        assertEquals(Long.valueOf(2), backend.store.scheduleStates.get("s1"));
        assertEquals("{text=hi}", backend.store.fcmMessages.get("u1").get(0).toString());
        assertEquals("token1", backend.store.fcmTokens.get("me"));
        assertFalse(AppPrefs.getPrefs(context).getBoolean("fcm_token_upgrade_required", true));
    }
}
