package rest;

import app.rest.NearbyEventsImpl;
import app.rest.P2pSyncManager;
import app.rest.RestService;
import app.session.ServiceHolder;

import core.AppContext;

import de.norlalor.VidemicService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The settings the app hands to the sharing service: the app's AppContext, NearbyEventsImpl.
 */
public final class ServiceSettings implements AppContext, Serializable {
    public final NearbyEventsImpl impl = new NearbyEventsImpl();

    @Override
    public void onStart() {
        impl.onStart();
    }

    @Override
    public void onResume() {
        impl.onResume();
    }

    @Override
    public void onReset() {
        impl.onReset();
    }

    @Override
    public void onCreate() {
        impl.onCreate();
    }

    @Override
    public void onRefresh() {
        impl.onRefresh();
    }

    @Override
    public void onPause() {
        impl.onPause();
    }

    @Override
    public void onStop() {
        impl.onStop();
    }

    @Override
    public void onDestroy() {
        impl.onDestroy();
    }

    @Override
    public boolean isNearbyAllowed(VidemicService service) {
        return impl.isNearbyAllowed(service);
    }

    @Override
    public boolean isLiveClippingMode() {
        return impl.isLiveClippingMode();
    }

    @Override
    public String getExternalStoragePath(VidemicService service) {
        return impl.getExternalStoragePath(service);
    }

    @Override
    public boolean containsDevice(VidemicService service, String remoteId) {
        return impl.containsDevice(service, remoteId);
    }

    @Override
    public ArrayList getNearbyNames(VidemicService service) {
        return impl.getNearbyNames(service);
    }

    @Override
    public ArrayList<String> getRecentEventNames() {
        return impl.getRecentEventNames();
    }

    @Override
    public boolean hasActiveSession(VidemicService service) {
        return impl.hasActiveSession(service);
    }

    @Override
    public String getLocalDeviceId() {
        return impl.getLocalDeviceId();
    }

    @Override
    public String getLocalDeviceName() {
        return impl.getLocalDeviceName();
    }

    @Override
    public boolean matchesRecentDevices(LinkedList<String> remoteFingerprints) {
        return impl.matchesRecentDevices(remoteFingerprints);
    }

    @Override
    public ArrayList getAllEvents() {
        return impl.getAllEvents();
    }

    @Override
    public RestService getNearbyManager(VidemicService service) {
        return impl.getNearbyManager(service);
    }

    @Override
    public Date getLastSeenTime(VidemicService service) {
        return impl.getLastSeenTime(service);
    }

    @Override
    public int getAdvertiserTxPower() {
        return impl.getAdvertiserTxPower();
    }

    @Override
    public List<String> getTopDevices(int nVideos) {
        return impl.getTopDevices(nVideos);
    }

    @Override
    public ServiceHolder createSession(VidemicService service) {
        return impl.createSession(service);
    }

    @Override
    public P2pSyncManager getConnectionMode() {
        return impl.getConnectionMode();
    }
}
