package de.talbelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.net.Uri;
import android.os.Looper;


import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.R;
import de.talbelor.Start;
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
        AppPrefs.addAdvertiserTag("harbour"); // imports take the advertiser's tag, and its list shows that tag's videos
        shadowOf(VidemicApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        advertiser = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
    }

    /** Picks the files from the advertiser's import menu item, as the picker would return them. */
    public static void pick(Activity advertiser, File... files) throws Exception {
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

    /** The types of the video's rows, and the screen that a tap on its row in the list opens, for that video or not. */
    public static String rowsAndTap(Activity screen, ListView list, String hash) throws Exception {
        Cursor rows = new VidemicDatabase(VidemicApplication.instance).helper.getReadableDatabase()
                .rawQuery("SELECT is_offline FROM videos WHERE fingerprint=?", new String[]{hash});
        StringBuilder types = new StringBuilder();
        while (rows.moveToNext()) {
            types.append(rows.getInt(0)).append(' ');
        }
        rows.close();
        Start.settle(); // the list reloads in the background
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Video && hash.equals(((Video) list.getAdapter().getItem(i)).fingerprint.hash)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent opened = shadowOf(screen).getNextStartedActivity();
        return types + (opened == null ? "no tap" : opened.getComponent().getShortClassName() + " " + hash.equals(opened.getStringExtra("fingerprint")));
    }

    private String rowsAndTap(File file) throws Exception {
        return rowsAndTap(advertiser, ((AdvertiserActivity) advertiser).videoFragment.getListView(), VideoHash.fromFile(file).hash);
    }

    @Test
    public void pickedVideosAreImportedAsOwnVideosThenTheSameOneAgainIsRefused() throws Exception {
        File dir = new File(VidemicApplication.instance.getCacheDir(), "picked");
        File first = TestVideos.make(dir, "harbour_concert.mp4");
        File second = TestVideos.make(dir, "night_market.mp4", "testsrc2=size=1280x720:rate=30:duration=1");
        File third = TestVideos.make(dir, "boat_race.mp4", "smptebars=size=1280x720:rate=30:duration=1");

        // One picked file goes through the rename dialog
        pick(advertiser, first);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestVideos.awaitImports();
        assertEquals("1 .activities.VideoPlayerActivity true", rowsAndTap(first));

        pick(advertiser, second, third);
        for (File file : new File[]{second, third}) {
            assertEquals("1 .activities.VideoPlayerActivity true", rowsAndTap(file));
        }
        assertTrue(ShadowToast.showedToast("Imported 1 video: boat race")); // the two run side by side, in either order

        // The same content again
        pick(advertiser, first);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(advertiser.getString(R.string.videmic_import_video_exists), ShadowToast.getTextOfLatestToast());
    }
}
