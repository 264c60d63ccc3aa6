package de.talbelor;

import backend.Backend;
import java.nio.file.Path;
import org.junit.rules.ExternalResource;

/** Runs the backend stand-in (stubs/backend) on 127.0.0.1:443 around a test; store is its data.
 * The database the test filled goes with it, and no screen of another test hears its broadcasts. */
public class BackendStandIn extends ExternalResource {
    public Backend store;

    @Override
    protected void before() throws Throwable {
        dropReceivers();
        Path dir = Path.of("stubs/backend");
        for (int wait = 0; store == null; wait++) {
            try {
                store = new Backend(dir).start(dir);
            } catch (java.net.BindException e) { // another run on this machine holds the port: wait for it
                if (wait == 1200) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Override
    protected void after() {
        // What the app posted to its worker thread ends before its database goes (the thread outlives each test).
        org.robolectric.Shadows.shadowOf(app.tracking.TrackingController.workerThread.getLooper()).idle();
        store.stop();
        if (app.db.DatabaseHelper.instance != null) app.db.DatabaseHelper.instance.close();
        app.db.DatabaseHelper.instance = null; // the app's database lives as long as its process: one test
        dropReceivers();
    }

    /** Screens of other tests stay registered with the process-wide local broadcasts; they go. */
    private static void dropReceivers() {
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }
}
