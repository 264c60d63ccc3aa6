package de.talbelor.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.VidemicApplication;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VelmeVioWorkerTest {

    private final WorkManager workManager = WorkManager.getInstance(VidemicApplication.instance);

    private static OneTimeWorkRequest.Builder importOf(File file, String hash) {
        Data input = new Data.Builder().putString("title", "Broken clip").putString("sha-256", hash).putString("tag", "harbour")
                .putString("video_path", file.getPath()).putString("export_video_path", file.getPath()).build();
        return new OneTimeWorkRequest.Builder(VelmeVioWorker.class).addTag("videmic_import_tag").setInputData(input);
    }

    @Test
    public void theNoticesCancelActionCancelsQueuedImports() throws Exception {
        OneTimeWorkRequest request = importOf(new File("queued.mp4"), "feed01").setInitialDelay(1, TimeUnit.HOURS).build();
        workManager.enqueue(request).getResult().get();

        VidemicApplication.instance.sendBroadcast(new Intent("videmic_action_cancel_transcode")
                .setPackage(VidemicApplication.instance.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(request.getId()).get().getState());
    }

    @Test
    public void theProbeReadsFfmpegsOutputToDecideWhetherToTranscode() throws Exception {
        File dir = new File(VidemicApplication.instance.getCacheDir(), "probed");
        // Both as the retriever reports them: 1280x720 MP4 with two tracks at 900 kb/s; ffmpeg finds MPEG-4 pictures in the second
        File[] files = {TestVideos.make(dir, "h264.mp4"), TestVideos.make(dir, "mpeg4.mp4", "testsrc2=size=1280x720:rate=30:duration=1", "mpeg4")};
        StringBuilder imported = new StringBuilder();
        for (File file : files) {
            long length = file.length();
            VideoHash hash = VideoHash.fromFile(file);
            workManager.enqueue(importOf(file, hash.hash).build()).getResult().get();
            TestVideos.awaitImports();
            File kept = new Video(hash, new Date(), 0, new Date(), "Ann", "ann", "Clip", "harbour", "my_videos", 1).getVideoFile(false);
            imported.append(kept.length() == length ? "as it is, " : "transcoded, ");
        }
        // The host's codecs (Robolectric's MediaCodec shadows) write an empty transcode
        assertEquals("as it is, transcoded, ", imported.toString());
    }
}
