package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowToast;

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
    }
}
