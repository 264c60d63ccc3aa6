package app.wifi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;

import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    @Test
    public void appStartsTheServiceInTheForegroundAndCodeNineteenRunsThePendingWifiRestart() throws Exception {
        VidemicApplication app = VidemicApplication.instance;
        // A device with Wi-Fi Direct, location on and the permissions granted, where the app starts its service.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf(app).grantPermissions(ConnectivityUtils.getRequiredPermissions());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<VidemicService> created = Robolectric.buildService(VidemicService.class).create();
        VidemicService service = created.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VidemicService.class), service.onBind(null));
        // Sharing on: the app's start (onCreate, the main screen) starts the service with its extras.
        AppPrefs.editPrefs().putString("app_sharing_mode", "2").commit();
        app.ensureService();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // As on a device, the start command runs before the binding reaches the app.
        service.onStartCommand(intent, 0, 1);
        assertEquals(38234, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.videmic_foreground_notification_title),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        WifiApManager controller = service.controller;

        controller.setApRestartPending(true);
        service.sendMessage(19);
        CountDownLatch handled = new CountDownLatch(1);
        service.messageSender.post(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));

        assertFalse(controller.getApRestartPending());
        // restartWifi tells the listener of the reset, which ends the nearby status.
        assertEquals("", AppPrefs.getPrefs(app).getString("filter_p2p_user", null));
    }
}
