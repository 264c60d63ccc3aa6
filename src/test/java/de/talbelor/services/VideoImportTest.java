package de.talbelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;

import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.AdvertiserActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoImportTest {

    private Activity advertiser;

    @Before
    public void startAdvertiserMode() {
        AppPrefs.setAdvertiserConsent(true);
        shadowOf(VidemicApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        advertiser = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
    }

    /** Picks the files from the advertiser's import menu item, as the picker would return them. */
    private void pick(File... files) throws Exception {
        shadowOf(advertiser).clickMenuItem(R.id.video_import);
        Intent picker = shadowOf(advertiser).getNextStartedActivity();
        Intent result = new Intent();
        if (files.length == 1) {
            result.setData(Uri.fromFile(files[0]));
        } else {
            ClipData clips = ClipData.newRawUri("videos", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) {
                clips.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            }
            result.setClipData(clips);
        }
        shadowOf(advertiser).receiveResult(picker, Activity.RESULT_OK, result);
        TestVideos.awaitImports();
    }

    @Test
    public void twoPickedVideosAreImportedThenTheSameOneAgainIsRefused() throws Exception {
        File dir = new File(VidemicApplication.instance.getCacheDir(), "picked");
        File first = TestVideos.make(dir, "harbour_concert.mp4");
        File second = TestVideos.make(dir, "night_market.mp4", "testsrc2=size=1280x720:rate=30:duration=1");

        pick(first, second);

        VidemicDatabase database = new VidemicDatabase(VidemicApplication.instance);
        for (File file : new File[]{first, second}) {
            VideoHash hash = VideoHash.fromFile(file);
            assertTrue(file.getName(), database.videoExists(hash, false, 0));
        }
        assertTrue(ShadowToast.showedToast("Imported 1 video: night market")); // the two run side by side, in either order

        // One picked file goes through the rename dialog; the same content is already there
        pick(first);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(advertiser.getString(R.string.videmic_import_video_exists), ShadowToast.getTextOfLatestToast());
    }
}
