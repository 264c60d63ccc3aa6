package de.talbelor;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's Wi-Fi shadow lacks the hidden getWifiApState, which the sharing service reads by
 * reflection before it opens its Wi-Fi Direct group; unshadowed it answers 0 (disabling), so no
 * device would ever host. This answers it as a device whose tethering hotspot is off (11,
 * WIFI_AP_STATE_DISABLED). Registered for every test in robolectric.properties.
 */
@Implements(WifiManager.class)
public class WifiApStateShadow extends ShadowWifiManager {

    @Implementation
    protected int getWifiApState() {
        return 11;
    }
}
