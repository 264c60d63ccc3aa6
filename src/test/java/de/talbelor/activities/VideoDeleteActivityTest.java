package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import app.db.VidemicDatabase;
import app.helpers.VideoHash;

import de.talbelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoDeleteActivityTest {

    @Test
    public void deletesOnlyTheTickedVideoAndAsksForATickFirst() {
        VidemicDatabase database = VideoListActivityTest.twoVideos();
        VideoDeleteActivity activity = Robolectric.buildActivity(VideoDeleteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDeleteActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        activity.findViewById(R.id.import_export).performClick();
        assertEquals(activity.getString(R.string.no_videos_selected), ShadowToast.getTextOfLatestToast());
        String ticked = activity.adapter.getItem(0).fingerprint.hash;
        list.getAdapter().getView(0, null, list).performClick();
        activity.findViewById(R.id.import_export).performClick();

        assertTrue(activity.isFinishing());
        assertNull(database.getVideo(new VideoHash(ticked), null));
        assertNotNull(database.getVideo(new VideoHash(ticked.equals("hash-a") ? "hash-b" : "hash-a"), null));
    }
}
