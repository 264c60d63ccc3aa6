/*
 * Shows one of two preference screens, chosen by the "videmic_settings_mode" argument, and handles
 * taps and changes on them. Legal entries open LegalActivity, three taps on the version entry
 * toggle forced offline downloads, and the advertiser entry opens a video picker whose result is
 * saved as a file path. A sharing mode above zero needs connectivity permissions. When they are
 * missing, the chosen mode is parked in pendingSharingMode and applied later, either from
 * onActivityResult or from onRequestPermissionsResult, whichever path reports success.
 */
package app.channels;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.widget.Toast;

import app.sharing.SharingModeConverter;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.ui.VelmeVioExportActivity;
import permissions.PermissionAwareFragment;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.LegalActivity;
import app.mode.ModeUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public final class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener,
        PermissionAwareFragment,
        Preference.OnPreferenceChangeListener
{
    /**
     * Counts version taps for this fragment instance only; it resets after each toggle and starts
     * at zero again for a new instance.
     */
    public int tapCount = 0;
    /**
     * Holds the converted mode chosen while permissions were missing, until a permission callback
     * applies it.
     */
    public int pendingSharingMode = 3;
    /**
     * Kept so the permission callbacks can update the shown list value after the user grants
     * access.
     */
    public ListPreference sharingModePref = null;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the permission path returning through an activity result: the parked mode is
        // stored and the list is set to match it.
        if (ConnectivityUtils.handleActivityResult(requestCode, this.getActivity())
                && ConnectivityUtils.hasRequiredPermissions(true, this.getActivity())) {
            AppPrefs prefs = AppPrefs.INSTANCE;
            int mode = pendingSharingMode;
            prefs.getClass();
            AppPrefs.setSharingMode(mode);
            sharingModePref.setValue(String.valueOf(ModeUtil.getValue(pendingSharingMode)));

        } else if (requestCode == 39238 && resultCode == Activity.RESULT_OK && data != null) {
            String videoPath = ConnectivityUtils.getPath(this.getActivity(), data.getData());
            AppPrefs.INSTANCE.getClass();
            AppPrefs.editPrefs().putString("videmic_advertiser_ending", videoPath).apply();
            Preference advertiser_ending = findPreference("videmic_advertiser_ending");
            advertiser_ending.setSummary(videoPath);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, since getString is called on them directly; any value
        // other than the advertiser mode loads the general preferences.
        if ("videmic_settings_mode_advertiser".equals(this.getArguments().getString("videmic_settings_mode"))) {
            this.addPreferencesFromResource(R.xml.advertiser_preferences);
            Preference advertiserEnding = this.findPreference("videmic_advertiser_ending");
            advertiserEnding.setOnPreferenceClickListener(this);
            AppPrefs.INSTANCE.getClass();
            // An ending file that already exists is shown as the summary right away, so the path
            // is visible before anything is picked.
            File video_file = AppPrefs.getAdvertiserEndingFile();
            if (video_file != null && video_file.exists()) {
                Preference advertiser_ending = findPreference("videmic_advertiser_ending");
                advertiser_ending.setSummary(video_file.getAbsolutePath());
            }
        } else {
            this.addPreferencesFromResource(R.xml.preferences);
        }
        // Each of these entries is looked up with a null check, so a preference resource that
        // lacks one of them still works.
        Preference usageTerms = this.findPreference("usage_terms");
        if (usageTerms != null) {
            usageTerms.setOnPreferenceClickListener(this);
        }

        Preference privacy = this.findPreference("privacy");
        if (privacy != null) {
            privacy.setOnPreferenceClickListener(this);
        }

        Preference openSourceLicenses = this.findPreference("open_source_licenses");
        if (openSourceLicenses != null) {
            openSourceLicenses.setOnPreferenceClickListener(this);
        }

        Preference imprint = this.findPreference("imprint");
        if (imprint != null) {
            imprint.setOnPreferenceClickListener(this);
        }

        // The version entry is used without a null check, so both preference resources must define
        // it.
        Preference version = this.findPreference("version");
        DateFormat dateFormat = DateFormat.getDateInstance();
        Date buildDate = new Date(1699874092095L);
        // The fixed build timestamp is formatted in the device's default date style.
        String buildDateStr = dateFormat.format(buildDate);
        version.setTitle(R.string.release_title);
        version.setSummary(this.getString(R.string.release_summary, "2.4.9", buildDateStr));
        version.setOnPreferenceClickListener(this);

        // The entry may be absent, so it gets its change listener only when found.
        sharingModePref = (ListPreference) this.findPreference("app_sharing_mode");
        if (sharingModePref != null) {
            sharingModePref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("app_sharing_mode")) {
            // List values arrive as strings, so "2" becomes 2; values of zero or below are
            // accepted without any permission check.
            int giveValue = Integer.parseInt((String)newValue);
            if (giveValue > 0) {
                if (!ConnectivityUtils.hasRequiredPermissions(true, this.getActivity())) {
                    // The converted mode is parked, permissions are requested with code 2, and
                    // false is returned so the list keeps its old value until a callback applies
                    // the mode.
                    pendingSharingMode = SharingModeConverter.fromValue(giveValue);
                    ConnectivityUtils.requestPermissions(2, this.getActivity());
                    return false;
                } else {
                    AppPrefs prefs = AppPrefs.INSTANCE;
                    int mode = SharingModeConverter.fromValue(giveValue);
                    prefs.getClass();
                    // With permissions in place the mode is written straight away, and returning
                    // true lets the list save the new value as well.
                    AppPrefs.editPrefs().putString("app_prefered_sharing_mode", String.valueOf(ModeUtil.getValue(mode))).apply();
                }
            }
        }
        return true;
    }

    public final boolean onPreferenceClick(Preference preference) {
        // Keys with no case here fall to the default and return false, which leaves the click
        // unhandled.
        switch (preference.getKey()) {
            // Each legal entry opens LegalActivity with "extra_doc" set to the entry's own key.
            case "privacy":
                Intent privacyIntent = new Intent(this.getActivity(), LegalActivity.class);
                privacyIntent.putExtra("extra_doc", "privacy");
                this.startActivity(privacyIntent);
                return true;
            case "open_source_licenses":
                Intent licensesIntent = new Intent(getActivity(), LegalActivity.class);
                licensesIntent.putExtra("extra_doc", "open_source_licenses");
                startActivity(licensesIntent);
                return true;
            case "usage_terms":
                Intent termIntent = new Intent(getActivity(), LegalActivity.class);
                termIntent.putExtra("extra_doc", "usage_terms");
                startActivity(termIntent);
                return true;
            case "imprint":
                Intent imprintIntent = new Intent(getActivity(), LegalActivity.class);
                imprintIntent.putExtra("extra_doc", "imprint");
                startActivity(imprintIntent);
                return true;
            case "version":
                tapCount++;
                // The first two taps only count; the third flips "app_force_offline_download", so
                // false becomes true or true becomes false. commit writes synchronously before the
                // toast is shown.
                if (tapCount >= 3) {
                    AppPrefs.INSTANCE.getClass();
                    SharedPreferences prefs = AppPrefs.getPrefs(VidemicApplication.instance);
                    boolean force = prefs.getBoolean("app_force_offline_download", false);
                    if (force) {
                        AppPrefs.editPrefs().putBoolean("app_force_offline_download", false).commit();
                    } else {
                        AppPrefs.editPrefs().putBoolean("app_force_offline_download", true).commit();
                    }
                    Toast.makeText(this.getActivity(),
                            this.getString(R.string.videmic_force_offline_download), Toast.LENGTH_LONG)
                            .show();
                    tapCount = 0;
                }
                return true;
            case "videmic_advertiser_ending":
                Activity activity = this.getActivity();

                // The picker opens only when this call returns false.
                if (!VelmeVioExportActivity.StoragePermissions.INSTANCE.requestStoragePermissions(
                    11231,
                    activity,
                    false)
                ) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("video/mp4");
                    // The result comes back with request code 39238, which onActivityResult checks
                    // for before saving the path.
                    this.getActivity().startActivityForResult(intent, 39238);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same effect as the permission branch of onActivityResult: the parked mode is applied
        // only when the result is handled and all required permissions are now held.
        if (ConnectivityUtils.handlePermissionsResult(
            requestCode,
            grantResults,
            this.getActivity(),
            true) && ConnectivityUtils.hasRequiredPermissions(true, this.getActivity())
        ) {
            AppPrefs prefs = AppPrefs.INSTANCE;
            int mode = pendingSharingMode;
            prefs.getClass();
            AppPrefs.setSharingMode(mode);
            sharingModePref.setValue(String.valueOf(ModeUtil.getValue(pendingSharingMode)));
        }
    }
}
