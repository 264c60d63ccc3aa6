package de.talbelor.services;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.talbelor.VidemicApplication;

import app.helpers.AppPrefs;
import app.helpers.VideoHash;

import java.io.File;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Test videos: a one-second 1280x720 H.264/AAC MP4 made by ffmpeg, and what Robolectric's
 * retriever and extractor shadows report for it (they do not read files themselves); waiting for
 * the imports the app queued.
 */
public final class TestVideos {

    /** Runs the main looper until each import (VelmeVioWorker, tag videmic_import_tag) the app queued has ended. */
    public static void awaitImports() throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean ended = true;
            for (WorkInfo work : WorkManager.getInstance(VidemicApplication.instance).getWorkInfosByTag("videmic_import_tag").get()) {
                ended &= work.getState().isFinished();
            }
            if (ended) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
    }

    public static File make(File dir, String name) throws Exception {
        return make(dir, name, "testsrc=size=1280x720:rate=30:duration=1");
    }

    /** A video from another ffmpeg lavfi source (different pictures give different fingerprints). */
    public static File make(File dir, String name, String lavfi) throws Exception {
        return make(dir, name, lavfi, "libx264");
    }

    /** A video whose pictures another encoder made (the retriever and extractor report the same for it). */
    public static File make(File dir, String name, String lavfi, String videoCodec) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", lavfi,
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", videoCodec, "-c:a", "aac", "-shortest", file.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
        if (ffmpeg.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed for " + file);
        }
        // The file, and the copy an import of it keeps in the app's video folder
        for (String path : new String[]{file.getAbsolutePath(), new File(AppPrefs.getBaseDir(false), VideoHash.fromFile(file).hash + ".mp4").getPath()}) {
            DataSource source = DataSource.toDataSource(path);
            String[][] metadata = {{"9", "1000"}, {"10", "2"}, {"12", "video/mp4"}, {"16", "yes"}, {"17", "yes"},
                    {"18", "1280"}, {"19", "720"}, {"20", "900000"}};
            for (String[] entry : metadata) {
                ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(entry[0]), entry[1]);
            }
            Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
            ShadowMediaMetadataRetriever.addFrame(source, 500000, frame); // the middle, where thumbnails are taken
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), new byte[0]);
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), new byte[0]);
        }
        return file;
    }
}
