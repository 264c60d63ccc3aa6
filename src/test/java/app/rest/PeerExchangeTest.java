package app.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.db.VidemicDatabase;

import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.net.ConnectionConfigurator;
import app.videos.Video;
import app.wifi2.WifiApManager;
import app.wifi2.WifiState;

import de.norlalor.VidemicService;

import com.google.firebase.messaging.RemoteMessage;

import de.talbelor.BackendStandIn;
import de.talbelor.HostingDevice;
import de.talbelor.PeerInstance;
import de.talbelor.VidemicApplication;
import de.talbelor.firebase.VidemicFCMService;

import java.net.InetAddress;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * This app as the joining device ("join") with another instance of it, the hosting device
 * (PeerInstance), over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerExchangeTest {
    /** Up before the host, which posts its hotspot's push through it. */
    @ClassRule(order = 0)
    public static final BackendStandIn backend = new BackendStandIn();

    @ClassRule(order = 1)
    public static final PeerInstance host = new PeerInstance();

    private static URL hostUrl() throws Exception {
        return new URL("https", PeerInstance.ADDRESS, 8080, "");
    }

    /** This app on the host's Wi-Fi, as the user "join" who asked for the host's videos. */
    private static void joinHost(String... requested) {
        VidemicApplication app = VidemicApplication.instance;
        AppPrefs.editPrefs().putString("tagName", "join").commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(app.getFilesDir(), 20000, 10000, 10000);
        for (String shared : requested) {
            new VidemicDatabase(app).insertP2pRequest(0, host.fingerprints.get(shared));
            HostingDevice.decodable(host.fingerprints.get(shared));
        }
    }

    /** Runs the main looper (where downloads finish) until the requested video is this device's own. */
    private static Video awaitDownload() throws Exception {
        VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
        VideoHash requested = new VideoHash(host.fingerprints.get("friends"));
        for (int i = 0; i < 300 && !db.videoExists(requested, true, 1); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return db.getVideo(requested, 1);
    }

    @Test
    public void joiningDeviceIndexesTheHostAndDownloadsTheVideoItAskedFor() throws Exception {
        joinHost("friends");
        VidemicService service = Robolectric.buildService(VidemicService.class).create().get();
        InetAddress address = InetAddress.getByName(PeerInstance.ADDRESS);

        // As the handshake calls them: index the host, then fetch the requested videos.
        P2pSyncManager.INSTANCE.syncWithPeer(address, service);
        VidemicDatabase db = new VidemicDatabase(service);
        assertEquals("host", db.getPeers(false).get(0).id);
        for (String shared : new String[]{"all", "friends"}) {
            Video video = db.getVideo(new VideoHash(host.fingerprints.get(shared)), 2);
            assertTrue(video.getCacheThumbnailFile().exists());
            assertEquals("host", db.getPeersForVideo(video.fingerprint.hash).get(0).id);
        }

        P2pSyncManager.INSTANCE.connectToPeer(address, service, false);

        Video own = awaitDownload();
        assertEquals(host.fingerprints.get("friends"), VideoHash.fromFile(own.getVideoFile(false)).hash);
        assertFalse(db.hasP2pRequest(own.fingerprint.hash));
    }

    @Test
    public void controlHandshakeRunsDownloadsBothWaysAndEndsTheSession() throws Exception {
        joinHost("all", "friends");
        VidemicApplication app = VidemicApplication.instance;
        // This device shares too, with a video of its own that the host asked for.
        Video own = HostingDevice.ownVideo("own", "yellow", "join", "join", "all");
        new VidemicDatabase(app).insertVideo(own, false, false);
        host.send("request " + own.fingerprint.hash);
        HostingDevice.readyToShare(app);
        AppPrefs.editPrefs().putString("app_sharing_mode", "2").putBoolean("videmic_nearby_enabled", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        VidemicService service = app.service;
        PeerInstance.bindTo(service.settings.getRestService(service), "127.0.0.1");
        WifiApManager controller = service.controller;
        try {
            // The host's hotspot reaches this device as the push the host posted through the backend,
            // delivered as Firebase delivers it; the app joins it, and its DHCP server hands out the
            // host's address as the gateway.
            RemoteMessage.Builder push = new RemoteMessage.Builder("join@fcm.googleapis.com");
            for (int i = 0; i < 100 && !backend.store.fcmMessages.containsKey("join"); i++) {
                Thread.sleep(100);
            }
            ((Map<?, ?>) backend.store.fcmMessages.get("join").get(0)).forEach((key, value) -> push.addData((String) key, (String) value));
            Robolectric.buildService(VidemicFCMService.class).create().get().onMessageReceived(push.build());
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            while (wifi.getNetworkSuggestions().isEmpty()) { // the network the app asks to join
                Thread.sleep(50);
            }
            CountDownLatch requested = new CountDownLatch(1); // the system answers once the app's request is made
            service.messageSender.post(requested::countDown);
            assertTrue(requested.await(30, TimeUnit.SECONDS));
            shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(wifi.getNetworkSuggestions().get(0).getSsid().getBytes("UTF-8")).build());
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 0x0200007F; // 127.0.0.2, little-endian
            shadowOf(wifi).setDhcpInfo(dhcp);
            service.networkCallback.onAvailable(ShadowNetwork.newInstance(1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            while (!controller.connectionWatcher.busy && WifiState.getState() == WifiState.ConnectionState.CONNECTED) {
                Thread.sleep(50);
            }

            // DOWNLOAD: each side fetches what it asked for from the other, WAIT while this side
            // works, DONE ends the session, after which this device leaves the hotspot.
            for (int i = 0; i < 1800 && controller.connectionWatcher.busy; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            for (int i = 0; i < 40 && WifiState.getState() != WifiState.ConnectionState.IDLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(50);
            }
            assertEquals(WifiState.ConnectionState.IDLE, WifiState.getState());
            assertFalse(controller.connectionWatcher.busy);
            assertNotNull(awaitDownload());
            // The host fetched this device's video (a sent video counts as this device's use).
            assertTrue(AppPrefs.getPrefs(app).getInt("usage_counter", 0) > 0);
        } finally {
            service.settings.getRestService(service).stop();
        }
    }

    @Test
    public void hostAnswersByItsSharingRulesAndNothingWhenSharingIsOff() throws Exception {
        AppPrefs.editPrefs().putString("tagName", "join").commit();
        ServerClient client = new ServerClient(VidemicApplication.instance, hostUrl());

        JSONObject info = client.fetchUserInfo();
        assertEquals("host", info.getString("tagName"));
        // The host's friends, less the one asking.
        assertEquals(1, info.getJSONArray("friends").length());
        assertEquals("carol", info.getJSONArray("friends").getJSONObject(0).getString("tagName"));
        // A friend sees the videos shared with all and with friends, not the private one.
        ArrayList<Video> videos = client.fetchVideos("host");
        HashSet<String> seen = new HashSet<>();
        for (Video video : videos) {
            seen.add(video.fingerprint.hash);
        }
        assertEquals(new HashSet<>(Arrays.asList(host.fingerprints.get("all"), host.fingerprints.get("friends"))), seen);

        host.send("sharing 0");
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(hostUrl() + "/videos/").openConnection();
            ConnectionConfigurator.configure(connection, VidemicApplication.instance);
            connection.setRequestProperty("user_id", "join");
            assertEquals(204, connection.getResponseCode());
        } finally {
            host.send("sharing 2");
        }
    }
}
