/*
 * Reacts to network availability by checking which Wi-Fi SSID the device joined. Every non-null
 * SSID triggers a service refresh, activity and listener notifications. On the target SSID, when
 * the shared `WifiState` is not yet CONNECTED and the SSID is not blocked, the callback marks the
 * state CONNECTED and takes the partner address from the DHCP gateway. It then binds the process
 * to that network and schedules a `ClientStarter` two seconds later. On any other SSID while
 * connected, it re-enables the session's added network. Losing a network clears the process
 * binding.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.norlalor.VidemicService;

import app.wifi2.ClientStarter;
import app.wifi2.WifiApManager;
import app.wifi2.WifiState;

import core.AppContext;
import config.ServiceController;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final VidemicService service;
    public final WifiApManager session;
    public final AppContext statusListener;

    public WifiNetworkCallback(VidemicService service, WifiApManager session, AppContext statusListener) {
        this.service = service;
        this.session = session;
        this.statusListener = statusListener;
    }

    @Override
    public void onAvailable(Network network) {
        final VidemicService service = this.service;
        final WifiManager wifiMan = ((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        final ConnectivityManager connectivityManager = (ConnectivityManager) service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiInfo == null || wifiInfo.getSSID() == null) return;

        service.requestRefresh("Connection change registered.");
        String SSID = wifiInfo.getSSID();
        ServiceController callbacks = service.listener;
        service.cloudHelper.onActivity();
        callbacks.onWifiConnected(service);
        // WifiInfo reports a readable SSID wrapped in double quotes, so the target is quoted
        // before comparing.
        if (SSID.equals("\"" + WifiState.targetSsid + "\"")) {
            // Connected to correct network, is it already connected?
            if (WifiState.getState() != WifiState.ConnectionState.CONNECTED && !session.isSsidBlocked(SSID)) {
                // The state is set before the address lookup, so a later callback for the same
                // network skips this branch instead of starting a second client.
                WifiState.setState(WifiState.ConnectionState.CONNECTED);

                // Fetch the ip of the other device.
                DhcpInfo dhcp = wifiMan.getDhcpInfo();
                InetAddress partnerIp = null;
                try {
                    // DhcpInfo stores the address with the first octet in the low byte, while
                    // toByteArray is big-endian, so the four bytes are reversed. For example,
                    // [4,3,2,1] becomes 1.2.3.4. When the top byte is 0, the array is shorter than
                    // four and indexing throws, which is caught.
                    byte[] quads = BigInteger.valueOf(dhcp.gateway).toByteArray();
                    byte temp = quads[0];
                    quads[0] = quads[3];
                    quads[3] = temp;
                    temp = quads[1];
                    quads[1] = quads[2];
                    quads[2] = temp;
                    partnerIp = InetAddress.getByAddress(quads);
                } catch (UnknownHostException | ArrayIndexOutOfBoundsException ignore) {
                }

                if (partnerIp == null) {
                    try {
                        // A literal address is parsed without any DNS lookup. It is used only when
                        // the gateway could not be converted.
                        partnerIp = InetAddress.getByName("192.168.49.1");
                    } catch (UnknownHostException ignore) {
                    }
                }

                if (partnerIp != null) {
                    // Binding routes the process's new sockets over this Wi-Fi network.
                    connectivityManager.bindProcessToNetwork(network);
                    ClientStarter starter = new ClientStarter(session, partnerIp);
                    session.service.postDelayedTask(starter, 2000L);
                }
            }
        } else {
            if (WifiState.isConnected()) {
                // Connected to wrong network.
                WifiManager wifiManager = session.getWifiManager();
                // The `true` argument disables every other configured network, steering the device
                // back to the session's network.
                wifiManager.enableNetwork(session.addedNetworkId, true);
            }
        }
    }

    @Override
    public void onLost(Network network) {
        final VidemicService service = this.service;
        final ConnectivityManager connectivityManager = (ConnectivityManager) service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null removes the binding, so sockets return to the default network.
        connectivityManager.bindProcessToNetwork(null);
    }
}
