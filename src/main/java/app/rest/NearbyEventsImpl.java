package app.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import app.db.User;
import app.db.VidemicDatabase;
import app.helpers.AppPrefs;
import core.AppContext;
import app.session.ServiceHolder;
import app.videos.Video;

import de.norlalor.VidemicService;
import de.talbelor.VidemicApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The lifecycle callbacks do nothing. nearbyManager is transient, so after deserialization it is
 * rebuilt by the next getNearbyManager call.
 */
public final class NearbyEventsImpl implements AppContext, Serializable {

	/**
	 * Minimum time after setup completion before nearby sharing is allowed.
	 */
	public static final long REFRESH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(90);

	public transient RestService nearbyManager = null;

	@Override
	public final void onStart() {
		// No-op
	}

	@Override
	public final void onResume() {
		// No-op
	}

	@Override
	public final void onReset() {
		// No-op
	}

	@Override
	public final void onCreate() {
		// No-op
	}

	@Override
	public final void onRefresh() {
		// No-op
	}

	@Override
	public final void onPause() {
		// No-op
	}

	@Override
	public final void onStop() {
		// No-op
	}

	@Override
	public final void onDestroy() {
		// No-op
	}

	/**
	 * The checks run in order. Ad mode bypasses every later check, including the opt-in
	 * preference.
	 */
	@Override
	public final boolean isNearbyAllowed(final VidemicService service) {
		if(AppPrefs.isAdMode()) {
			return true;
		}
		final SharedPreferences prefs = AppPrefs.getPrefs(VidemicApplication.instance);
		if(!prefs.getBoolean("videmic_nearby_enabled", false)) {
			return false;
		}
		final PowerManager pm = (PowerManager) VidemicApplication.instance.getSystemService(Context.POWER_SERVICE);
		// On API level 29, devices whose manufacturer does not contain "google" are refused unless
		// app_force_offline_download is set.
		if(!AppPrefs.isAdMode() && Build.VERSION.SDK_INT == 29 && !Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("google") && !AppPrefs.getPrefs(
				VidemicApplication.instance).getBoolean("app_force_offline_download", false)) {
			return false;
		}

		final long now = com.appsflyer.a_2.a();
		final long setupTime = AppPrefs.getPrefs(VidemicApplication.instance).getLong("videmic_setup_complete_time", 0);
		// With no stored setup time, the default 0 is used, so only now itself must reach
		// REFRESH_INTERVAL_MS.
		if(now - new Date(setupTime).getTime() < REFRESH_INTERVAL_MS) {
			return false;
		}

		final ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Refused only when all four hold: the app is in the background, the screen is
		// interactive, and the active network is Wi-Fi and connected.
		if(!VidemicApplication.instance.isInForeground() && pm.isInteractive() && activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return false;
		}

		return true;
	}

	@Override
	public final boolean isLiveClippingMode() {
		// Outside ad mode, or with ad mode delayed, the stored preference decides, defaulting to
		// false.
		if(!AppPrefs.isAdMode() || AppPrefs.isAdModeDelayed()) {
			return AppPrefs.getPrefs(VidemicApplication.instance).getBoolean("app_liveclippingmode", false);
		}

		return true;
	}

	@Override
	public final String getExternalStoragePath(final VidemicService service) {
		return service.getExternalFilesDir(null).getAbsolutePath();
	}

	@Override
	public final boolean containsDevice(final VidemicService service, final String remoteId) {
		// Any match on user id in the peer list of any requested fingerprint returns true.
		final VidemicDatabase db = new VidemicDatabase(service);
		final List<String> fingerprints = db.getP2pRequestFingerprints();
		for(final String fingerprint : fingerprints) {
			final ArrayList<User> peers = db.getPeersForVideo(fingerprint);
			for(final User user : peers) {
				if(remoteId.equals(user.id)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final ArrayList getNearbyNames(final VidemicService service) {
		final VidemicDatabase db = new VidemicDatabase(service);
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<Video> videos = new ArrayList<>();
		videos.addAll(db.readVideos(db.queryOfflineVideos(), true));
		for(final Video video : videos) {
			if("all".equals(video.getSharedWith()) && !video.creationTime.after(new Date())) {
				if(AppPrefs.isAdMode()) {
					if(AppPrefs.getAdvertiserTags().contains(video.tags)) {
						names.add(video.toJson().toString());
					}
				} else {
					names.add(video.toJson().toString());
				}
			}
		}
		return names;
	}

	@Override
	public final ArrayList<String> getRecentEventNames() {
		final VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
		final ArrayList<String> events = new ArrayList<>();
		final ArrayList<User> peers = db.getPeers(true);
		Collections.sort(peers, new NewestFirstComparator());
		// Takes at most seven peers, the newest by friendSince.
		for(int i = 0; i < Math.min(peers.size(), 7); i++) {
			events.add(peers.get(i).id);
		}
		return events;
	}

	@Override
	public final boolean hasActiveSession(final VidemicService service) {
		final VidemicDatabase db = new VidemicDatabase(service);
		return ConnectivityHelper.checkDownloadState(db, true) == 2;
	}

	@Override
	public final String getLocalDeviceId() {
		String result;
		// Ad mode that is not delayed uses the advertiser user id; otherwise the tag name is used.
		// getLocalDeviceName returns the same value.
		if(AppPrefs.isAdMode() && !AppPrefs.isAdModeDelayed()) {
			result = AppPrefs.getAdvertiserUserId();
		} else {
			result = AppPrefs.getTagName();
		}
		return result;
	}

	@Override
	public final String getLocalDeviceName() {
		return getLocalDeviceId();
	}

	@Override
	public final boolean matchesRecentDevices(final LinkedList<String> remoteFingerprints) {
		final HashSet<String> set = new HashSet<>(remoteFingerprints);
		final VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
		final List<Video> offlineVideos = db.readVideos(db.queryOfflineVideos(), false);
		for(final Video video : offlineVideos) {
			// Compares by the first seven characters of each local fingerprint, so remote entries
			// must be seven-character prefixes to match.
			if(set.contains(video.fingerprint.value.substring(0, 7))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final ArrayList getAllEvents() {
		final VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
		return db.getPreferredP2pUsers();
	}

	@Override
	public final RestService getNearbyManager(final VidemicService service) {
		// Created once and reused. The service passed on later calls is ignored.
		if(nearbyManager == null) {
			nearbyManager = new RestService(service);
		}
		return nearbyManager;
	}

	@Override
	public final Date getLastSeenTime(final VidemicService service) {
		final VidemicDatabase db = new VidemicDatabase(service);
		// Returns the latest creation time among offline videos. With none, it returns the epoch.
		Date lastSeenTime = new Date(0);
		final List<Video> offlineVideos = db.readVideos(db.queryOfflineVideos(), false);
		for(final Video video : offlineVideos) {
			if(video.creationTime.after(lastSeenTime)) {
				lastSeenTime = video.creationTime;
			}
		}
		return lastSeenTime;
	}

	@Override
	public final int getAdvertiserTxPower() {
		// Stored as a string with a default of 3. A non-numeric value makes parseInt throw
		// NumberFormatException.
		final String txPower = AppPrefs.getPrefs(VidemicApplication.instance).getString("videmic_advertiser_tx_power", Integer.toString(3));
		return Integer.parseInt(txPower);
	}

	@Override
	public final List<String> getTopDevices(final int nVideos) {
		final VidemicDatabase db = new VidemicDatabase(VidemicApplication.instance);
		final LinkedList<String> fingerPrints = db.getP2pRequestFingerprints();
		// subList returns a view backed by the fetched list, capped at nVideos entries. A negative
		// nVideos throws.
		return fingerPrints.subList(0, Math.min(fingerPrints.size(), nVideos));
	}

	@Override
	public final ServiceHolder createSession(final VidemicService service) {
		return new ServiceHolder(service);
	}

	@Override
	public final P2pSyncManager getConnectionMode() {
		return P2pSyncManager.INSTANCE;
	}
}
