package app.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.db.DatabaseHelper;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.videos.Video;

import de.norlalor.VidemicService;
import de.talbelor.VidemicApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {
    private RestService server;

    @Before
    public void startServer() throws Exception {
        DatabaseHelper.instance = null;
        server = new RestService(Robolectric.buildService(VidemicService.class).get());
        server.k();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Video video(String fingerprint, String sharedWith) throws Exception {
        Video video = new Video(new JSONObject("{\"fingerprint\":\"" + fingerprint + "\",\"global-creation-time\":1000,"
                + "\"owner\":\"Me\",\"owner_id\":\"me\",\"views\":0,\"title\":\"" + fingerprint + "\",\"tag\":\"band\","
                + "\"category\":\"my_videos\",\"size\":10}"), 1, new Date(1));
        video.setSharedWith(sharedWith);
        return video;
    }

    private HttpsURLConnection get(String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:8080" + path).openConnection();
        ConnectionConfigurator.configure(connection, VidemicApplication.instance);
        connection.setRequestProperty("user_id", "stranger");
        return connection;
    }

    @Test
    public void peerGetsOnlyTheVideosItMayViewAndNothingWhenSharingIsOff() throws Exception {
        AppPrefs.editPrefs().putString("tagName", "me").putString("app_sharing_mode", "2").commit();
        VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
        db.insertVideo(video("open", "all"), false, false);
        db.insertVideo(video("mine", "private"), false, false);
        db.insertVideo(video("pals", "friends"), false, false);

        // The joining peer's client, as P2pSyncManager.syncWithPeer builds it for a peer address.
        ArrayList<Video> videos = new ServerClient(VidemicApplication.instance, new URL("https", "127.0.0.1", 8080, "")).fetchVideos("peer");
        assertEquals(1, videos.size());
        assertEquals("open", videos.get(0).fingerprint.hash);
        assertEquals("friends", videos.get(0).category);
        assertEquals(403, get("/video/mine").getResponseCode());

        AppPrefs.editPrefs().putString("app_sharing_mode", "0").commit();
        assertEquals(204, get("/videos/").getResponseCode());
    }

    @Test
    public void backendConnectionsKeepTheSystemTrust() throws Exception {
        HttpsURLConnection backend = (HttpsURLConnection) new URL("https://api.backend.example/video/x").openConnection();
        ConnectionConfigurator.configure(backend, VidemicApplication.instance);
        assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), backend.getSSLSocketFactory());
    }
}
