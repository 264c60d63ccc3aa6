package app.wifi2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import bluetooth.BluetoothHelper;

import core.AppContext;

import de.norlalor.VidemicService;

/**
 * Runs the sharing service's messages on one shared thread. VidemicService posts message code c as
 * what c-1; each code starts one step of WifiApManager (or BluetoothHelper).
 */
public class MessageSender extends Handler {
    /** The shared sender thread; VidemicService builds a new sender when it has died. */
    public static Thread thread;

    public final VidemicService service;
    public final WifiApManager controller;
    public final AppContext settings;
    public final BluetoothHelper bluetoothHelper;

    public MessageSender(VidemicService service, WifiApManager controller, AppContext settings, BluetoothHelper bluetoothHelper) {
        super(senderLooper());
        this.service = service;
        this.controller = controller;
        this.settings = settings;
        this.bluetoothHelper = bluetoothHelper;
    }

    private static synchronized Looper senderLooper() {
        if (thread == null || !thread.isAlive()) {
            HandlerThread handlerThread = new HandlerThread("MessageSender");
            handlerThread.start();
            thread = handlerThread;
        }
        return ((HandlerThread) thread).getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what + 1) {
            case 1:
                // Wi-Fi was off or changed: switch it on and search again.
                controller.restartWifi();
                break;
            case 2:
            case 4:
                controller.scheduleSearch(false);
                break;
            case 5:
                controller.scheduleSearch(true);
                break;
            case 6:
                // The sharing device's own hotspot.
                if (controller.startPeerSearch(3)) {
                    controller.scheduler.start2((int) WifiApManager.SEARCH_DELAY, 3);
                }
                break;
            case 7:
                controller.stopPeerSearch();
                break;
            case 8:
                controller.connectToCandidate();
                break;
            case 9:
                controller.disconnectFromAp();
                break;
            case 10:
                controller.checkConnectionState();
                break;
            case 11:
                controller.checkGlobalSchedule();
                break;
            case 12:
                controller.stopWifiScan();
                break;
            case 13:
                // The hotspot did not come up within 30 s: take it down again.
                if (controller.p2pManager.apState != AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED) {
                    controller.stopPeerSearch();
                }
                break;
            case 14:
                controller.stopAdvertising();
                break;
            case 15: {
                // createGroup failed: ask again while still in AP state; RestoreStateListener then
                // takes over the mode that StateCodeListener kept in retryLimit.
                AccessPointManager p2p = controller.p2pManager;
                if (!p2p.channelDown && WifiState.isAccessPoint()) {
                    p2p.p2pManager.createGroup(p2p.channel, new RestoreStateListener(p2p));
                }
                break;
            }
            case 16:
                controller.startWifiScan();
                break;
            case 17:
                bluetoothHelper.startScan();
                break;
            case 18:
                controller.updateServiceInfo();
                break;
            case 19:
                if (controller.getApRestartPending()) {
                    controller.setApRestartPending(false);
                    controller.restartWifi();
                }
                break;
            case 20:
                bluetoothHelper.stop(service);
                controller.stopWifiScan();
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
