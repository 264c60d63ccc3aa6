package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.db.VidemicDatabase;
import app.helpers.VideoHash;

import de.talbelor.R;
import de.talbelor.Start;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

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
    }
}
