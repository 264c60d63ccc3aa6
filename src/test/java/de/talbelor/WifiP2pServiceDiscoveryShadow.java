package de.talbelor;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's Wi-Fi P2P device shadow answers group and connection calls but not the DNS-SD
 * service calls, and its Channel lacks the listener map those calls use, so they throw. This adds
 * them as a device answers them when it accepts a request: the listener's onSuccess, posted on the
 * main looper. Registered for every test in robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pServiceDiscoveryShadow extends ShadowWifiP2pManager {

    private static void accept(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        accept(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        accept(listener);
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        accept(listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        accept(listener);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        accept(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        accept(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel, WifiP2pManager.DnsSdServiceResponseListener services,
            WifiP2pManager.DnsSdTxtRecordListener records) {
        // No other device answers a service discovery in a single-device run.
    }
}
