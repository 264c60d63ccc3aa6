package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.db.VidemicDatabase;
import app.videos.Video;
import app.helpers.VideoHash;

import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.services.TestVideos;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoActivityTest {

    private static ShareVideoActivity share(String hash) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class)
                .putExtra("VideoFingerprint", hash).putExtra("SharePackage", "com.whatsapp");
        return Robolectric.buildActivity(ShareVideoActivity.class, intent).setup().get();
    }

    private static void installWhatsApp() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
    }

    /** Shares a landscape clip made by ffmpeg at rate fps that has no teaser yet; returns the teaser file once the share is sent. */
    private static File sharedTeaser(String hash, String tag, String durationMs, int rate) throws Exception {
        Video video = new Video(new VideoHash(hash), new Date(), 0, new Date(), "Ann", "ann", "Clip", tag, "music", 1);
        File file = video.getVideoFile(true);
        TestVideos.make(file.getParentFile(), file.getName(), "testsrc=size=1280x720:rate=" + rate + ":duration=1");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        new VidemicDatabase(RuntimeEnvironment.getApplication()).insertVideo(video, false, false);
        ShareVideoActivity activity = share(hash);
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Start.settle();
        }
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        return video.getCacheVideoFile();
    }

    @Test
    public void sharingBuildsTheChannelTeaserForAChannelVideoAndTheProfileTeaserOtherwise() throws Exception {
        installWhatsApp();
        VidemicDatabase database = new VidemicDatabase(RuntimeEnvironment.getApplication());
        database.saveChannel(ChannelActivityTest.channel("harbour", ""));
        File iconFile = database.getChannelByTag("harbour").getIconFile();
        iconFile.getParentFile().mkdirs();
        try (FileOutputStream icon = new FileOutputStream(iconFile)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        }

        // Each teaser is the one-second clip, labelled, with the bundled one-second 30 fps ending
        // appended, whatever the clip's frame rate; a profile teaser gets its ending only after a
        // clip longer than 30 s
        assertEquals("h264,640,360,2.0", probe(sharedTeaser("teaser-channel", "harbour", "1000", 25)));
        assertEquals("h264,640,360,2.0", probe(sharedTeaser("teaser-profile", "ann", "45000", 30)));
    }

    /** Codec, size and seconds of the video that ffmpeg decodes from mp4, as it decodes it. */
    private static String probe(File mp4) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
                "-show_entries", "stream=codec_name,width,height,nb_read_frames,r_frame_rate", "-of", "csv=p=0", mp4.getPath())
                .redirectErrorStream(true).start();
        String[] out = new String(ffprobe.getInputStream().readAllBytes()).trim().split(",");
        ffprobe.waitFor();
        String[] rate = out[3].split("/");
        return out[0] + "," + out[1] + "," + out[2] + "," + Math.round(10 * Double.parseDouble(out[4]) * Double.parseDouble(rate[1]) / Double.parseDouble(rate[0])) / 10.0;
    }

    @Test
    public void landscapeVideoGoesToTheChosenAppThroughTheFileProviderAndPortraitIsRefused() throws Exception {
        VideoListActivityTest.twoVideos();
        installWhatsApp();
        for (String hash : new String[]{"hash-a", "hash-b"}) {
            Video video = new Video(new VideoHash(hash), null, 0, new Date(), "", "", "", "", "", 1);
            DataSource source = DataSource.toDataSource(video.getVideoFile(true).getAbsolutePath());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, hash.equals("hash-a") ? "1280" : "720");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, hash.equals("hash-a") ? "720" : "1280");
            FileUtils.writeStringToFile(video.getCacheVideoFile(), "mp4", "UTF-8");
        }

        ShareVideoActivity activity = share("hash-a");
        Start.settle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.talbelor.teaserprovider", stream.getAuthority());

        ShareVideoActivity portrait = share("hash-b");
        assertTrue(portrait.isFinishing());
        assertEquals(portrait.getString(R.string.video_upload_no_portrait), ShadowToast.getTextOfLatestToast());
    }
}
