package app.session;

import app.tracking.FcmMessageSender;
import app.tracking.TrackingController;

import de.norlalor.VidemicService;

import org.json.JSONObject;

import java.util.List;

/**
 * One session of the sharing service with the app's backend: holds the tracking controller the
 * service reports through.
 */
public final class ServiceHolder {
    public final VidemicService owner;
    public final TrackingController service;

    public ServiceHolder(VidemicService owner) {
        this.owner = owner;
        this.service = new TrackingController(owner);
    }

    /**
     * Relays the message to each user through the backend's cloud push, one request per user on
     * the tracking thread.
     */
    public void send(List<String> userIds, JSONObject message) {
        for (String userId : userIds) {
            service.handler.post(new FcmMessageSender(userId, service, message));
        }
    }

    /**
     * Stops the peer server of this device, ending the transfers it serves.
     */
    public void stopAll() {
        owner.settings.getRestService(owner).stop();
    }

    /**
     * Sends the local state to the backend.
     */
    public void save() {
        service.syncAll(false);
    }
}
