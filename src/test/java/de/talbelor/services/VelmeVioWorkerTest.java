package de.talbelor.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.talbelor.VidemicApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VelmeVioWorkerTest {

    private final WorkManager workManager = WorkManager.getInstance(VidemicApplication.instance);

    private static OneTimeWorkRequest.Builder importOf(File file) {
        Data input = new Data.Builder().putString("title", "Broken clip").putString("sha-256", "feed01").putString("tag", "harbour")
                .putString("video_path", file.getPath()).putString("export_video_path", file.getPath()).build();
        return new OneTimeWorkRequest.Builder(VelmeVioWorker.class).addTag("videmic_import_tag").setInputData(input);
    }

    @Test
    public void aFileGoneBeforeItsImportRanFailsTheTranscodeAndIsNoticed() throws Exception {
        // The probe finds no tracks, so the worker transcodes, and the transcoder cannot open it
        OneTimeWorkRequest request = importOf(new File(VidemicApplication.instance.getCacheDir(), "gone.mp4")).build();

        workManager.enqueue(request).getResult().get();
        TestVideos.awaitImports();

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
        assertEquals("Could not import 1 video: Broken clip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNoticesCancelActionCancelsQueuedImports() throws Exception {
        OneTimeWorkRequest request = importOf(new File("queued.mp4")).setInitialDelay(1, TimeUnit.HOURS).build();
        workManager.enqueue(request).getResult().get();

        VidemicApplication.instance.sendBroadcast(new Intent("videmic_action_cancel_transcode")
                .setPackage(VidemicApplication.instance.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(request.getId()).get().getState());
    }
}
