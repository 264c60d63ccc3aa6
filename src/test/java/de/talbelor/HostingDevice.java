package de.talbelor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.db.User;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.VideoHash;
import app.videos.Video;
import app.wifi2.LocalServer;


import de.norlalor.VidemicService;
import de.talbelor.activities.NearbyActivity;
import de.talbelor.services.TestVideos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The hosting device of a two-instance run: this app under Robolectric in its own JVM, with its own
 * data folder and database. Its user "host" has two friends ("join", the joining device, and
 * "carol"), met "join" before, and has three own videos shared with all, friends and private. It
 * starts sharing as the app does, and its user opens the nearby screen: the app hosts its hotspot,
 * posts its push to "join" through the backend, and serves on PeerInstance.ADDRESS:8080 (REST) and
 * 12345 (control).
 * It prints "READY all=<fp> friends=<fp> private=<fp>" and then, when started with
 * -Dhost.commands=stdin (PeerInstance), runs commands from stdin until it closes, answering "OK":
 * "sharing <mode>" (app_sharing_mode) and "request <fp>" (a p2p_requests row, as the video list
 * makes one). Without it, it runs until it is stopped. Surefire does not pick it up by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class HostingDevice {

    /** An own video of this device: a one-second clip of one colour, kept as the app keeps its videos. */
    public static Video ownVideo(String title, String colour, String owner, String ownerId, String sharedWith) throws Exception {
        VidemicApplication app = VidemicApplication.instance;
        File file = TestVideos.make(app.getCacheDir(), title + ".mp4", "color=c=" + colour + ":size=160x90:rate=10:duration=1");
        Video video = new Video(new JSONObject().put("fingerprint", VideoHash.fromFile(file).hash)
                .put("global-creation-time", 1000L).put("owner", owner).put("owner_id", ownerId).put("views", 0)
                .put("title", title).put("tag", "band").put("category", "my_videos").put("size", file.length()), 1, new Date(1));
        video.setSharedWith(sharedWith);
        video.transferFrom(file, true);
        return video;
    }

    /** What a device's decoder reports for another device's 160x90 one-second video (ownVideo) once it is here. */
    public static void decodable(String fingerprint) {
        DataSource video = DataSource.toDataSource(new File(AppPrefs.getBaseDir(false), fingerprint + ".mp4").getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        for (long time : new long[]{0, 500000}) {
            ShadowMediaMetadataRetriever.addFrame(video, time, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        }
    }

    /** Wi-Fi Direct and location on and the sharing permissions granted, as sharing needs. */
    public static void readyToShare(VidemicApplication app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf(app).grantPermissions(ConnectivityUtils.getRequiredPermissions());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void host() throws Exception {
        VidemicApplication app = VidemicApplication.instance;
        AppPrefs.editPrefs().putString("tagName", "host").putString("displayName", "Hosting device").commit();
        VidemicDatabase db = new VidemicDatabase(app);
        for (String friend : new String[]{"join", "carol"}) {
            ContentValues values = new ContentValues();
            values.put("user_name", friend);
            values.put("user_id", friend);
            values.put("following_since", 1000L);
            db.helper.getWritableDatabase().insert("friends", null, values);
        }
        db.insertOrUpdatePeer(new User("join", "join", new Date(1000), null)); // met before: its hotspot's push goes there
        StringBuilder ready = new StringBuilder("READY");
        String[][] videos = {{"all", "red"}, {"friends", "green"}, {"private", "blue"}};
        for (String[] shared : videos) {
            Video video = ownVideo(shared[0], shared[1], "Hosting device", "host", shared[0]);
            video.getCacheThumbnailFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(video.getCacheThumbnailFile())) {
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            db.insertVideo(video, false, false);
            ready.append(' ').append(shared[0]).append('=').append(video.fingerprint.hash);
        }

        // A device with Wi-Fi Direct, Bluetooth and location on and the permissions granted.
        readyToShare(app);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // On Wi-Fi, with room for what it fetches from a peer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(app.getFilesDir(), 20000, 10000, 10000);
        AppPrefs.editPrefs().putString("app_sharing_mode", System.getProperty("host.sharing", "2")).commit();
        shadowOf(Looper.getMainLooper()).idle();
        VidemicService service = app.service;
        PeerInstance.bindTo(service.settings.getRestService(service), PeerInstance.ADDRESS);
        // The user opens the nearby screen: the app searches and, with no peer at hand, opens its
        // hotspot (the group, its DNS-SD record, the push to "join") and its servers.
        Robolectric.buildActivity(NearbyActivity.class).setup();
        while (LocalServer.serverSocket == null || !service.settings.getRestService(service).isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The app loses its binding, as when the service outlives it (its sticky restart): turning
        // sharing off then leaves the service's server up, answering 204.
        app.onServiceDisconnected(null);
        System.out.println(ready);

        // The device's main thread runs; its clock stands still, so the hotspot's timeouts never
        // end hosting.
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        if ("stdin".equals(System.getProperty("host.commands"))) {
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        commands.add(line);
                    }
                } catch (IOException ignored) {
                }
                commands.add("end");
            });
            reader.setDaemon(true);
            reader.start();
        }
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] command = String.valueOf(commands.poll(100, TimeUnit.MILLISECONDS)).split(" ");
            if (command[0].equals("end")) {
                break;
            } else if (command[0].equals("sharing")) {
                AppPrefs.editPrefs().putString("app_sharing_mode", command[1]).commit();
            } else if (command[0].equals("request")) {
                db.insertP2pRequest(0, command[1]);
                decodable(command[1]);
            } else {
                continue;
            }
            System.out.println("OK");
        }
    }
}
