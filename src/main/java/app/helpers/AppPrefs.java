/*
 * Static access to the app's default SharedPreferences, plus app folder paths. Every read or write
 * goes through getPrefs, which first moves a legacy "app_active" boolean into the
 * "app_sharing_mode" string and deletes the old key. Sharing mode is stored as the text of an
 * integer, and any value above 0 means sharing is on. The INSTANCE object's
 * onSharedPreferenceChanged reacts to writes of that key. When the value is above 0 it starts the
 * service. Otherwise it stops the service, clears peer data and notifies the UI.
 */
package app.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.db.User;
import app.db.VidemicDatabase;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class AppPrefs implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Evaluated once when the class loads, so VidemicApplication.instance must already be set by
     * then; the same path is the default for the metrics and import folders.
     */
    public static final String videmicDir = VidemicApplication.instance.getExternalFilesDir(null) + "/videmic/";
    /**
     * Three minutes, i.e. 180000 ms.
     */
    public static final long scanTimeoutMs = TimeUnit.MINUTES.toMillis(3);
    public static final List<String> sharingModes = Arrays.asList(
            "r", "a");

    /**
     * Single listener object; onSharedPreferenceChanged only runs if this instance is registered
     * on the preferences.
     */
    public static final AppPrefs INSTANCE = new AppPrefs();

    public static boolean isCorporate() {
        return getPrefs(VidemicApplication.instance).getBoolean("app_corporate", false);
    }

    /**
     * Stores the timeout and arms a wake-up alarm 10 s after it that broadcasts "videos_updated"
     * within this package only. For example, time T fires at T + 10000 ms. The fixed request code
     * with FLAG_CANCEL_CURRENT cancels the PendingIntent of an earlier call, so only the latest
     * scheduled timeout fires.
     */
    public static void scheduleScanTimeout(long time) {
        editPrefs().putLong("onboarding_scan_result_timeout", time).apply();

        AlarmManager am = (AlarmManager) VidemicApplication.instance.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, time + TimeUnit.SECONDS.toMillis(10), PendingIntent.getBroadcast(VidemicApplication.instance, 1972323, new Intent("videos_updated").setPackage(VidemicApplication.instance.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Called before the nearby screen opens: peers befriended from now on count as found by this
     * scan (NearbyActivity reads videmic_index_start).
     */
    public static void prepareNearby() {
        // Stored as milliseconds since the epoch.
        editPrefs().putLong("videmic_index_start", System.currentTimeMillis()).apply();
    }

    /**
     * Scratch space for intermediate files such as transcoder output.
     */
    public static File getTempDir() {
        // Ensures the directory exists before returning it.
        File dir = VidemicApplication.instance.getCacheDir();
        ensureDirectory(dir);
        return dir;
    }

    /**
     * Imported videos get a promo teaser on advertiser devices.
     */
    public static boolean isPromoVideoEnabled() {
        return isAdMode();
    }

    public static void addAdvertiserTag(String str) {
        // The set returned by getStringSet must not be modified, so it is copied before adding;
        // adding a tag already present changes nothing.
        HashSet<String> stringSet = new HashSet<>(getPrefs(VidemicApplication.instance).getStringSet("videmic_advertiser_tags", new HashSet<>()));
        stringSet.add(str);
        editPrefs().putStringSet("videmic_advertiser_tags", stringSet).apply();
    }

    public static void ensureDirectory(File file) {
        // mkdirs returns false both on failure and when the directory already exists, hence the
        // isDirectory check.
        if (!file.mkdirs()) {
            if (!file.isDirectory()) {
                file.toString();
            }
        }
    }

    public static void applyPreferredSharingMode() {
        // Copies the preferred mode into the active mode, defaulting to "2", so a registered
        // listener sees the change as a sharing-mode write.
        editPrefs().putString("app_sharing_mode", getPrefs(VidemicApplication.instance).getString("app_prefered_sharing_mode", String.valueOf(2))).apply();
    }

    public static void setSharingMode(int action) {
        SharedPreferences.Editor editor = editPrefs();
        if (action == 0) {
            throw null;
        }
        // Stores action minus one, e.g. action 3 becomes "2", which isSharingEnabled treats as on
        // and action 1 becomes "0", i.e. off.
        editor.putString("app_sharing_mode", String.valueOf(action - 1)).apply();
    }

    /**
     * Returns the advertiser ending file if it exists, else null.
     */
    public static File getAdvertiserEndingFile() {
        SharedPreferences prefs = getPrefs(VidemicApplication.instance);
        // A stored path whose file has since been deleted also yields null.
        if (prefs.contains("videmic_advertiser_ending")) {
            File endingFile = new File(prefs.getString("videmic_advertiser_ending", null));
            if (endingFile.exists()) {
                return endingFile;
            }
        }

        return null;
    }

    public static HashSet<String> getAdvertiserTags() {
        // Returns a copy, so callers can change it without touching the stored set.
        return new HashSet<>(getPrefs(VidemicApplication.instance).getStringSet("videmic_advertiser_tags", new HashSet<>()));
    }

    public static String getAdvertiserUserId() {
        return getPrefs(VidemicApplication.instance).getString("videmic_advertiser_user_id", "");
    }

    public static File getMetricsFolder() {
        // mkdir creates only the last path element, unlike mkdirs in ensureDirectory, so the
        // parent directory has to exist already.
        String string = getPrefs(VidemicApplication.instance).getString("applianceMetricsFolder", VidemicApplication.instance.getExternalFilesDir(null) + "/videmic/");
        File file = new File(string);
        if (!file.exists()) {
            file.mkdir();
        }

        return file;
    }

    public static File getImportFolder() {
        String string = getPrefs(VidemicApplication.instance).getString("importVideoFolderLocation", videmicDir);
        File file = new File(string);
        if (!file.exists()) {
            file.mkdir();
        }

        return file;
    }

    public static SharedPreferences.Editor editPrefs() {
        return getPrefs(VidemicApplication.instance).edit();
    }

    public static SharedPreferences getPrefs(Context context) {
        // Migration: a true "app_active" becomes mode "2" and a false one mode "0". The key is
        // then removed, so this branch runs at most once per stored flag.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains("app_active")) {
            if (prefs.getBoolean("app_active", false)) {
                prefs.edit().putString("app_sharing_mode", String.valueOf(2)).apply();
            } else {
                prefs.edit().putString("app_sharing_mode", String.valueOf(0)).apply();
            }

            prefs.edit().remove("app_active").apply();
        }

        return prefs;
    }

    public static File getProfileImageFile() {
        // Uses internal storage and does not create the directory.
        File dir = INSTANCE.getProfilePicturesDir(false);
        return new File(dir, "profile_image.png");
    }

    public static String getTagName() {
        SharedPreferences prefs = getPrefs(VidemicApplication.instance);
        char[] alphabet = User.ALPHABET;
        return prefs.getString("tagName", "");
    }

    public static String getDisplayName() {
        SharedPreferences prefs = getPrefs(VidemicApplication.instance);
        char[] alphabet = User.ALPHABET;
        return prefs.getString("displayName", "");
    }

    public static File getBaseDir(boolean external) {
        if (external) {
            return VidemicApplication.instance.getExternalFilesDir(null);
        } else {
            return VidemicApplication.instance.getFilesDir();
        }
    }

    public static boolean isAdMode() {
        return getPrefs(VidemicApplication.instance).getBoolean("app_admode", false);
    }

    public static boolean isAdModeDelayed() {
        SharedPreferences prefs = getPrefs(VidemicApplication.instance);
        // A missing key reads as 0, the epoch, which is never after now, so there is no delay by
        // default.
        Date date = new Date(prefs.getLong("app_admode_delay", 0L));

        return date.after(new Date());
    }

    public static boolean isSharingEnabled() {
        // Parses the stored text; a missing key counts as "0" (off), and non-numeric text makes
        // parseInt throw NumberFormatException.
        return 0 < Integer.parseInt(getPrefs(VidemicApplication.instance).getString("app_sharing_mode", "0"));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the sharing-mode key is handled; other keys are ignored.
        if (key.equals("app_sharing_mode")) {
            VidemicApplication app = VidemicApplication.instance;
            // Set to true if active
            boolean active = 0 < Integer.parseInt(sp.getString(key, "0"));

            if (active) {
                // Starts the service only if none is bound yet.
                if (app.service == null) {
                    app.startVidemicService();
                }
            } else {
                // We can only do this, if the service is running
                if (app.service != null) {
                    app.service.sendStatusUpdate();
                    if (app.service != null) {
                        app.service.refreshState(false);
                        app.service.sendStatusUpdate();
                        app.unbindService(app);
                        app.service.stopSelf();
                        app.service = null;
                    }

                    // Removes the video links of every peer first, then the peer rows, then
                    // empties the appliance_cache table.
                    VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
                    for (User u : db.getPeers(false))
                        db.deleteVideoPeers(u);
                    for (User u : db.getPeers(false))
                        db.deletePeer(u);
                    db.helper.getWritableDatabase().delete("appliance_cache", null, null);
                }
                // Runs whether or not the service was running, so peer video links are cleared on
                // every switch to off.
                VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
                for (User u : db.getPeers(false))
                    db.deleteVideoPeers(u);
                MainActivity.sendLocalBroadcast(app, "invalidate_menu");
                MainActivity.sendLocalBroadcast(app, "videos_updated");
            }

            if (active) {
                MainActivity.sendLocalBroadcast(app, "invalidate_menu");
                MainActivity.sendLocalBroadcast(app, "videos_updated");
            } else {
                // In ad mode the inactive-status toast is not shown.
                if (!isAdMode()) {
                    Toast.makeText(VidemicApplication.instance, R.string.videmic_p2p_status_inactive, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void setAdvertiserConsent(boolean value) {
        editPrefs().putBoolean("videmic_advertiser_consent_given", value).apply();
    }

    public static void setResetTeaser(boolean value) {
        editPrefs().putBoolean("reset_teaser", value).apply();
    }

    public static void setDisplayName(String value) {
        SharedPreferences.Editor editor = editPrefs();
        char[] alphabet = User.ALPHABET;
        editor.putString("displayName", value).apply();
    }

    public static void setAdModeDelay(long value) {
        Date date = new Date();
        // Stores now plus value as an absolute time. For example, value 60000 makes
        // isAdModeDelayed true for the next minute.
        editPrefs().putLong("app_admode_delay", date.getTime() + value).apply();
    }

    public static void setAdMode(boolean value) {
        editPrefs().putBoolean("app_admode", value).apply();
    }

    public static void setOnboardingEnabled(String str, boolean value) {
        // The key is built per feature, e.g. str "scan" gives "onboarding_enabled_scan".
        editPrefs().putBoolean("onboarding_enabled_".concat(str), value).apply();
    }

    //
    // Folder utils
    //

    public static File getChannelsDir(boolean external) {
        // These folder helpers only build paths; none of them creates the directory.
        return new File(getBaseDir(external), "channels");
    }

    public static File getProfilePicturesDir(boolean external) {
        return new File(getBaseDir(external), "profile_pictures");
    }

    public static File getPreviewsDir(boolean external) {
        return new File(getBaseDir(external), "previews");
    }

    public static File getTeaserDir() {
        // The teaser folder is always on external storage.
        return new File(getBaseDir(true), "teaser");
    }

    public static File getThumbnailsDir(boolean external) {
        return new File(getBaseDir(external), "thumbnails");
    }
}
