package de.talbelor;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.security.SecureRandom;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's Wi-Fi P2P device shadow answers group and connection calls but not the DNS-SD
 * service calls, and its Channel lacks the listener map those calls use, so they throw. This adds
 * them as a device answers them when it accepts a request: the listener's onSuccess, posted on the
 * main looper. Its group calls answer as Robolectric's do, and then, as a device does once the
 * group is up or gone, this sends the sticky WIFI_P2P_CONNECTION_CHANGED_ACTION broadcast: the
 * group formed with this device as its owner, a "DIRECT-xy-<model>" network and an 8-character
 * passphrase (or no group after removeGroup). Registered for every test in robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pServiceDiscoveryShadow extends ShadowWifiP2pManager {

    private static void accept(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        super.createGroup(channel, thenChanged(channel, listener, true));
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        super.removeGroup(channel, thenChanged(channel, listener, false));
    }

    /** The listener, and on success the broadcast that the group is formed (or gone). */
    private WifiP2pManager.ActionListener thenChanged(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener, boolean formed) {
        return new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
                WifiP2pInfo info = new WifiP2pInfo();
                WifiP2pGroup group = null;
                if (formed) {
                    String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
                    SecureRandom random = new SecureRandom();
                    StringBuilder drawn = new StringBuilder();
                    for (int i = 0; i < 10; i++) {
                        drawn.append(letters.charAt(random.nextInt(letters.length())));
                    }
                    group = new WifiP2pGroup();
                    group.setNetworkName("DIRECT-" + drawn.substring(0, 2) + "-" + Build.MODEL);
                    group.setPassphrase(drawn.substring(2));
                    group.setIsGroupOwner(true);
                    info.groupFormed = true;
                    info.isGroupOwner = true;
                    try {
                        info.groupOwnerAddress = InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 49, 1});
                    } catch (java.net.UnknownHostException e) {
                        throw new IllegalStateException(e);
                    }
                }
                setGroupInfo(channel, group);
                RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
            }

            @Override
            public void onFailure(int reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        };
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
