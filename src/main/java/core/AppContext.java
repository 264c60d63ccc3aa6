package core;

import app.rest.P2pSyncManager;
import app.rest.RestService;
import app.session.ServiceHolder;

import de.norlalor.VidemicService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * What the sharing service asks of the app. The abstract methods are what an implementation
 * provides; the default methods are the names the service's classes call, each answered by one of
 * them.
 */
public interface AppContext {

    void onStart();

    void onResume();

    void onReset();

    void onCreate();

    void onRefresh();

    void onPause();

    void onStop();

    void onDestroy();

    boolean isNearbyAllowed(VidemicService service);

    boolean isLiveClippingMode();

    String getExternalStoragePath(VidemicService service);

    boolean containsDevice(VidemicService service, String remoteId);

    ArrayList getNearbyNames(VidemicService service);

    ArrayList<String> getRecentEventNames();

    boolean hasActiveSession(VidemicService service);

    String getLocalDeviceId();

    String getLocalDeviceName();

    boolean matchesRecentDevices(LinkedList<String> remoteFingerprints);

    ArrayList getAllEvents();

    RestService getNearbyManager(VidemicService service);

    Date getLastSeenTime(VidemicService service);

    int getAdvertiserTxPower();

    List<String> getTopDevices(int nVideos);

    ServiceHolder createSession(VidemicService service);

    P2pSyncManager getConnectionMode();

    default P2pSyncManager getSyncManager() {
        return getConnectionMode();
    }

    default P2pSyncManager serverState() {
        return getConnectionMode();
    }

    default RestService getRestService(VidemicService service) {
        return getNearbyManager(service);
    }

    default String cacheDir(VidemicService service) {
        return getExternalStoragePath(service);
    }

    default boolean canStartScan(VidemicService service) {
        return isNearbyAllowed(service);
    }

    default boolean canStartClient(VidemicService service) {
        return isNearbyAllowed(service);
    }

    default boolean isDownloadBusy(VidemicService service) {
        return hasActiveSession(service);
    }

    default boolean isExcluded(VidemicService service, String remoteId) {
        return containsDevice(service, remoteId);
    }

    default List<String> getAdvertisedRecords(VidemicService service) {
        return getNearbyNames(service);
    }

    default boolean matchesTags(List<String> tags) {
        return matchesRecentDevices(new LinkedList<>(tags));
    }

    default List<String> recentIds(int count) {
        return getTopDevices(count);
    }

    default List<String> activeSessions(int count) {
        return getTopDevices(count);
    }

    default List<String> getPendingPeers(int count) {
        return getTopDevices(count);
    }

    default Date getLastSyncTime(VidemicService service) {
        return getLastSeenTime(service);
    }

    default Date timestamp(VidemicService service) {
        return getLastSeenTime(service);
    }

    default String getUserId() {
        return getLocalDeviceId();
    }

    default String deviceUid() {
        return getLocalDeviceId();
    }

    default String getAdvertisedId() {
        return getLocalDeviceName();
    }

    default String getSpotPrefix() {
        return getLocalDeviceName();
    }

    default int getTxPower() {
        return getAdvertiserTxPower();
    }

    default List<String> getCatalogueIds() {
        return getRecentEventNames();
    }

    default List<String> getSupplyIds() {
        return getAllEvents();
    }

    default List<String> scheduleIds() {
        return getAllEvents();
    }

    default boolean isSharing() {
        return isLiveClippingMode();
    }

    default boolean shouldAdvertiseBle() {
        return isLiveClippingMode();
    }

    default boolean isWifiRequired() {
        return isLiveClippingMode();
    }

    default void prepareScan() {
        onStart();
    }

    default void cleanupScan() {
        onStop();
    }

    default void refreshPeers() {
        onRefresh();
    }

    default void refreshNetworks() {
        onRefresh();
    }

    default void refreshAdvertisedId() {
        onRefresh();
    }

    default void resetScan() {
        onReset();
    }

    default void checkWifiStatus() {
        onResume();
    }

    default void onUnknownService() {
        onResume();
    }

    default void handleNoPeers() {
        onPause();
    }

    default ServiceHolder trackingHolder(VidemicService service) {
        return createSession(service);
    }

    default ServiceHolder getMessenger(VidemicService service) {
        return createSession(service);
    }

    default ServiceHolder scanController(VidemicService service) {
        return createSession(service);
    }

    default ServiceHolder getUserModel(VidemicService service) {
        return createSession(service);
    }
}
