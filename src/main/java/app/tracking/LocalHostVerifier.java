package app.tracking;

import kotlin.text.StringsKt;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts hosts in 192.168.49.* without a name check and leaves all other hosts to the default verifier.
 */
public final class LocalHostVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return StringsKt.startsWith(hostname, "192.168.49.", false) ||
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
