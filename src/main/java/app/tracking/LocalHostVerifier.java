package app.tracking;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts hosts in 192.168.49.* without a name check and leaves all other hosts to the default verifier.
 */
public final class LocalHostVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return hostname.matches("192\\.168\\.49\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)") ||
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
