package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.videos.Video;
import app.helpers.VideoHash;

import de.talbelor.R;
import de.talbelor.Start;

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

    @Test
    public void landscapeVideoGoesToTheChosenAppThroughTheFileProviderAndPortraitIsRefused() throws Exception {
        VideoListActivityTest.twoVideos();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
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
