package sharing;

import android.content.Context;
import android.content.Intent;

import app.db.User;
import app.db.VidemicDatabase;
import app.tracking.ScheduleStateUpdater;
import app.tracking.TrackingController;

import config.ServiceController;

import de.norlalor.VidemicService;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;
import de.talbelor.activities.NearbyActivity;

import java.io.Serializable;

/**
 * The app's side of the sharing service: turns the service's state changes into the nearby status
 * and the local broadcasts the screens listen to.
 */
public final class SharingListener implements ServiceController, Serializable {

    @Override
    public void onWifiEnabled() {
        MainActivity.sendLocalBroadcast(VidemicApplication.instance, "invalidate_menu");
    }

    @Override
    public void onWifiDisabled() {
        MainActivity.sendLocalBroadcast(VidemicApplication.instance, "invalidate_menu");
    }

    @Override
    public void onWifiConnected(VidemicService service) {
        MainActivity.sendLocalBroadcast(service, "update_nearby");
    }

    @Override
    public void refresh() {
        MainActivity.sendLocalBroadcast(VidemicApplication.instance, "update_nearby");
    }

    @Override
    public void onIdle(VidemicService service) {
        NearbyActivity.handleP2pStatus(service, new Intent("show_p2p_status_done"));
    }

    @Override
    public void onReset(VidemicService service) {
        NearbyActivity.handleP2pStatus(service, new Intent("show_p2p_status_done"));
    }

    @Override
    public void onPeerSelected(VidemicService service, String peer) {
        // The peer's hotspot record names it by user id; its name is known once it was indexed.
        String name = peer;
        for (User known : new VidemicDatabase(service).getPeers(false)) {
            if (known.id != null && known.id.equals(peer)) {
                name = known.name;
            }
        }
        NearbyActivity.handleP2pStatus(service, new Intent("show_p2p_status_connecting").putExtra("extra_peer", name));
    }

    @Override
    public void onStartMode(VidemicService service, int mode) {
        MainActivity.sendLocalBroadcast(service, "update_nearby");
    }

    @Override
    public void onStateChanged(VidemicService service, int mode) {
        NearbyActivity.handleP2pStatus(service, new Intent("show_p2p_status_done"));
    }

    /**
     * Tells the backend that the advertiser with this id is sharing (schedule state 2, as when a
     * hotspot starts).
     */
    public void reportAdvertiser(String advertiserId) {
        Context context = VidemicApplication.instance;
        TrackingController tracking = new TrackingController(context);
        tracking.handler.post(new ScheduleStateUpdater(advertiserId, tracking, 2));
    }
}
