package app.wifi2;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.helpers.AppPrefs;

import de.norlalor.VidemicService;
import de.talbelor.HostingDevice;
import de.talbelor.VidemicApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListenTaskTest {

    @Test
    public void aServerStoppedBeforeItsListenerOpensLeavesNoRestServiceRunning() {
        VidemicApplication app = VidemicApplication.instance;
        HostingDevice.readyToShare(app);
        AppPrefs.editPrefs().putString("app_sharing_mode", "2").commit();
        shadowOf(Looper.getMainLooper()).idle();
        VidemicService service = app.service;

        // The task that start2 started runs only after sharing went off again (the server is inactive).
        new ServerListenTask(service.controller.scheduler, 3).run();

        assertFalse(service.settings.getRestService(service).isAlive());
    }
}
