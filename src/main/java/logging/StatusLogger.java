package logging;

import android.util.Log;

/**
 * Debug log of the Wi-Fi status codes (1 not connected, 2 on a peer network, 3 on another network).
 */
public final class StatusLogger {

    private StatusLogger() {
    }

    public static void log(int wifiStatus) {
        Log.d("StatusLogger", "wifi status " + wifiStatus);
    }
}
