package de.talbelor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import app.helpers.VideoHash;
import app.videos.Video;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.tracking.TrackingController;
import app.wifi2.LocalServer;
import de.norlalor.VidemicService;
import de.talbelor.BackendStandIn;
import de.talbelor.HostingDevice;
import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.VidemicApplication;
import de.talbelor.services.TestVideos;
import de.talbelor.services.VideoImportTest;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The advertiser screen's list actions and backend calls: video stats, renaming, blocking or deleting only
 * on the phone, uploading and sharing a video, deleting the channel; its channel video sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the stand-in's thumbnails decode as on a device (the legacy shadows lack SDK 35's file decoder)
public class AdvertiserActivityTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    private final VidemicDatabase db = new VidemicDatabase(RuntimeEnvironment.getApplication());

    /** The advertiser screen of channel demo, claimed with its secret. */
    private AdvertiserActivity advertiser() throws Exception {
        new TrackingController(RuntimeEnvironment.getApplication()).syncChannels();
        Venue channel = db.getChannelByTag("demo");
        channel.note = "demo-secret";
        db.updateChannelAds(channel);
        AppPrefs.addAdvertiserTag("demo");
        AppPrefs.editPrefs().putBoolean("firstStart", false).putBoolean("app_admode", true)
                .putBoolean("videmic_advertiser_consent_given", true).commit();
        return Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
    }

    /**
     * Runs the main looper until the app's threads get there; a test goes on only from there. The
     * app's clock moves on with the time waited, as a device's does, so a step that the app puts
     * off (a hotspot restarted after 5 s) comes.
     */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("not reached in 20 s", done.getAsBoolean());
    }

    /** Video own1 of channel demo (uploaded before, or not), selected in the advertiser screen's list. */
    private AdvertiserActivity ownVideoChecked(boolean published) throws Exception {
        backend.store.videos.put("own1", new java.util.LinkedHashMap<>(java.util.Map.of("fingerprint", "own1", "tag", "demo",
                "title", "Own", "category", "music", "global-creation-time", 1L, "owner", "demo", "owner_id", "demo", "size", 3L)));
        backend.store.plays.put("own1", 5L);
        Video video = new Video(new JSONObject().put("fingerprint", "own1").put("global-creation-time", 1L).put("owner", "demo")
                .put("owner_id", "demo").put("views", 0).put("title", "Own").put("tag", "demo").put("category", "music").put("size", 3L), 1, new Date());
        video.published = published;
        db.insertVideo(video, false, true);
        AdvertiserActivity activity = advertiser();
        ListView list = activity.videoFragment.getListView();
        list.setItemChecked(list.getHeaderViewsCount(), true);
        return activity;
    }

    @Test
    public void renamingAnUploadedVideoReachesTheBackend() throws Exception {
        ListView list = ownVideoChecked(true).videoFragment.getListView();
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.rename, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Renamed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Renamed".equals(backend.store.videos.get("own1").get("title")));
        assertEquals("Renamed", backend.store.videos.get("own1").get("title"));
    }

    @Test
    public void listedVideoGetsItsStatsAndBlockingItReachesTheBackend() throws Exception {
        ListView list = ownVideoChecked(true).videoFragment.getListView();
        until(() -> db.getVideo(new VideoHash("own1"), 1).views == 5);
        assertEquals(5, db.getVideo(new VideoHash("own1"), 1).views);

        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.global_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // block, for sure
        until(() -> !backend.store.blacklist.isEmpty());
        assertEquals(List.of("own1"), backend.store.blacklist);
    }

    @Test
    public void deletingOnlyOnThePhoneKeepsTheVideoOnTheBackend() throws Exception {
        ListView list = ownVideoChecked(true).videoFragment.getListView();
        actions(list).performIdentifierAction(R.id.global_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // delete local
        until(() -> db.getVideo(new VideoHash("own1"), 4) != null); // listed again from the channel's backend videos
        assertNull(db.getVideo(new VideoHash("own1"), 1));
        assertNotNull(db.getVideo(new VideoHash("own1"), 4));
        assertTrue(backend.store.blacklist.isEmpty());
    }

    @Test
    public void anUnreadableVideoInTheChannelsBackendListLeavesTheDatabaseFree() throws Exception {
        advertiser();
        backend.store.videos.put("bad", new java.util.LinkedHashMap<>(java.util.Map.of("fingerprint", "bad", "tag", "demo"))); // no creation time
        new TrackingController(RuntimeEnvironment.getApplication()).syncChannelVideos();
        assertFalse(db.helper.getWritableDatabase().inTransaction());
    }

    private static Menu actions(ListView list) {
        return ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu();
    }

    @Test
    public void uploadingAnImportedVideoSendsItWithItsTeaserAndThumbnail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdvertiserActivity activity = advertiser();
        File file = TestVideos.make(activity.getCacheDir(), "regatta.mp4");
        VideoImportTest.pick(activity, file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestVideos.awaitImports();
        Start.settle(); // the list reloads
        String hash = VideoHash.fromFile(file).hash;
        ListView list = activity.videoFragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            list.setItemChecked(i, item instanceof Video && hash.equals(((Video) item).fingerprint.hash));
        }

        assertTrue(actions(list).findItem(R.id.upload).isVisible());
        actions(list).performIdentifierAction(R.id.upload, 0);
        until(() -> backend.store.files.containsKey("thumbnail/" + hash));
        Video video = db.getVideo(new VideoHash(hash), 1);
        assertEquals("regatta", backend.store.videos.get(hash).get("title"));
        File[] sent = {video.getVideoFile(true), video.getCacheVideoFile(), video.getCacheThumbnailFile()};
        String[] kinds = {"video/", "teaser/", "thumbnail/"};
        for (int i = 0; i < 3; i++) {
            assertTrue(kinds[i], sent[i].length() > 0);
            assertArrayEquals(kinds[i], Files.readAllBytes(sent[i].toPath()), backend.store.files.get(kinds[i] + hash));
        }
    }

    @Test
    public void sharingAskedForNearbyAccessFirstUnsharingMakesTheVideoPrivateAgainAndLogoutReachesTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        AdvertiserActivity activity = ownVideoChecked(true);
        ListView list = activity.videoFragment.getListView();
        assertFalse(actions(list).findItem(R.id.unshare).isVisible()); // a private video can only be shared

        actions(list).performIdentifierAction(R.id.share, 0);
        assertEquals(ConnectivityUtils.getRequiredPermissions()[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("private", db.getVideo(new VideoHash("own1"), 1).getSharedWith());
        HostingDevice.readyToShare(VidemicApplication.instance);
        actions(list).performIdentifierAction(R.id.share, 0);
        assertEquals("all", db.getVideo(new VideoHash("own1"), 1).getSharedWith());
        assertTrue(AppPrefs.isSharingEnabled());

        list.setItemChecked(list.getHeaderViewsCount(), true);
        assertFalse(actions(list).findItem(R.id.share).isVisible());
        actions(list).performIdentifierAction(R.id.unshare, 0);
        assertEquals("private", db.getVideo(new VideoHash("own1"), 1).getSharedWith());

        // Logging out while sharing is on (its service runs its hotspot) ends on the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> LocalServer.serverSocket != null);
        assertNotNull(VidemicApplication.instance.service);
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        until(() -> LocalServer.serverSocket == null); // the hotspot's stop, queued on the service's thread, has run
    }

    @Test
    public void sharingOnRunsTheServiceWithoutALiveRecordingLockOpensTheLockScreenAndSharingOffStopsIt() throws Exception {
        HostingDevice.readyToShare(VidemicApplication.instance);
        AdvertiserActivity activity = advertiser();
        shadowOf(activity).clickMenuItem(R.id.enable_p2p_sharing);
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPrefs.isSharingEnabled());
        assertNotNull(VidemicApplication.instance.service);
        assertEquals(tips, ShadowDialog.getLatestDialog()); // no live recording's rename dialog
        assertNull(shadowOf(activity).getNextStartedActivity()); // nor its camera
        int[] at = new int[2];
        activity.statusInfo.getLocationInWindow(at);
        assertTrue(activity.statusInfo.isShown() && at[1] >= activity.getSupportActionBar().getHeight()); // below the overlay action bar
        activity.statusInfo.performClick();
        assertNotEquals(tips, ShadowDialog.getLatestDialog()); // the tips again

        shadowOf(activity).clickMenuItem(R.id.lock);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdvertiserLockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Turning sharing off stops the service and the servers that the lock mode runs.
        until(() -> LocalServer.serverSocket != null);
        VidemicService service = VidemicApplication.instance.service;
        shadowOf(activity).clickMenuItem(R.id.enable_p2p_sharing);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppPrefs.isSharingEnabled() && activity.statusInfo.isShown()); // Cancel leaves sharing on
        shadowOf(activity).clickMenuItem(R.id.enable_p2p_sharing);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.statusInfo.isShown()); // the line no longer says sharing is on
        assertNull(VidemicApplication.instance.service);
        assertNull(service.messageSender); // destroyed: what it still had on its way is dropped
        assertNull(LocalServer.serverSocket);
    }

    @Test
    public void deleteChannelReachesTheBackend() throws Exception {
        backend.store.videos.clear(); // only a channel without videos may be deleted
        AdvertiserActivity activity = advertiser();

        shadowOf(activity).clickMenuItem(R.id.delete_channel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !backend.store.deletedChannels.isEmpty());

        assertEquals(List.of("demo"), backend.store.deletedChannels);
    }
}
