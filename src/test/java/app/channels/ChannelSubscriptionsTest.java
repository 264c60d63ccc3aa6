package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelSubscriptionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VidemicDatabase db = new VidemicDatabase(context);

    private VideoHash queued(String hash) {
        VideoHash fp = new VideoHash(hash);
        db.insertVideo(new Video(fp, new Date(), 0, new Date(1000L), "owner", "id", hash, "", "friends", 1), true, false);
        return fp;
    }

    @Test
    public void confirmKeepsOrDeletesTheQueuedVideo() {
        VideoHash kept = queued("kept");
        VideoHash refused = queued("refused");
        assertTrue(db.isVideoInConfirmQueue(kept));

        ChannelSubscriptions.confirmVideo(context, kept, true);
        ChannelSubscriptions.confirmVideo(context, refused, false);

        assertFalse(db.isVideoInConfirmQueue(kept));
        assertNotEquals(-1L, db.getVideoId(kept, 1));
        assertEquals(-1L, db.getVideoId(refused, 1));
    }

    @Test
    public void deleteRemovesRowAndFilesAndCanBlacklist() throws Exception {
        VideoHash fp = queued("gone");
        File video = new File(AppPrefs.getBaseDir(false), "gone.mp4");
        File preview = new File(AppPrefs.getPreviewsDir(false), "gone.png");
        preview.getParentFile().mkdirs();
        assertTrue(video.createNewFile() && preview.createNewFile());

        assertTrue(ChannelSubscriptions.deleteVideo(context, fp, true));

        assertFalse(video.exists() || preview.exists());
        assertEquals(-1L, db.getVideoId(fp, 1));
        assertTrue(db.isBlacklisted(fp));
    }
}
