/*
 * A long-running Android service that restores its configuration and callback objects, builds the
 * Wi-Fi, Bluetooth, message and cloud-search helpers, and registers system receivers plus a Wi-Fi
 * network callback. onStartCommand does this setup once; later starts return early while settings
 * is non-null. Deferred work goes through the MessageSender handler via sendMessage,
 * scheduleMessage and postDelayedTask, which rebuild the sender when its thread has died. Cloud
 * replies are turned into peer entries on the WifiApManager. onDestroy unregisters and clears
 * these helpers one by one, saves the user model, and drops foreground status and the locks.
 */
package de.norlalor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import de.talbelor.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.NotificationHelper;

import bluetooth.BluetoothHelper;

import binder.ServiceBinder;

import core.AppContext;
import config.ServiceController;

import app.wifi.WifiNetworkCallback;
import app.wifi.WifiStateReceiver;

import app.wifi2.AccessPointManager;
import app.wifi2.AdaptiveSearch;
import app.wifi2.LocalServer;
import app.wifi2.MessageSender;
import app.wifi2.ResetDelayTask;
import app.wifi2.ServiceInfo;
import app.wifi2.WifiApManager;
import app.wifi2.WifiState;

public class VidemicService extends Service {

	public WifiNetworkCallback networkCallback;
	public ServiceController listener;
	public AppContext settings;
	public WifiApManager controller;
	public BluetoothHelper bluetoothHelper;
	public MessageSender messageSender;
	public AdaptiveSearch cloudHelper;
	public WifiStateReceiver wifiStateReceiver;
	/**
	 * Bound to the thread that constructs the service; requestRefresh posts onto it, and onDestroy
	 * empties it and sets it to null, so refresh requests made after destruction are dropped.
	 */
	public Handler handler = new Handler();
	/**
	 * Filled from the start intent or, when absent, from shared preferences, and read by
	 * buildNotification.
	 */
	public String title, message, notificationText;
	public int iconResId;

	public WifiManager.WifiLock wifiLock;
	public PowerManager.WakeLock wakeLock;

	static {
		TimeUnit.MINUTES.toMillis(15L);
	}

	static final String USER_ID_ATTRIBUTE_KEY = "message_user_id";

	/**
	 * Set even when startForeground threw; onDestroy uses it to decide whether to leave the
	 * foreground and release the Wi-Fi and wake locks.
	 */
	public boolean isForeground = false;

	@Override
	public IBinder onBind(Intent _intent) {
		return new ServiceBinder(this);
	}

	/**
	 * Registered only near the end of onStartCommand, once settings and listener exist; the off
	 * and turning-off states stop the Bluetooth helper, and every other state is ignored.
	 */
	public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				Integer.toString(state);

				switch(state){
					case (BluetoothAdapter.STATE_OFF):
					case (BluetoothAdapter.STATE_TURNING_OFF):
						bluetoothHelper.stop(VidemicService.this);
						break;
				}
			}
		}
	};

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// A non-null settings means an earlier start got through its restore steps, so repeated
		// start commands do not create a second set of helpers and registrations.
		if (settings != null) {
			return START_STICKY;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The intent is null when the system restarts this sticky service; all values then come
		// from shared preferences below.
		if (intent != null) {
			this.title = intent.getStringExtra("de.norlalor.VidemicService.TITLE");
			this.message = intent.getStringExtra("de.norlalor.VidemicService.MESSAGE");
			this.notificationText = intent.getStringExtra("de.norlalor.VidemicService.MESSAGE_SHORT");
			this.iconResId = intent.getIntExtra("de.norlalor.VidemicService.IMAGE", R.drawable.ic_videmic_notification);
			this.settings = (AppContext) intent.getSerializableExtra("de.norlalor.VidemicService.SETTINGS");
			this.listener = (ServiceController) intent.getSerializableExtra("de.norlalor.VidemicService.LISTENER");
		}
		// Each text round-trips through preferences: a supplied value is stored for later
		// restarts, a missing one is read back, defaulting to an empty string.
		if (title != null) {
			sharedPreferences.edit().putString("de.norlalor.pref_title", title).apply();
		} else {
			title = sharedPreferences.getString("de.norlalor.pref_title", "");
		}
		if (message != null) {
			sharedPreferences.edit().putString("de.norlalor.pref_message", message).apply();
		} else {
			this.message = sharedPreferences.getString("de.norlalor.pref_message", "");
		}
		if (notificationText != null) {
			sharedPreferences.edit().putString("de.norlalor.pref_message_short", notificationText).apply();
		} else {
			this.notificationText = sharedPreferences.getString("de.norlalor.pref_message_short", "");
		}
		// Foreground status is requested before the settings are restored; a failure is only
		// logged and setup continues.
		try {
			startForeground(38234, buildNotification());
		} catch (Exception e) {
			Log.e("VidemicService", "failed to create foreground service", e);
		}
		isForeground = true;
		try {
			// The settings object is Java-serialized, Base64-encoded and stored as a string so a
			// restart without an intent can rebuild it in the else branch; with no stored copy the
			// service stays unconfigured.
			if (settings != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				//Werden die Einstellungen übergeben, wird sie eingebetet
				AppContext s = settings;
				//dann wird die Instanz in ein ByteArray geschrieben
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(s);
				oos.close();
				editor.putString("de.norlalor.pref_settings", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)).apply();
			} else {
				if (!sharedPreferences.contains("de.norlalor.pref_settings")) {
					return START_STICKY;
				}
				//geholt von Shared Preferences lesen wir von byte[]
				byte[] pref_bytes = Base64.decode(sharedPreferences.getString("de.norlalor.pref_settings", null), Base64.DEFAULT);
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(pref_bytes));
				Object tmp = ois.readObject();
				ois.close();
				settings = (AppContext) tmp;
			}
		} catch (IOException | ClassNotFoundException e) {
			// A serialization error is tolerated only if an instance is already in hand from the
			// intent; a failed restore returns without setup.
			if (settings == null) {
				return START_STICKY;
			}
		}
		try {
			// Same store-or-restore scheme as the settings, but a missing listener also resets
			// settings to null, so the next start command skips the early return at the top and
			// retries the whole setup.
			if (listener != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				ServiceController l = listener;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(l);
				oos.close();
				editor.putString("de.norlalor.pref_listener", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)).apply();
			} else {
				if (!sharedPreferences.contains("de.norlalor.pref_listener")) {
					settings = null;
					return START_STICKY;
				}
				byte[] pref_bytes = Base64.decode(sharedPreferences.getString("de.norlalor.pref_listener", null), Base64.DEFAULT);
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(pref_bytes));
				Object tmp = ois.readObject();
				ois.close();
				listener = (ServiceController) tmp;
			}
		} catch (IOException | ClassNotFoundException e) {
			if (listener == null) {
				settings = null;
				return START_STICKY;
			}
		}

		// The WifiApManager is created first because the message sender and network callback below
		// take it as a constructor argument.
		controller = new WifiApManager (this, settings);

		controller.p2pManager.peerTable = controller;
		bluetoothHelper = new BluetoothHelper(this, listener);
		messageSender = new MessageSender(this, controller, settings, bluetoothHelper);
		cloudHelper = new AdaptiveSearch(this, settings);

		wifiStateReceiver = new WifiStateReceiver(this, settings);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(wifiStateReceiver, intentFilter);

		networkCallback = new WifiNetworkCallback(this, controller, settings);
		// The callback only hears about networks that carry the Wi-Fi transport.
		NetworkRequest requestBuilder = new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.build();
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		connectivityManager.registerNetworkCallback(requestBuilder, networkCallback);

		IntentFilter bluetoothFilter = new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStateReceiver, bluetoothFilter);

		// The listener learns the Wi-Fi state once at setup, before any state-change broadcast
		// arrives.
		if (((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
			listener.onWifiEnabled();
		} else {
			listener.onWifiDisabled();
		}

		boolean wifiEnabled = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();

		// Codes are one-based here: sendMessage(1) reaches the sender as message 0.
		if (wifiEnabled && controller.getWifiStatus() != 3) {
			sendMessage(1);
		}

		// The locks are only taken when the settings demand Wi-Fi; an existing lock is re-acquired
		// only if not held, and a new Wi-Fi lock is made non-reference-counted so the single
		// release in onDestroy frees it.
		if (settings.isWifiRequired()) {
			try {
				if (wifiLock != null) {
					if (!wifiLock.isHeld()) {
						wifiLock.acquire();
					}
				} else {
					wifiLock = controller.getWifiManager().createWifiLock(WifiManager.WIFI_MODE_FULL, "RVSWifiLock");
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				}
			} catch (Exception e) {
				Log.e("VidemicService", "error activating WiFi Lock", e);
			}
			acquireWakeLock();
		}

		return START_STICKY;
	}

	public Notification buildNotification() {
		// Tapping the notification opens this package's launcher activity in a new task;
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 38236.
		Intent contentIntent = new Intent("android.intent.action.MAIN").addCategory(
				"android.intent.category.LAUNCHER")
				.setComponent(
						getPackageManager().getLaunchIntentForPackage(getPackageName())
								.getComponent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent detailIntent = PendingIntent.getActivity(this, 38236
				, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(this.title)
				.setContentText(this.notificationText)
				.setStyle(new Notification.BigTextStyle().bigText(this.message))
				.setSmallIcon(this.iconResId)
				.setContentIntent(detailIntent)
				.setPriority(Notification.PRIORITY_MAX);

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationHelper.applyStyle(builder, 2);
		}

		return builder.build();
	}

	public void sendMessage(int what) {
		final long delay = 0;
		scheduleMessage(what,delay);
	}

	/**
	 * Verzögerte Nachricht senden
	 */
	public void scheduleMessage(int what, long delay) {
		// Before setup completes there is no sender, so the request is silently dropped.
		if (messageSender == null) {
			return;
		}
		// The caller's code is shifted down by one: scheduleMessage(8, d) enqueues message 7. If
		// the sender's thread is missing or dead, a fresh MessageSender replaces it and the
		// message obtained earlier is sent through the new one.
		Message message = messageSender.obtainMessage(what - 1);
		Thread senderThread = MessageSender.thread;
		if (senderThread == null || !senderThread.isAlive()) {
			messageSender = new MessageSender(this,
					controller, settings, bluetoothHelper);
		}
		messageSender.sendMessageDelayed(message, delay);
	}

	/**
	 * Same rebuild rule as scheduleMessage, for runnables, without any code shift.
	 */
	public void postDelayedTask(Runnable action, long delay) {
		if (messageSender == null) {
			return;
		}
		Thread senderThread = MessageSender.thread;
		if (senderThread == null || !senderThread.isAlive()) {
			messageSender = new MessageSender(this,
					controller, settings, bluetoothHelper);
		}
		messageSender.postDelayed(action, delay);
	}

	public void handleCloudMessage(JSONObject reply) {
		// Cloud messages are ignored entirely when the settings require Wi-Fi.
		if (isWifiRequired()) {
			return;
		}

		try {
			// skip requests from my own account
			if (reply.has(USER_ID_ATTRIBUTE_KEY)) {
				if (reply.getString(USER_ID_ATTRIBUTE_KEY).equals(settings.getUserId())) {
					return;
				}
			}
		} catch (JSONException e) {
		}

		try {
			// A missing message_id is logged through the catch below; unknown ids match no case
			// and are ignored.
			String id = reply.getString("message_id");

			switch (id) {
				// A type "f" peer is built from the password, user id and SSID fields; a missing
				// field throws before addPeer and the reply is dropped. Only the supply case also
				// reports activity to the adaptive search.
				case "message_id_supply": {
					ServiceInfo info = new ServiceInfo();
					info.type = "f";
					info.id = "cloud_config";
					info.address = reply.getString("message_field_pw");
					info.description = reply.getString("message_user_id");
					info.name = reply.getString("message_field_ssid");

					controller.addPeer(info);
					if (WifiState.isAccessPoint()) {
						int linkState = controller.p2pManager.apMode;
						if (linkState == 1 || linkState == 4) {
							// do not start another client mode if there are connected clients
							LocalServer server = controller.scheduler;
							boolean occupied;
							// The connection list is read under its own monitor, as it is shared
							// with the local server.
							synchronized (server.connections) {
								occupied = !server.connections.isEmpty();
							}
							if (!occupied) {
								sendStatusUpdate();
								controller.addPeer(info);
								// Code 8 (message 7) fires one second after
								// WifiApManager.WIFI_ENABLE_DELAY.
								scheduleMessage(8, WifiApManager.WIFI_ENABLE_DELAY + TimeUnit.SECONDS.toMillis(1));
							}
						}
					}
					cloudHelper.onActivity();
					break;
				}
				case "message_id_catalogue": {
					// Same handling as the supply case but with peer type "i", a single addPeer
					// and no activity report.
					ServiceInfo info = new ServiceInfo();
					info.type = "i";
					info.id = "cloud_config";
					info.address = reply.getString("message_field_pw");
					info.description = reply.getString("message_user_id");
					info.name = reply.getString("message_field_ssid");

					controller.addPeer(info);
					if (WifiState.isAccessPoint()) {
						int linkState = controller.p2pManager.apMode;
						if (linkState == 1 || linkState == 4) {
							// do not start another client mode if there are connected clients
							LocalServer server = controller.scheduler;
							boolean occupied;
							synchronized (server.connections) {
								occupied = !server.connections.isEmpty();
							}
							if (!occupied) {
								sendStatusUpdate();
								scheduleMessage(8, WifiApManager.WIFI_ENABLE_DELAY + TimeUnit.SECONDS.toMillis(1));
							}
						}
					}
					break;
				}
			}

		} catch (JSONException e) {
			Log.e("VidemicService", "unable to handle cloud message", e);
		}
	}

	public void sendStatusUpdate() {
		// Code 7 is only sent while in access point mode.
		if (WifiState.isAccessPoint()) {
			controller.service.sendMessage(7);
		}
	}

	public int countRecentEntries() {
		// An entry counts when its last-seen time is younger than linkTimeoutMillis; with a
		// timeout of 60000 ms, a device seen 30 s ago counts and one seen 90 s ago does not.
		Set<Map.Entry<String, Date>> entries = AccessPointManager.lastSeenByAddress.entrySet();

		// count every recently seen device
		int counter = 0;
		for (Map.Entry<String, Date> entry : entries) {
			if ((System.currentTimeMillis() - entry.getValue().getTime()) < AccessPointManager.linkTimeoutMillis) {
				counter++;
			}
		}
		return counter;
	}

	public void requestRefresh (String reason) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.refresh();
				}
			});
		}
	}

	public void refreshState(boolean cloudUpdate)
	{
		// Pending code 4 (message 3) is removed before the state task is queued with no delay.
		cancelMessages(4);

		postDelayedTask(new Runnable() {
			@Override
			public void run() {
				// branches on the ordinal of the current wifi state
				switch (WifiState.getState().ordinal()) {
					case 1:
					case 2:
						controller.disconnectFromAp();
						break;
					case 3:
						controller.service.sendMessage(7);
						break;
				}
			}
		}, 0);
	}

	public  boolean isWifiRequired() {
		return settings. isWifiRequired();
	}

	public boolean isWifiApActive() {
		// True while the access point is enabled or enabling, or while a Wi-Fi connection exists.
		boolean apEnabled = controller.p2pManager.apState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED
				|| controller.p2pManager.apState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLING;
		return apEnabled || WifiState.isConnected();
	}

	public void resetState() {
		// The blocked SSID set is cleared under the controller's monitor; the search delay is
		// reset on the search handler only when it differs from the short delay, then code 2 is
		// sent.
		synchronized (controller) {
			controller.blockedSsids.clear();
		}
		AdaptiveSearch search = cloudHelper;
		Handler searchHandler = search.handler;
		if (searchHandler != null && search.searchDelay != AdaptiveSearch.SHORT_DELAY_MS) {
			searchHandler.post(new ResetDelayTask(search));
		}
		sendMessage(2);
	}

	public void acquireWakeLock() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Checking isHeld keeps the reference-counted wake lock at one acquisition, so the
			// single release in onDestroy frees it.
			if (wakeLock != null) {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Videmic:PowerLock");
				wakeLock.acquire();
			}
		} catch (Exception e) {
			Log.e("VidemicService", "error activating power Lock", e);
		}
	}

	/**
	 * Keeps the device awake while a transfer runs.
	 */
	public void keepAlive() {
		acquireWakeLock();
	}

	public void cancelMessages(int what) {
		if (messageSender != null) {
			// Same one-based shift as scheduleMessage, so cancelMessages(4) removes message 3.
			messageSender.removeMessages(what - 1);
		}
	}

	@Override
	public void onDestroy() {
		if (bluetoothHelper != null) {
			bluetoothHelper.stop(this);
		}

		if (networkCallback != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			connectivityManager.unregisterNetworkCallback(networkCallback);
		}

		// Registered together with the helper, after the early returns of onStartCommand.
		if (bluetoothHelper != null) {
			unregisterReceiver(bluetoothStateReceiver);
		}

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		// Nulling the sender makes later scheduleMessage and postDelayedTask calls return at once.
		if (messageSender != null) {
			messageSender.removeCallbacksAndMessages(null);
			messageSender = null;
		}

		// The controller is stopped and shut down, and its peer receiver is unregistered, before
		// the reference is dropped.
		if (controller != null){
			controller.stop();
			controller.shutdown();
			controller.service.unregisterReceiver(controller.p2pManager);
			controller = null;
		}

		if (cloudHelper != null) {
			cloudHelper.handler.removeCallbacksAndMessages(null);
			cloudHelper.handler = null;
			cloudHelper = null;
		}

		if (wifiStateReceiver != null) {
			unregisterReceiver(wifiStateReceiver);
			wifiStateReceiver = null;
		}

		if (settings != null) {
			// The save runs on a background thread, but get() blocks until it ends, so it finishes
			// before settings is cleared; failures and interrupts are swallowed.
			AsyncTask<Void, Void, Void> storeUserModel = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					settings.getUserModel(VidemicService.this).save();
					return null;
				}
			};
			try {
				storeUserModel.execute().get();
			} catch (ExecutionException | InterruptedException e) {
			}

			settings = null;
		}

		// Each lock is set to null only after it was actually held and released; a lock that was
		// not held keeps its reference.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
					wakeLock = null;
				}
			}
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
					wifiLock = null;
				}
			}
		}
		handler = null;
	}
}
