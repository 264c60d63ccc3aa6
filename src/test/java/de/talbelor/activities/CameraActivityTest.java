package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import app.channels.VideoListFragment;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.videos.Video;

import camera.CameraFragment;

import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.VidemicApplication;
import de.talbelor.services.TestVideos;
import de.talbelor.services.VideoImportTest;
import de.talbelor.view.AutoFitTextureView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void advertiserWithACamera() {
        AppPrefs.setAdvertiserConsent(true);
        AppPrefs.editPrefs().putStringSet("videmic_advertiser_tags", Collections.singleton("harbour")).commit();
        // The device's back camera offers three 16:9 video sizes
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        camera.getParameters().set("video-size-values", "640x360,1280x720,1920x1080");
        camera.release();
    }

    private static void freeSpace(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(VidemicApplication.instance.getFilesDir(), blocks, blocks, blocks);
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Live clipping from the advertiser's menu: names the recording, records only, and opens the camera it starts. */
    private static CameraActivity liveClipping(Activity advertiser, boolean afterWarnings) {
        shadowOf(advertiser).clickMenuItem(R.id.live_clipping);
        if (afterWarnings) {
            assertEquals(advertiser.getString(R.string.videmic_business_mode_min_storage_text),
                    ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // on anyway
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // without an ending
        }
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Harbour live");
        rename.findViewById(R.id.video_recording_without_publication).performClick();
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(advertiser).getNextStartedActivity();
        return drawn(Robolectric.buildActivity(CameraActivity.class, started).setup().get());
    }

    /** The device draws the camera screen's preview texture. */
    private static CameraActivity drawn(CameraActivity activity) {
        AutoFitTextureView texture = fragment(activity).textureView;
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CameraFragment fragment(CameraActivity activity) {
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The recorder that records now; the device writes a clip (made by ffmpeg) where it was told to. */
    private static MediaRecorder recordingClip(CameraActivity activity, String pattern) throws Exception {
        MediaRecorder recorder = ReflectionHelpers.getField(fragment(activity), "mediaRecorder");
        File clip = new File(shadowOf(recorder).getOutputPath());
        TestVideos.make(clip.getParentFile(), clip.getName(), pattern + "=size=1280x720:rate=30:duration=1");
        return recorder;
    }

    /** Titles of the videos whose clips the import worker moved into the video folder, and how many imports were queued. */
    private static String importedClips(AdvertiserActivity advertiser) throws Exception {
        TestVideos.awaitImports();
        Start.settle();
        ListView list = advertiser.videoFragment.getListView();
        int row = list.getHeaderViewsCount(); // the live group's row opens the group's list
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        VideoListActivity group = Robolectric.buildActivity(VideoListActivity.class, shadowOf(advertiser).getNextStartedActivity()).setup().get();
        ListView groupList = ((VideoListFragment) group.getSupportFragmentManager().findFragmentByTag("videmic_list_fragment")).getListView();
        Set<String> titles = new TreeSet<>();
        VidemicDatabase database = new VidemicDatabase(VidemicApplication.instance);
        for (Video video : database.readVideos(database.queryAllVideos(), false)) {
            if (video.getVideoFile(false).exists() && titles.add(video.title)) {
                // One row, the user's own video, that plays on a tap
                assertEquals(video.title, "1 .activities.VideoPlayerActivity true", VideoImportTest.rowsAndTap(group, groupList, video.fingerprint.hash));
            }
        }
        return titles + " from " + WorkManager.getInstance(VidemicApplication.instance)
                .getWorkInfosByTag("videmic_import_tag").get().size() + " imports";
    }

    @Test
    public void liveClippingRecordsClipAfterClipAtTheChosenResolutionAndImportsEach() throws Exception {
        freeSpace(8L * 1024 * 1024 * 1024);
        AppPrefs.editPrefs().putString("videmic_advertiser_ending", TestVideos.make(
                VidemicApplication.instance.getFilesDir(), "ending.mp4").getPath()).commit();
        shadowOf(VidemicApplication.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AdvertiserActivity advertiser = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
        CameraActivity camera = liveClipping(advertiser, false);
        // The preview fits the camera's 4:3 preview size, upright
        AutoFitTextureView texture = fragment(camera).textureView;
        assertEquals(3 / 4.0, texture.getMeasuredWidth() / (double) texture.getMeasuredHeight(), 0.01);

        // Medium resolution, the first of the live clipping choices
        camera.findViewById(R.id.settings).performClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
        camera.findViewById(R.id.video).performClick();
        MediaRecorder first = recordingClip(camera, "testsrc");
        assertEquals(1280, shadowOf(first).getVideoWidth());

        // The clip reaches its longest length: it is imported and the next one starts
        shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        recordingClip(camera, "testsrc2");
        camera.findViewById(R.id.video).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(camera.isFinishing());
        assertEquals("[Harbour live  1, Harbour live  2] from 2 imports", importedClips(advertiser));
    }

    @Test
    public void withTooLittleFreeSpaceLiveClippingWarnsThenStopsAfterTheFirstClip() throws Exception {
        freeSpace(512L * 1024 * 1024);
        shadowOf(VidemicApplication.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AdvertiserActivity advertiser = Robolectric.buildActivity(AdvertiserActivity.class).setup().get();
        CameraActivity camera = liveClipping(advertiser, true);

        camera.findViewById(R.id.video).performClick();
        MediaRecorder first = recordingClip(camera, "testsrc");
        shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(camera.isFinishing());
        assertEquals("[Harbour live  1] from 1 imports", importedClips(advertiser));
    }

    @Test
    public void aRefusedCameraPermissionReachesTheCameraScreen() {
        Intent intent = new Intent(VidemicApplication.instance, CameraActivity.class).putExtra("title", "Harbour live");
        CameraActivity camera = drawn(Robolectric.buildActivity(CameraActivity.class, intent).setup().get());

        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // allow
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);

        assertEquals("This sample needs permission for camera and audio recording.", ShadowToast.getTextOfLatestToast());
    }
}
