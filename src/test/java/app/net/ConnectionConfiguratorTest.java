package app.net;

import static org.junit.Assert.assertSame;

import de.talbelor.VidemicApplication;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The peer server's sharing rules are tested between two instances in PeerExchangeTest. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionConfiguratorTest {

    @Test
    public void backendConnectionsKeepTheSystemTrust() throws Exception {
        HttpsURLConnection backend = (HttpsURLConnection) new URL("https://api.backend.example/video/x").openConnection();
        ConnectionConfigurator.configure(backend, VidemicApplication.instance);
        assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), backend.getSSLSocketFactory());
    }
}
