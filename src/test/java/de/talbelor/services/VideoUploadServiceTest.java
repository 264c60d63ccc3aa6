package de.talbelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.VideoHash;
import app.tracking.TrackingController;
import app.videos.Video;
import de.talbelor.BackendStandIn;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.AdvertiserActivityTest;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: uploads as the app queues them (UploadScheduler.enqueue), run as JobScheduler runs queued work. */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadServiceTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    private final VidemicApplication app = VidemicApplication.instance;
    private final VidemicDatabase db = new VidemicDatabase(app);

    @Test
    public void failedUploadIsRetriedAndTheVideoReachesTheBackend() throws Exception {
        new TrackingController(app).syncChannels();
        Venue channel = db.getChannelByTag("demo");
        channel.note = "not-the-secret";
        db.updateChannelAds(channel);
        Video video = new Video(new JSONObject().put("fingerprint", "up1").put("global-creation-time", 1L).put("owner", "demo")
                .put("owner_id", "demo").put("views", 0).put("title", "Upload").put("tag", "demo").put("category", "music").put("size", 3L), 1, new Date());
        db.insertVideo(video, false, true);
        for (File f : new File[]{video.getVideoFile(true), video.getCacheVideoFile(), video.getCacheThumbnailFile()}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1, 2, 3});
        }

        VideoUploadService.UploadScheduler.enqueue(app, "up1", true, 0); // as VelmeVioWorker queues it
        AdvertiserActivityTest.until(() -> !VideoUploadService.pendingRetries.isEmpty());
        assertEquals(1, VideoUploadService.pendingRetries.get(0).getRetries());

        channel.note = "demo-secret";
        db.updateChannelAds(channel);
        VideoUploadService.retryPendingUploads(app); // as the cron does
        AdvertiserActivityTest.until(() -> db.getVideo(new VideoHash("up1"), 1).published);
        assertTrue(db.getVideo(new VideoHash("up1"), 1).published);
        assertEquals("Upload", backend.store.videos.get("up1").get("title"));
        assertEquals(3, backend.store.files.get("video/up1").length);
    }
}
