package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import app.channels.SettingsFragment;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import app.helpers.VideoHash;
import app.videos.Video;

import de.talbelor.HostingDevice;
import de.talbelor.R;
import velmevio.AvatarFiles;
import de.talbelor.Start;
import de.talbelor.VidemicApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens in both modes, the legal documents they link, the profile editor and the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsFragment settings(String mode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("videmic_settings_mode", mode);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Start.settle();
        return (SettingsFragment) activity.fragment;
    }

    private static boolean click(SettingsFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        return preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void userSettingsOpenEachLegalDocumentToggleOnThreeVersionTapsAndHoldSharingForPermissionsThenRunIt() throws Exception {
        SettingsFragment fragment = settings("videmic_settings_mode_user");
        for (String doc : new String[]{"usage_terms", "privacy", "imprint", "open_source_licenses"}) {
            assertTrue(click(fragment, doc));
            Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
            assertEquals(doc, intent.getStringExtra("extra_doc"));
            Activity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
            WebView view = (WebView) ((ViewGroup) legal.findViewById(android.R.id.content)).getChildAt(0);
            String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
            assertTrue(doc, html.contains("<"));
        }

        click(fragment, "version");
        click(fragment, "version");
        assertFalse(AppPrefs.getPrefs(fragment.getActivity()).getBoolean("app_force_offline_download", false));
        click(fragment, "version");
        assertTrue(AppPrefs.getPrefs(fragment.getActivity()).getBoolean("app_force_offline_download", false));

        Preference sharing = fragment.findPreference("app_sharing_mode");
        assertFalse(sharing.getOnPreferenceChangeListener().onPreferenceChange(sharing, "2"));
        assertFalse(AppPrefs.isSharingEnabled());
        HostingDevice.readyToShare(VidemicApplication.instance); // the permissions, Wi-Fi Direct, location
        // Chosen in the list's dialog: the app runs its sharing service in the foreground.
        sharing.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ((ListPreference) sharing).getDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(38234, shadowOf(VidemicApplication.instance.service).getLastForegroundNotificationId());
    }

    @Test
    public void advertiserSettingsPickTheEndingVideo() throws Exception {
        SettingsFragment fragment = settings("videmic_settings_mode_advertiser");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(click(fragment, "videmic_advertiser_ending"));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent.getAction());

        ((SettingsActivity) fragment.getActivity()).onActivityResult(39238, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/end.mp4")));
        assertEquals("/sdcard/end.mp4", AppPrefs.getPrefs(fragment.getActivity()).getString("videmic_advertiser_ending", null));
        assertEquals("/sdcard/end.mp4", fragment.findPreference("videmic_advertiser_ending").getSummary());
    }

    @Test
    public void profileEditorSavesPictureNicknameAndBio() throws Exception {
        AppPrefs.setDisplayName("Ann");
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.profile_change_image).performClick();
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(AvatarFiles.getAvatarFile(activity).length() > 0);

        EditText nickname = activity.findViewById(R.id.profile_nickname);
        assertEquals("Ann", nickname.getText().toString());
        nickname.setText("Annie");
        ((EditText) activity.findViewById(R.id.profile_bio)).setText("Harbour fan");
        assertEquals("Annie", AppPrefs.getDisplayName());
        assertEquals("Harbour fan", AppPrefs.getPrefs(activity).getString("videmic_profile_description", null));
    }

    @Test
    public void blacklistDeletesOnlyCheckedRows() throws Exception {
        VidemicDatabase database = new VidemicDatabase(VidemicApplication.instance);
        for (String title : new String[]{"Harbour concert", "Night market"}) {
            database.insertBlacklist(new Video(new VideoHash("hash-" + title.length()), new Date(), 3, new Date(),
                    "Ann", "ann", title, "harbour", "recommended", 0));
        }
        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());

        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals(2, activity.listView.getCount());
        shadowOf(activity).clickMenuItem(R.id.select_all);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Checkable) list.getChildAt(0)).isChecked()); // the row shows its mark
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals(0, activity.listView.getCount());
        assertFalse(database.isBlacklisted(new VideoHash("hash-12")));
    }
}
