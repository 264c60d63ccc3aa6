package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.ListView;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.VidemicApplication;
import de.talbelor.services.TestVideos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {

    @Test
    public void advertiserExportsACheckedVideoWithItsMetadataTeaserAndThumbnail() throws Exception {
        shadowOf(VidemicApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPrefs.setAdvertiserConsent(true);
        AppPrefs.setAdMode(true);
        AppPrefs.editPrefs().putStringSet("videmic_advertiser_tags", Collections.singleton("harbour")).commit();
        File source = TestVideos.make(VidemicApplication.instance.getCacheDir(), "concert.mp4");
        Video video = new Video(VideoHash.fromFile(source), new Date(), 2, new Date(), "Ann", "ann",
                "Concert", "harbour", "tv_movies", 1);
        Files.copy(source.toPath(), video.getVideoFile(false).toPath());
        Files.write(video.getCacheVideoFile().toPath(), new byte[]{1});
        Files.write(video.getCacheThumbnailFile().toPath(), new byte[]{2});
        new VidemicDatabase(VidemicApplication.instance).insertVideo(video, false, false);

        Activity advertiser = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
        shadowOf(advertiser).clickMenuItem(R.id.export);
        Activity export = Robolectric.buildActivity(VideoExportActivity.class,
                shadowOf(advertiser).getNextStartedActivity()).setup().get();

        // Nothing checked yet
        export.findViewById(R.id.import_export).performClick();
        assertEquals(export.getString(R.string.no_videos_selected), ShadowToast.getTextOfLatestToast());

        ListView list = export.findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).performClick();
        export.findViewById(R.id.import_export).performClick();
        Start.settle();

        assertTrue(export.isFinishing());
        File dir = AppPrefs.getImportFolder();
        String hash = video.fingerprint.hash;
        assertTrue(new String(Files.readAllBytes(new File(dir, "." + hash + ".json").toPath()), StandardCharsets.UTF_8)
                .contains("\"title\":\"Concert\""));
        assertTrue(new File(dir, "." + hash + ".teaser").exists() && new File(dir, "." + hash + ".png").exists());
        ContentValues inserted = shadowOf(export.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("harbour - Concert.mp4", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }
}
