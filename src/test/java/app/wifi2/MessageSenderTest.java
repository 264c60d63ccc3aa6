package app.wifi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.helpers.AppPrefs;

import de.norlalor.VidemicService;
import de.talbelor.HostingDevice;
import de.talbelor.VidemicApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    @Test
    public void inTheServiceTheAppStartedCodeNineteenRunsThePendingWifiRestart() throws Exception {
        VidemicApplication app = VidemicApplication.instance;
        // A device with Wi-Fi Direct, location on and the permissions granted, where the app starts its service.
        HostingDevice.readyToShare(app);
        // Sharing on: the app starts the service with its extras and binds it.
        AppPrefs.editPrefs().putString("app_sharing_mode", "2").commit();
        shadowOf(Looper.getMainLooper()).idle();
        VidemicService service = app.service;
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
