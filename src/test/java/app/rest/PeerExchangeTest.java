package app.rest;

import static org.junit.Assert.assertEquals;

import app.helpers.AppPrefs;
import app.videos.Video;

import de.talbelor.PeerInstance;
import de.talbelor.VidemicApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * This app as the joining device ("join") with another instance of it, the hosting device
 * (PeerInstance), over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerExchangeTest {
    @ClassRule
    public static final PeerInstance host = new PeerInstance();

    private static URL hostUrl() throws Exception {
        return new URL("https", PeerInstance.ADDRESS, 8080, "");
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
