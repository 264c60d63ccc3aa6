package de.talbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

import com.google.android.exoplayer2.Player;

import de.talbelor.activities.AdvertiserActivity;
import de.talbelor.activities.DemoActivity;
import de.talbelor.activities.MainActivity;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Activity launcher() throws Exception {
        return Start.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void firstStartShowsTheIntroWithItsRegisterButton() throws Exception {
        Activity activity = launcher();

        assertTrue(activity instanceof DemoActivity);
        assertTrue(activity.findViewById(R.id.demo_register).isShown());
        // The first intro video loads from the app's assets
        Player player = ((DemoActivity) activity).videoPlayer;
        for (int i = 0; i < 200 && player.getPlaybackState() < Player.STATE_READY && player.getPlayerError() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the player's clock runs on
        }
        assertEquals(null, player.getPlayerError());
        assertTrue(player.getPlaybackState() >= Player.STATE_READY);
    }

    @Test
    public void laterStartsOpenMainWithTheRecommendedVideosFromTheDatabase() throws Exception {
        AppPrefs.editPrefs().putBoolean("firstStart", false).commit();
        VidemicDatabase database = new VidemicDatabase(VidemicApplication.instance);
        for (String title : new String[]{"Harbour concert", "Night market"}) {
            database.insertVideo(new Video(new VideoHash("hash-" + title.length()), new Date(), 3, new Date(),
                    "Ann", "ann", title, "harbour", "recommended", 0), false, false);
        }

        Activity activity = launcher();

        assertTrue(activity instanceof MainActivity);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());
        String screen = Start.screen(list, "");
        assertTrue(screen, screen.contains("Harbour concert") && screen.contains("Night market"));
        assertTrue(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.title).getWidth() > 0); // beside the thumbnail
    }

    @Test
    public void laterStartsInAdvertiserModeOpenTheAdvertiserScreen() throws Exception {
        AppPrefs.editPrefs().putBoolean("firstStart", false).putBoolean("app_admode", true)
                .putBoolean("videmic_advertiser_consent_given", true).commit();

        Activity activity = launcher();

        assertTrue(activity.toString(), activity instanceof AdvertiserActivity);
    }
}
