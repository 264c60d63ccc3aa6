package de.talbelor;

import backend.Backend;
import java.nio.file.Path;
import org.junit.rules.ExternalResource;

/** Runs the backend stand-in (stubs/backend) on 127.0.0.1:443 around a test; store is its data.
 * The database the test filled goes with it. */
public class BackendStandIn extends ExternalResource {
    public Backend store;

    @Override
    protected void before() throws Throwable {
        Path dir = Path.of("stubs/backend");
        store = new Backend(dir).start(dir);
    }

    @Override
    protected void after() {
        store.stop();
        if (app.db.DatabaseHelper.instance != null) app.db.DatabaseHelper.instance.close();
        app.db.DatabaseHelper.instance = null; // the app's database lives as long as its process: one test
    }
}
