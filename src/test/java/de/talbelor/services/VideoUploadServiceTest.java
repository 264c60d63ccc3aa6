package de.talbelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.os.Binder;
import android.os.IInterface;
import app.db.Venue;
import app.db.VidemicDatabase;
import app.helpers.VideoHash;
import app.tracking.TrackingController;
import app.videos.Video;
import de.talbelor.BackendStandIn;
import de.talbelor.VidemicApplication;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

/** J8: uploads as the app queues them (UploadScheduler.enqueue), run as JobScheduler runs queued work. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoUploadServiceTest.WorkKeepingJobScheduler.class)
public class VideoUploadServiceTest {
    @Rule
    public final BackendStandIn backend = new BackendStandIn();

    private final VidemicApplication app = VidemicApplication.instance;
    private final VidemicDatabase db = new VidemicDatabase(app);

    /** Robolectric's JobScheduler drops the enqueued work item; this one keeps it, as Android does. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<JobWorkItem> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    /** Starts the service's job with the queued work, as the system does, and waits until done holds. */
    public static void runJob(BooleanSupplier done) throws Exception {
        VideoUploadService service = Robolectric.buildService(VideoUploadService.class).create().get();
        Binder callback = new Binder();
        Class<?> type = ReflectionHelpers.loadClass(VideoUploadServiceTest.class.getClassLoader(), "android.app.job.IJobCallback");
        callback.attachInterface((IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) ->
                m.getName().equals("dequeueWork") ? (WorkKeepingJobScheduler.work.isEmpty() ? null : WorkKeepingJobScheduler.work.remove(0))
                        : m.getName().equals("asBinder") ? callback : m.getReturnType() == boolean.class ? true : null), type.getName());
        Constructor<?> c = java.util.Arrays.stream(JobParameters.class.getConstructors()).max((x, y) -> x.getParameterCount() - y.getParameterCount()).get();
        Object[] args = new Object[c.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = c.getParameterTypes()[i];
            args[i] = t == android.os.IBinder.class ? callback : t == int.class ? 4644 : t == boolean.class ? false : null;
        }
        JobParameters params = (JobParameters) c.newInstance(args);
        ((JobServiceEngine) ReflectionHelpers.getField(service, "mJobImpl")).onStartJob(params);
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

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
        runJob(() -> !VideoUploadService.pendingRetries.isEmpty());
        assertEquals(1, VideoUploadService.pendingRetries.get(0).getRetries());

        channel.note = "demo-secret";
        db.updateChannelAds(channel);
        VideoUploadService.retryPendingUploads(app); // as the cron does
        runJob(() -> db.getVideo(new VideoHash("up1"), 1).published);
        assertTrue(db.getVideo(new VideoHash("up1"), 1).published);
        assertEquals("Upload", backend.store.videos.get("up1").get("title"));
        assertEquals(3, backend.store.files.get("video/up1").length);
    }
}
