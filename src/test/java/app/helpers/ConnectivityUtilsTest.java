package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityUtilsTest {

    @Test
    public void durationsShowMinutesThenHours() {
        assertEquals("0:59", ConnectivityUtils.formatDuration(59_999L / 1000L));
        assertEquals("1:01", ConnectivityUtils.formatDuration(61));
        assertEquals("59:59", ConnectivityUtils.formatSeconds(3599L));
        assertEquals("1:00:00", ConnectivityUtils.formatDuration(3600L));
        assertEquals("10:02:05", ConnectivityUtils.formatDuration(36125L));
    }

    @Test
    public void labelsFallBackToTheKey() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("TV & movies", ConnectivityUtils.getCategoryLabel(context, "tv_movies"));
        assertEquals("tv_movies", ConnectivityUtils.getCategoryKey(context, "TV & movies"));
        assertEquals("New", ConnectivityUtils.getTabName(context, "new"));
        assertEquals("my_channel", ConnectivityUtils.getCategoryName(context, "my_channel"));
        assertEquals("", ConnectivityUtils.getCategoryText(context, null));
        assertNull(ConnectivityUtils.getCategoryKey(context, "my_channel"));
    }

    @Test
    public void resultsCountOnlyForTheirOwnRequestCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        assertTrue(ConnectivityUtils.handlePermissionResult(ConnectivityUtils.REQUEST_PERMISSIONS + 2, granted, activity, true));
        assertFalse(ConnectivityUtils.handlePermissionResult(ConnectivityUtils.REQUEST_WIFI, granted, activity, true));
        assertFalse(ConnectivityUtils.handlePermissionResult(ConnectivityUtils.REQUEST_PERMISSIONS, new int[0], activity, false));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(ConnectivityUtils.handlePermissionResult(ConnectivityUtils.REQUEST_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, activity, true));
        assertEquals(activity.getString(de.talbelor.R.string.connectivity_permissions_denied), ShadowToast.getTextOfLatestToast());

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertFalse(ConnectivityUtils.handleActivityResult(ConnectivityUtils.REQUEST_WIFI + 1, activity));
        assertTrue(ConnectivityUtils.handleActivityResult(ConnectivityUtils.REQUEST_LOCATION + 1, activity));
        wifi.setWifiEnabled(true);
        assertTrue(ConnectivityUtils.handleResult(ConnectivityUtils.REQUEST_WIFI + 9, activity));
        assertFalse(ConnectivityUtils.handleActivityResult(ConnectivityUtils.REQUEST_PERMISSIONS, activity));
        assertFalse(ConnectivityUtils.handleActivityResult(39238, activity));
    }
}
