package app.net

import android.content.Context
import app.tracking.LocalHostVerifier
import de.talbelor.R
import java.net.URLConnection
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * The joining side's trust setup for a peer's HTTPS server: trusts the key the peer server ships
 * (R.raw.keystore, as RestService loads it) and peer addresses through LocalHostVerifier. Only
 * connections to a peer's port 8080 get it; backend connections keep the system trust.
 */
class ConnectionConfigurator {
    companion object {
        @Volatile
        private var socketFactory: SSLSocketFactory? = null

        @JvmStatic
        fun configure(connection: URLConnection, context: Context) {
            if (connection is HttpsURLConnection && connection.url.port == 8080) {
                connection.sslSocketFactory = getSocketFactory(context)
                connection.hostnameVerifier = LocalHostVerifier()
            }
        }

        @JvmStatic
        @Synchronized
        fun getSocketFactory(context: Context): SSLSocketFactory {
            socketFactory?.let { return it }
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            context.resources.openRawResource(R.raw.keystore).use {
                keyStore.load(it, "videmic".toCharArray())
            }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trust.init(keyStore)
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trust.trustManagers, null)
            return sslContext.socketFactory.also { socketFactory = it }
        }
    }
}
