package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.widget.ListView;

import app.helpers.AppPrefs;
import app.helpers.VideoHash;

import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.VidemicApplication;
import de.talbelor.services.TestVideos;
import de.talbelor.services.VideoImportTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {

    @Test
    public void advertiserExportsTwoImportedVideosWithTheirMetadataTeasersAndThumbnails() throws Exception {
        shadowOf(VidemicApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPrefs.setAdvertiserConsent(true);
        AppPrefs.setAdMode(true);
        AppPrefs.addAdvertiserTag("harbour");
        File dir = VidemicApplication.instance.getCacheDir();
        File[] sources = {TestVideos.make(dir, "concert.mp4"), TestVideos.make(dir, "market.mp4", "testsrc2=size=1280x720:rate=30:duration=1")};
        Activity advertiser = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
        VideoImportTest.pick(advertiser, sources);
        Start.settle();

        shadowOf(advertiser).clickMenuItem(R.id.export);
        Activity export = Robolectric.buildActivity(VideoExportActivity.class,
                shadowOf(advertiser).getNextStartedActivity()).setup().get();

        // Nothing checked yet
        export.findViewById(R.id.import_export).performClick();
        assertEquals(export.getString(R.string.no_videos_selected), ShadowToast.getTextOfLatestToast());

        ListView list = export.findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        export.findViewById(R.id.import_export).performClick();
        Start.settle();

        assertTrue(export.isFinishing());
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            String hash = VideoHash.fromFile(sources[i]).hash;
            File folder = AppPrefs.getImportFolder();
            assertTrue(new String(Files.readAllBytes(new File(folder, "." + hash + ".json").toPath()), StandardCharsets.UTF_8)
                    .contains("\"title\":\"" + sources[i].getName().replace(".mp4", "\""))); // the title the import gave it
            assertTrue(new File(folder, "." + hash + ".teaser").length() > 0 && new File(folder, "." + hash + ".png").length() > 0);
            names.add(shadowOf(export.getContentResolver()).getInsertStatements().get(i).getContentValues()
                    .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        assertEquals("[harbour - concert.mp4, harbour - market.mp4]", names.toString());
    }
}
