package app.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.videoedit.ChannelListAdapter;
import de.talbelor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Network state, the peer-to-peer setup flow (permissions, Wi-Fi, location), category labels,
 * durations and content URIs.
 *
 * The setup flow uses its own request codes: REQUEST_PERMISSIONS + code for the permission
 * dialog, REQUEST_WIFI + code and REQUEST_LOCATION + code for the settings screens, where code
 * (0..9) is the caller's purpose.
 */
public final class ConnectivityUtils {

    /** Buffer size for stream copies. */
    public static final int BUFFER_SIZE = 8192;

    public static final int REQUEST_PERMISSIONS = 4300;
    public static final int REQUEST_WIFI = 4310;
    public static final int REQUEST_LOCATION = 4320;

    private ConnectivityUtils() {
    }

    //
    // Network state
    //

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnWifi(Context context) {
        return isWifiConnected(context);
    }

    /** The log file is uploaded only over Wi-Fi. */
    public static boolean shouldUploadLogs(Context context) {
        return isWifiConnected(context);
    }

    /** Battery charge in percent, or -1 when unknown. */
    public static float getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1f;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        return level * 100f / scale;
    }

    //
    // Peer-to-peer setup
    //

    /** The runtime permissions that Wi-Fi Direct discovery needs on this platform. */
    public static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private static String[] missingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /** Whether the device has Wi-Fi Direct. */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    public static boolean isP2pAvailable(Context context) {
        return isSupported(context);
    }

    private static boolean isWifiEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    /**
     * Whether location services are on; with checkPermission, also whether the app may use them.
     */
    public static boolean isLocationEnabled(boolean checkPermission, Context context) {
        if (checkPermission && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** The permissions are granted, and with withLocation location services are on too. */
    public static boolean hasRequiredPermissions(boolean withLocation, Context context) {
        return missingPermissions(context).length == 0 && (!withLocation || isLocationEnabled(false, context));
    }

    /** The sharing service may run: the device supports it and the permissions are granted. */
    public static boolean isAvailable(boolean withLocation, Context context) {
        return isSupported(context) && hasRequiredPermissions(withLocation, context);
    }

    /** Everything peer-to-peer needs is in place: support, permissions, Wi-Fi (and location). */
    public static boolean isReady(boolean withLocation, Context context) {
        return isAvailable(withLocation, context) && isWifiEnabled(context);
    }

    public static boolean isP2pReady(boolean withLocation, Context context) {
        return isReady(withLocation, context);
    }

    public static boolean hasNetworkAccess(boolean withLocation, Context context) {
        return isReady(withLocation, context);
    }

    /**
     * Starts the first missing setup step: the permission dialog, then the Wi-Fi settings, then
     * the location settings. Its result comes back to the activity with one of this class's
     * request codes.
     */
    public static void startConnectivityFlow(int code, Activity activity, boolean withLocation) {
        String[] missing = missingPermissions(activity);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(activity, missing, REQUEST_PERMISSIONS + code);
        } else if (!isWifiEnabled(activity)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_WIFI + code);
        } else if (withLocation && !isLocationEnabled(false, activity)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION + code);
        }
    }

    public static void requestAccess(int code, Activity activity) {
        startConnectivityFlow(code, activity, false);
    }

    public static void setupP2p(int code, Activity activity) {
        startConnectivityFlow(code, activity, false);
    }

    public static void showConnectivityPrompt(int code, Activity activity) {
        startConnectivityFlow(code, activity, false);
    }

    public static void requestPermissions(int code, Activity activity) {
        startConnectivityFlow(code, activity, true);
    }

    /** Asks for the location permission, then for location services. */
    public static void requestLocationAccess(int code, Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS + code);
        } else if (!isLocationEnabled(false, activity)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION + code);
        }
    }

    /**
     * Whether withLocation requirements are met; if not, the next missing step is started and
     * false is returned.
     */
    public static boolean checkRequirements(boolean withLocation, Activity activity) {
        if (isReady(withLocation, activity)) {
            return true;
        }
        startConnectivityFlow(0, activity, withLocation);
        return false;
    }

    /**
     * True for a result of this class's settings screens whose setting is now on. A refused step
     * returns false, so the flow does not open the same screen again.
     */
    public static boolean handleActivityResult(int requestCode, Activity activity) {
        if (requestCode >= REQUEST_WIFI && requestCode < REQUEST_WIFI + 10) {
            return isWifiEnabled(activity);
        }
        if (requestCode >= REQUEST_LOCATION && requestCode < REQUEST_LOCATION + 10) {
            return isLocationEnabled(false, activity);
        }
        return false;
    }

    public static boolean handleResult(int requestCode, Activity activity) {
        return handleActivityResult(requestCode, activity);
    }

    /**
     * True for this class's permission request when every permission was granted. With
     * showHint a refusal is explained in a toast.
     */
    public static boolean handlePermissionResult(int requestCode, int[] grantResults, Activity activity, boolean showHint) {
        if (requestCode < REQUEST_PERMISSIONS || requestCode >= REQUEST_PERMISSIONS + 10) {
            return false;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted && showHint) {
            Toast.makeText(activity, R.string.connectivity_permissions_denied, Toast.LENGTH_LONG).show();
        }
        return granted;
    }

    public static boolean handlePermissionsResult(int requestCode, int[] grantResults, Activity activity, boolean showHint) {
        return handlePermissionResult(requestCode, grantResults, activity, showHint);
    }

    //
    // Labels
    //

    private static String label(Context context, String prefix, String key) {
        if (key == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(prefix + key, "string", context.getPackageName());
        // Keys without a label (e.g. a channel title) are shown as they are.
        return id == 0 ? key : context.getString(id);
    }

    /** The shown label of a category key, e.g. "tv_movies". */
    public static String getCategoryLabel(Context context, String key) {
        return label(context, "category_", key);
    }

    public static String getCategoryName(Context context, String key) {
        return getCategoryLabel(context, key);
    }

    public static String getCategoryText(Context context, String key) {
        return getCategoryLabel(context, key);
    }

    /** The category key whose label is the given text, or null. */
    public static String getCategoryKey(Context context, String label) {
        for (String key : ChannelListAdapter.categories) {
            if (getCategoryLabel(context, key).equals(label)) {
                return key;
            }
        }
        return null;
    }

    /** The shown name of a video list tab, e.g. "new". */
    public static String getTabName(Context context, String key) {
        return label(context, "tab_", key);
    }

    //
    // Durations
    //

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long seconds) {
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatDuration(int seconds) {
        return formatDuration((long) seconds);
    }

    public static String formatSeconds(long seconds) {
        return formatDuration(seconds);
    }

    /** The length of a video file in whole seconds, 0 when unknown. */
    public static int getDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : (int) (Long.parseLong(ms) / 1000L);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    //
    // Content URIs
    //

    /**
     * The file path of a picked file: the path of a file URI, the MediaStore path of a content
     * URI, else a copy in the cache directory. Null when the content cannot be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                    return cursor.getString(data);
                }
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (display >= 0) {
                    name = cursor.getString(display);
                }
            }
        } catch (RuntimeException e) {
            // Not a queryable URI; the copy below still reads it.
        }
        File copy = new File(context.getCacheDir(), name != null ? new File(name).getName() : "import_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            copy.delete();
            return null;
        }
    }

    public static String getPath(Activity activity, Uri uri) {
        return getFilePath(activity, uri);
    }
}
