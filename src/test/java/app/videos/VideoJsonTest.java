package app.videos;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoJsonTest {

    @Test
    public void videoSurvivesTheJsonRoundTripWithSpacesStrippedFromItsTags() throws Exception {
        JSONObject json = new JSONObject("{\"fingerprint\":\"abc123\",\"global-creation-time\":1700000000000,"
                + "\"owner\":\"Ann\",\"owner_id\":\"AAAAAA123\",\"views\":4,\"title\":\"Gig\",\"tag\":\"band, live\","
                + "\"category\":\"channel\",\"ranking\":7,\"url\":\"https://ticket.example/1\",\"size\":12345,\"likes\":\"3\"}");
        Video video = new Video(json, 2, new Date(5));
        Video back = new Video(new JSONObject(video.toJson().toString()), 0, new Date(5));

        assertEquals("abc123", back.fingerprint.hash);
        assertEquals(1700000000000L, back.creationTime.getTime());
        assertEquals("Ann", back.owner);
        assertEquals("AAAAAA123", back.ownerId);
        assertEquals(4, back.views);
        assertEquals("Gig", back.title);
        assertEquals("band,live", back.tags);
        assertEquals("channel", back.category);
        assertEquals(7, back.ranking);
        assertEquals(12345L, back.getEstimatedSize());
        assertEquals(3, back.getLikes());
        assertEquals("https://ticket.example/1", back.attributes.get("url"));
        assertEquals(video.toJson().toString(), back.toJson().toString());
    }
}
