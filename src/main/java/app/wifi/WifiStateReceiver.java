/*
 * Turns Wi-Fi state and airplane-mode broadcasts into calls on the service's listener, reporting
 * Wi-Fi as enabled or disabled. Turning airplane mode on counts as Wi-Fi disabled. It also sends
 * message 7 to the service first, but only while the shared connection state is AP.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import de.norlalor.VidemicService;

import app.wifi2.WifiState;

import core.AppContext;

public final class WifiStateReceiver extends BroadcastReceiver {

    public final VidemicService service;
    public final AppContext statusListener;

    public WifiStateReceiver(VidemicService service, AppContext statusListener) {
        this.service = service;
        this.statusListener = statusListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a String throws NullPointerException if the intent carries no action. Other
        // actions fall through untouched.
        switch (intent.getAction()) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                // Transitional states (enabling, disabling) and the UNKNOWN default match neither
                // branch and are ignored.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    service.listener.onWifiDisabled();
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    service.listener.onWifiEnabled();
                }
                break;
            }
            case Intent.ACTION_AIRPLANE_MODE_CHANGED: {
                // This extra is true when airplane mode was just turned on.
                if (intent.getBooleanExtra("state", false)) {
                    if (WifiState.getState() == WifiState.ConnectionState.AP) {
                        service.sendMessage(7);
                    }
                    service.listener.onWifiDisabled();
                } else {
                    service.listener.onWifiEnabled();
                }
                break;
            }
        }
    }
}
