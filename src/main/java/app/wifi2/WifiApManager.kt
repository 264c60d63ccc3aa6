package app.wifi2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.PowerManager
import android.util.ArrayMap
import android.util.Log

import app.tracking.ScheduleStateUpdater
import app.tracking.TrackingController

import core.AppContext

import de.norlalor.VidemicService

import logging.StatusLogger

import app.mode.ModeUtil

import velmevio.TextEncoder

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.URL
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

class WifiApManager(
		@JvmField val service: VidemicService,
		val state: AppContext
) : ConnectivityManager.NetworkCallback() {
	/**
	 * -1 means no remembered network.
	 */
	var previousNetworkId = -1
	@JvmField var addedNetworkId = -1
	var callbackRegistered = false
	var searchAttempts = 0
	var nextCheckTime: Long = 0

    var apRestartPending = false

	/**
	 * Maps an SSID to its absolute expiry time in epoch ms, and is accessed under this object's
	 * monitor. Entries are not pruned on expiry; isSsidBlocked compares with the current time.
	 * Null keys are allowed.
	 */
	@JvmField val blockedSsids = HashMap<String?, Long>()
	@JvmField val scheduler = LocalServer(service, this, state)
	@JvmField val connectionWatcher = ClientSession(service, this, state)
	@JvmField val p2pManager = AccessPointManager(service, state)
	/**
	 * When this device last connected to each advertiser id; AccessPointManager's peer filter
	 * compares it with the sync time the advertiser announces.
	 */
	@JvmField val lastSyncById = HashMap<String, Long>()

	/**
	 * The first periodic check falls CHECK_INTERVAL after creation, not immediately.
	 */
	init {
        val previousConnection = Date(0)

		//Register I/O Receiver
		val f = IntentFilter()
		f.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
		f.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
		service.registerReceiver(p2pManager, f)

		WifiState.setState(WifiState.ConnectionState.IDLE)
		nextCheckTime = Date().time + CHECK_INTERVAL
	}

	/**
	 * Peers are de-duplicated by name; message 8 is re-posted on every call, cancelled first so
	 * only one is pending.
	 */
	fun addPeer(spot: ServiceInfo) {
		val peers = p2pManager
		val ssid = spot.name
		val seenIds = peers.seenIds
		//Only add peers whose SSID has not been seen yet
		if (!seenIds.contains(ssid)) {
			peers.discoveredPeers.add(spot)
			seenIds.add(spot.name)
		}
		val peerService = peers.service
		peerService.cancelMessages(8)
		peerService.sendMessage(8)
	}

	@Synchronized
	fun blockSsid(ssid: String?, ms: Long) {
		if (ssid != null) {
			isPeerSsid(ssid)
			blockedSsids[ssid] = Date().time + ms
			this.service.requestRefresh("WiFiAPManager: f\u00fcge " + ssid + " zu BlockSSIDListe hinzu")
		}
	}

	/**
	 *  Überprüfe Aktivität für den WLAN-Hotspot und Client-Verbindungen
	 */
	fun checkConnectionState() {
        val sdk = Build.VERSION.SDK_INT
        val apEnabled = p2pManager.apState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED

		if (apEnabled || WifiState.isAccessPoint()) { //AP
            // Once past the suspension window, the AP is closed if idle or kept until AP_TIMEOUT
            // more has elapsed. While still suspended, this block is skipped and the client checks
            // below run.
            val now = System.currentTimeMillis()
            // suspendUntil is read under the WifiState class lock.
            val suspendUntil = synchronized(WifiState::class.java) { WifiState.suspendUntil }
            if (now > suspendUntil) {
                //Close the AP if we have no clients and no sessions
				if (state.serverState().getActiveDownloads() == 0) {
					val hasSessions = synchronized(scheduler.connections) { !scheduler.connections.isEmpty() }
					if (!hasSessions) {
						Log.e("WifiManagerWrapper", "ap timeout reached, reset state and close AP")
						service.sendMessage(7)
						return
					}
				}
				val later = System.currentTimeMillis()
				val suspendEnd = synchronized(WifiState::class.java) { WifiState.suspendUntil }
				// Eight minutes past suspendUntil, the session is reset even with clients or
				// sessions active.
				if (later > suspendEnd + AP_TIMEOUT) {
                    Log.e("WifiManagerWrapper", "connected too way much too ong, reset state and disconnect")
					connectionWatcher.reset()
				}
				return
			}
		} //end of AP check

		//Check if CONNECTING has not changed state for a long time
		if (WifiState.getState() == WifiState.ConnectionState.CONNECTING &&
            WifiState.connectingSince > 0L &&
            System.currentTimeMillis() - WifiState.connectingSince > CONNECTING_TIMEOUT) { //Connecting too long => reset
			Log.e("WifiManagerWrapper", "connecting took too long, reset state")
			disconnectFromAp()
		}
        else if (WifiState.getState() == WifiState.ConnectionState.CONNECTED &&
                WifiState.getRoleCode() == 1 &&
                WifiState.connectedSince != 0L &&
                System.currentTimeMillis() - WifiState.connectedSince > CONNECTED_TIMEOUT) { //Client
			if (state.serverState().getActiveDownloads() == 0 && !connectionWatcher.busy) { //server not busy, disconnect from WiFi
				Log.e("WifiManagerWrapper", "connected too long, reset state and disconnect")
				connectionWatcher.reset()
			} else if ((System.currentTimeMillis() - WifiState.connectedSince) > AP_TIMEOUT) { //busy but way too long
				Log.e("WifiManagerWrapper", "connected way too long, reset state and disconnect")
				connectionWatcher.reset()
			}
		}
        else if (WifiState.getState() == WifiState.ConnectionState.CONNECTED &&
                (WifiState.getRoleCode() == 2 || WifiState.getRoleCode() == 3) &&
                WifiState.connectedSince != 0L &&
                System.currentTimeMillis() - WifiState.connectedSince > HOST_CONNECTED_TIMEOUT) { //Host
			// Same rules as the client case, after HOST_CONNECTED_TIMEOUT (2 minutes).
			if (state.serverState().getActiveDownloads() == 0 && !connectionWatcher.busy) {
				Log.e("WifiManagerWrapper", "connected too long, reset state and disconnect")
				connectionWatcher.reset()
			} else if ((System.currentTimeMillis() - WifiState.connectedSince) > AP_TIMEOUT) {
				Log.e("WifiManagerWrapper", "connected way too long, reset state and disconnect")
				connectionWatcher.reset()
			}
		}
        else {
			val sharing = state.isSharing()

			//If nothing is currently connecting and the next event is due
			if (!sharing && WifiState.getState() == WifiState.ConnectionState.IDLE &&
					System.currentTimeMillis() > nextCheckTime) {
				nextCheckTime = Date().time + CHECK_INTERVAL
                service.apply {
                    acquireWakeLock()
                    // Cancel before sending so at most one message 16 is queued.
                    cancelMessages(16)
                    sendMessage(17)
                    sendMessage(16)
                    // Message 19 is scheduled after 10 s only below Q, with apRestartPending set
                    // first so it is in place when that message is handled.
                    if (sdk < Build.VERSION_CODES.Q) {
                        apRestartPending = true
                        scheduleMessage(19, SHORT_TIMEOUT)
                    }
                    scheduleMessage(20, LONG_TIMEOUT)
                }
				return
			}

			if ((!state.isSharing()) &&
				System.currentTimeMillis() > nextCheckTime) { //WiFi Scanning
				nextCheckTime = Date().time + CHECK_INTERVAL

                service.apply {
                    acquireWakeLock()
                    cancelMessages(16)
                    sendMessage(17)
                    sendMessage(16)
                    scheduleMessage(20, LONG_TIMEOUT)
                }
			}
			else if ((state.isSharing()) &&
					System.currentTimeMillis() > nextCheckTime) {
				nextCheckTime = Date().time + CHECK_INTERVAL

                if (sdk < Build.VERSION_CODES.Q) {
                    apRestartPending = true
                    stopPeerSearch()
                    service.scheduleMessage(19, SHORT_TIMEOUT)
                }
			}
		}
	} //End of function

	/**
	 * Remove all stored network configurations, if need be
	 */
	fun clearNetworks() {
		//Forget networks (and disconnect)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (callbackRegistered) {
                cm.unregisterNetworkCallback(this)
                callbackRegistered = false
            }
        } else { //legacy code
            // configuredNetworks can be null; only peer networks are removed, and others stay
            // configured.
            val configureNetworks = wifiManager.configuredNetworks
            configureNetworks?.forEach {
                if (isPeerSsid(it.SSID)) {
                    wifiManager.removeNetwork(it.networkId)
                }
            }
            wifiManager.saveConfiguration()
        }
	}


	fun disconnectFromAp() {
		val currentName = wifiManager.connectionInfo.ssid
		if (!WifiState.isConnected()) {
			Log.e("WifiManagerWrapper", "disconnectFromAp called, while State says not connected or connecting")
		}
		// Branches on the enum's declaration order, so reordering WifiState.ConnectionState
		// changes which state unblocks the target and which briefly blocks it.
		when (WifiState.getState().ordinal) {
			1 -> {
				//Unblock the target SSID
				val ssid = WifiState.targetSsid
				synchronized(this) {
					blockedSsids.remove(ssid)
				}

				//Unblock the peer description as well
                val peer = WifiState.currentInfo.description
				synchronized(this) {
					blockedSsids.remove(peer)
				}
			}
			2 -> blockSsidBriefly(WifiState.targetSsid)
			else -> {}
		}

		state.scanController(service).stopAll()
		service.listener.onReset(service)
		wifiManager.disconnect()
		clearNetworks()

		// Both peer lists are emptied so the next search starts fresh and seenIds accept the same
		// names again.
		p2pManager.discoveredPeers.clear()
		p2pManager.seenIds.clear()

		//Remove target SSID
		WifiState.targetSsid = null
		WifiState.setState(WifiState.ConnectionState.IDLE)
		// Re-enables the network remembered by connectToCandidate or startPeerSearch, once.
		if (previousNetworkId != -1) {
			wifiManager.enableNetwork(previousNetworkId, true)
			previousNetworkId = -1
		}
	}

	//Pick the best discovered peer and connect to it
    @SuppressLint("MissingPermission")
    fun connectToCandidate() {
        state.canStartScan(service)
		StatusLogger.log(wifiStatus)
		WifiState.getState().name

        if (!state.canStartScan(service) || WifiState.getState() != WifiState.ConnectionState.IDLE ||
                service.isWifiRequired()
        ) {
            return
        }

        var candidate = null as ServiceInfo?

        // wenn Peers vorhanden
        if (p2pManager.discoveredPeers.size > 0) {
			// Shuffle before sorting so that peers the comparator ranks equal come out in random
			// order; Collections.sort is stable and keeps the shuffled order among ties.
			Collections.shuffle(p2pManager.discoveredPeers)
			Collections.sort(p2pManager.discoveredPeers, ServiceTypeComparator())
			candidate = p2pManager.discoveredPeers.removeAt(0)

            if (candidate.type == "a") {
            	// The candidate's description is blocked for a time that depends on its type;
            	// other types are not blocked.
            	p2pManager.peerTable.blockSsid(candidate.description, AccessPointManager.peerTimeoutMillis)
            	// Remembered so the peer filter lets this advertiser through again only for newer videos.
            	synchronized(this) { lastSyncById[candidate.description] = Date().time }
            } else if (candidate.type == "i") {
            	p2pManager.peerTable.blockSsid(candidate.description, AccessPointManager.shortIntervalMillis)
			}
        }
        val flagCandidate = candidate != null

		if (candidate != null) {
			service.listener.onPeerSelected(service, candidate.description)

			// Set before any slow work so a concurrent call fails the IDLE check and does not pick
			// a second candidate.
			WifiState.setState(WifiState.ConnectionState.CONNECTING)

            WifiState.targetSsid = candidate.name
			WifiState.currentInfo = candidate

			//Stop looking for peers once connected
			p2pManager.restartDiscovery(false)

            val connectionInfo = wifiManager.connectionInfo
            // Kept so disconnectFromAp can re-enable the network that was active before; -1 means
            // none.
            previousNetworkId = if (connectionInfo != null) {
                connectionInfo.networkId
            } else -1
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val suggestion = WifiNetworkSuggestion.Builder()
                        .setSsid(candidate.name)
                        .setWpa2Passphrase(candidate.address)
                        .build()
                // On Q and later, an empty list removes every suggestion this app has added, so
                // only the new one remains; neither status is checked.
                val status = wifiManager.removeNetworkSuggestions(Collections.emptyList())
                val status2 = wifiManager.addNetworkSuggestions(Arrays.asList(suggestion))
                status2.toString()
                val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
                        .setSsid(candidate.name)
                        .setWpa2Passphrase(candidate.address)
                        .build()
                // Dropping INTERNET and TRUSTED lets a peer hotspot without upstream access
                // satisfy the request; the specifier pins it to the candidate's SSID and
                // passphrase.
                val networkRequest = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        .setNetworkSpecifier(wifiNetworkSpecifier)
                        .build()
                val manager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.requestNetwork(networkRequest, this)
                // clearNetworks unregisters this callback only while the flag is set, which also
                // releases the requested network.
                callbackRegistered = true
            } else {
                // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes;
                // unquoted values are read as hex.
                val ssid = "\"" + candidate.name + "\""

                val conf = WifiConfiguration()
                conf.SSID = ssid

                //Use info from service record, as we figured it all out when discovering
                conf.preSharedKey = "\"" + candidate.address + "\""
                conf.status = WifiConfiguration.Status.ENABLED

                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                conf.priority = 50
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)

                // Every reflective step below may throw. The outer catch logs the failure, and the
                // configuration is still added with whatever was set before it; the two inner
                // tries let one flag be set even if the other field is absent.
                try {
                    val rand = Random()
                    val assignedIp = InetAddress.getByName("192.168.49." + (rand.nextInt(250) + 4).toString())
                    setStaticAddress(assignedIp, conf)
                    val gateway = InetAddress.getByName("192.168.49.1") //AP-IP
                    val config = getStaticIpConfig(conf)
                    config.javaClass.getField("gateway")[config] = gateway
                    val dns = InetAddress.getByName("192.168.49.1")
                    val staticIpConfigClass = getStaticIpConfig(conf)
                    val setDnsServersMethod =
                            staticIpConfigClass.javaClass.getDeclaredField("dnsServers")
                    setDnsServersMethod.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    val dnsServers = setDnsServersMethod[staticIpConfigClass] as ArrayList<InetAddress>
                    dnsServers.clear()
                    dnsServers.add(dns)
                    val ipAssignmentClass = Class.forName("android.net.IpConfiguration\$IpAssignment")
                    val ipAssignment = WifiConfiguration::class.java.getMethod("setIpAssignment", ipAssignmentClass)
                    ipAssignment.invoke(conf, ipAssignmentClass.getMethod("valueOf", String::class.java).invoke(null, "STATIC"))
                    try {
                        val field = conf.javaClass.getField("noInternetAccessExpected")
                        field.setBoolean(conf, true)
                    } catch (e: Exception) {
                        Log.e("WifiManagerWrapper", "could not set internet connection exception", e)
                    }

                    try {
                        val field = conf.javaClass.getField("validatedInternetAccess")
                        field.setBoolean(conf, true)
                    } catch (e: Exception) {
                        Log.e("WifiManagerWrapper", "could not set internet connection exception", e)
                    }

                } catch (e: Exception) {
                    Log.e("WifiManagerWrapper", "failed to set static IP addresses", e)
                }

                // addNetwork returns -1 on failure; nothing is enabled then, but Wi-Fi is still
                // cycled below.
                addedNetworkId = wifiManager.addNetwork(conf)
                if (addedNetworkId != -1) {
                    wifiManager.enableNetwork(addedNetworkId, true)
                }
                wifiManager.disconnect()
                wifiManager.isWifiEnabled = false
                wifiManager.isWifiEnabled = true
                val pm = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                @Suppress("DEPRECATION")
                val testLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP or
                        PowerManager.ON_AFTER_RELEASE, "Sharing:Screen_ON"
                )
                // The timeout releases the lock after one second; ACQUIRE_CAUSES_WAKEUP turns the
                // screen on even if it was off.
                testLock.acquire(1000L)
            } // end Legacy Code

            WifiState.setState(WifiState.ConnectionState.CONNECTING)
        }// kein Candidate
    }

	/**
	 * Is the SSID currently a peer network SSID?
	 * @return 1 if we are not connected at all, 2 if connected to a peer network, 3 if connected to something else
	 */
	val wifiStatus: Int
		get() {
			val currentSsid = currentSsid
			return if (currentSsid == null) {1}
				 else if (isPeerSsid(currentSsid)) {2}
					  else {3}
		}

	/**
	 * Get the current SSID name or null if not connected to a WiFi
	 * @return null if not connected to WiFi, or the current SSID
	 */
	val currentSsid: String?
		get() {
			val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
			val ani = cm!!.activeNetworkInfo
			if (ani != null &&
				ani.isConnected && ani.type == ConnectivityManager.TYPE_WIFI) { //AndroidManifest: Permission needed: ACCESS_NETWORK_STATE
				val wni = wifiManager.connectionInfo
				if (wni != null &&
					wni.ssid != null &&
					!wni.ssid.isEmpty() &&
					wni.ssid != "0x") {
					return wni.ssid
				}
			}
			return null
		}

	/**
	 * Restart wifi and notify parent that we did so.
	 */
	fun restartWifi() {
		// Networks are cleared first; message 7 is sent while the AP is enabled, before the
		// listener is told.
		clearNetworks()
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
            !wifiManager.isWifiEnabled) {
			wifiManager.isWifiEnabled = true
		}
		if (p2pManager.apState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED) {
			service.sendMessage(7)
		}

		service.listener.onReset(service) //Wifi state changed
		// After SCAN_DELAY (5 s), the search restarts only if Wi-Fi came back on.
		service.postDelayedTask(Runnable {
            if (wifiManager.isWifiEnabled) {
                if (this.state.isSharing()) {
                    service.sendMessage(6)
                }
                this.state.refreshPeers()
                service.sendMessage(16)
            }
        }, SCAN_DELAY)
    }

	/**
	 * Has the SSID (quotes removed) been seen as a peer?
	 * @param peerSsid SSID to test
	 * @return True if the SSID belongs to a known peer
	 */
	fun isPeerSsid(peerSsid: String ): Boolean {
            // Configured and connected SSIDs carry surrounding quotes, while seenIds hold bare
            // names.
            var tmpSsid = peerSsid.replace("\"", "")

        return ( p2pManager.seenIds.contains(tmpSsid) )
	}

	/**
	 * Has the specified SSID been blocked from connecting?
	 * @param ssid SSID to test
	 * @return True if this SSID should not be connected to at this time
	 */
	@Synchronized
	fun isSsidBlocked(ssid: String?): Boolean =
		if (blockedSsids.containsKey(ssid))
			(blockedSsids[ssid] as Long) > Date().time
		else
			false


	@Synchronized
	fun blockSsidBriefly(ssid: String?) {
		// Blocks for 5 s; a null SSID is stored as a null key.
		blockedSsids[ssid] = Date().time + 5000L
		service.requestRefresh("WiFiAPManager: f\u00fcge " + ssid + " zu kurzer Block SSID Liste hinzu")
	}

	//Start the hotspot so that peers can find us
	fun startPeerSearch(state: Int): Boolean {
		// Mode 3 skips the connected and canStartScan checks.
		if (state != 3 && WifiState.isConnected()) return false //only start advertising if not connected to network

        if (state != 3 && !this.state.canStartScan(service)) return false

		// From Q on, apps cannot switch Wi-Fi on, so the search gives up.
		if (!wifiManager.isWifiEnabled) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				return false
			}
            wifiManager.isWifiEnabled = true
		}
		val bluetoothAdapter =
				(service.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (!bluetoothAdapter.isEnabled) { //bluetooth not enabled
			return false
		}

		//Hotspot not yet activated?
		if (p2pManager.apState == AccessPointManager.WifiApState.WIFI_AP_STATE_DISABLED) {
			service.requestRefresh("Start peer search")

			Date(System.currentTimeMillis())
			searchAttempts = 0

            WifiState.setState(WifiState.ConnectionState.AP)
			synchronized(WifiState::class.java) {}

			//Remember old network ID in case we ever want to reinstate it.
			val connectionInfo = wifiManager.connectionInfo
			previousNetworkId = if (connectionInfo != null) {
				connectionInfo.networkId
			} else -1

			//Is stopped and ready to participate?
			if (p2pManager.queryApState() != AccessPointManager.WifiApState.WIFI_AP_STATE_DISABLED) {
				WifiState.setState(WifiState.ConnectionState.IDLE)
				return false
			}
			// A new channel needs the DNS-SD listeners attached again.
			if (p2pManager.channelDown) {
				//Re-initialize channel
				p2pManager.channel =
						p2pManager.p2pManager.initialize(
								p2pManager.service,
								p2pManager.service.mainLooper,
								p2pManager
						)
				p2pManager.p2pManager.setDnsSdResponseListeners(
						p2pManager.channel,
						p2pManager,
						null
				)

				p2pManager.channelDown = false
			}

			// Marked ENABLING before createGroup so stopPeerSearch accepts a stop while the group
			// is still coming up.
			p2pManager.apState = AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLING

			p2pManager.wifiManager.disconnect()

			p2pManager.firstConnection = true

			p2pManager.restartDiscovery(false)

			//Start host hotspot
			p2pManager.p2pManager.createGroup(p2pManager.channel, StateCodeListener(p2pManager, state))

			service.requestRefresh("WifiManagerWrapper: Starte AP")
			// Modes are passed shifted down by one; for example, 2 becomes 1.
			service.listener.onStartMode(service, state - 1)
		} else { //AP already enabled
			Log.e("WifiManagerWrapper", "hotspot not disabled, can't enable it")
		}
		// True is also returned when the hotspot was not disabled, and callers then still suspend
		// and start the scheduler.
		return true
	}

	//Check if we should start peer search right now, and if so start it
	fun checkGlobalSchedule() {
		//Don't start if already connected or trying to connect
		if (WifiState.getState() != WifiState.ConnectionState.IDLE) {
			return
		}

		var shouldRunGlobal = false
		val wrapper = state.trackingHolder(service)

		//Ask the schedule service for the state of each schedule
		for (scheduleId in state.scheduleIds()) {
			val tracking = wrapper.service as TrackingController
			val tag = tracking.logTag
			var scheduleState = 0
			val url = "https://svc2.example/api/schedule/" + scheduleId
			var connection: HttpsURLConnection? = null
			try {
				connection = URL(url).openConnection() as HttpsURLConnection
				TrackingController.ApiClient.applyRequestHeaders(connection, tracking.appContext)
				connection.requestMethod = "GET"
				connection.doInput = true
				connection.doOutput = false
				if (connection.responseCode == 200) {
					val builder = StringBuilder()
					val reader = BufferedReader(InputStreamReader(connection.inputStream))
					var line = reader.readLine()
					while (line != null) {
						builder.append(line)
						line = reader.readLine()
					}
					reader.close()
					val body = builder.toString()
					if (body.length > 0) {
						scheduleState = JSONObject(body).getInt("state")
					}
				}
			} catch (e: IOException) {
				Log.e(tag, "Failed to get global schedule state", e)
			} catch (e: JSONException) {
				Log.e(tag, "Failed to parse global schedule json response", e)
			} catch (e: Throwable) {
				Log.e(tag, "Unknown error while retrieving global schedule state", e)
			} finally {
				// Runs on every path, including parse errors.
				connection?.disconnect()
			}
			if (ModeUtil.values(4)[scheduleState] == 1) {
				shouldRunGlobal = true
				break
			}
		}

		//Carry out the actual action (if still applicable)
		if (shouldRunGlobal) { //Schedule wants to run
			if (startPeerSearch(2)) { //Started peer search
				val deviceId = state.deviceUid()
				val tracking = wrapper.service as TrackingController
				tracking.handler.post(ScheduleStateUpdater(deviceId, tracking, 2))

                val delay = BUSY_DELAY
				// Suspends for BUSY_DELAY (90 s); the scheduler then gets GROUP_DELAY (30 s) in
				// mode 2.
				WifiState.setSuspendFor(delay)
                val delaySecs = delay / 1000

                scheduler.start2(GROUP_DELAY.toInt(), 2)
			}
		} else { //Schedule is off
			service.sendMessage(2)
		}
	}



	fun scheduleSearch(follow: Boolean) {
		if (WifiState.getState() === WifiState.ConnectionState.AP) {
			if (p2pManager.apState != AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED) {
				// The hotspot is not up yet, so retry through message 4 in one second.
				service.scheduleMessage(4, 1000L)
			}
		} else if (WifiState.getState() === WifiState.ConnectionState.IDLE) {
            // AP Peer Search
            val result = if (follow) {
                startPeerSearch(4)
			} else {
                startPeerSearch(1)
            }
            if (result) {
                val delay = SEARCH_DELAY
                // Suspends for 60 s; message 13 checks the hotspot after 30 s and is cancelled by
                // stopPeerSearch.
                WifiState.setSuspendFor(delay)
                val delaySecs = delay / 1000

                if (follow) {
                    scheduler.start2(delay.toInt(), 4)
                } else {
                    scheduler.start2(delay.toInt(), 1)
                }

                //Verify that the hotspot has actually started working after 30 seconds
                val delayDisableQual = TimeUnit.SECONDS.toMillis(30)
                service.scheduleMessage(13, delayDisableQual)
            } // if peerSearch OK
        }
    }

	//Look for peers via WiFi P2P service discovery
	fun startWifiScan() {
		wifiManager.wifiState

		//Don't start search if connected
		if (WifiState.isConnected()) {
			return
		}

		//Don't start if on hotspot
		if (WifiState.isAccessPoint()) {
			return
		}

		//Must be enabled, or we cannot start scanning
		if (WifiState.getState() != WifiState.ConnectionState.AP && !wifiManager.isWifiEnabled) {
			service.sendMessage(1)
			return
		}

		//Prepare scanner
		if (WifiState.getState() === WifiState.ConnectionState.IDLE) {
			state.prepareScan()

			//Delete leftover partial files from the cache folder
			val files = File(state.cacheDir(service)).listFiles()
			// listFiles returns null if the directory is missing or unreadable.
			if (files != null) {
                for (file in files) {
                    val fname = file.name
                    state.cleanupScan()
                    // Only ".part" files are deleted; cleanupScan runs once per file, whatever its
                    // name.
                    if (fname.endsWith(".part")) { //Leftover partial data from last incomplete transfer
                        file.delete()
                    }
                }
            }
		}

		service.requestRefresh("WifiManagerWrapper: starte WiFi-Scan")

		//Re-initialize the P2P channel if it went down
		if (p2pManager.channelDown) {
			p2pManager.channel =
					p2pManager.p2pManager.initialize(
							p2pManager.service,
							p2pManager.service.mainLooper,
							p2pManager
					)
			p2pManager.p2pManager.setDnsSdResponseListeners(
					p2pManager.channel,
					p2pManager,
					null
			)

			p2pManager.channelDown = false
		}

		//Connect if peers are already known, otherwise look for them
		if (p2pManager.discoveredPeers.size > 0) {
			p2pManager.service.sendMessage(8)
		} else {
			val manufacturer = Build.MANUFACTURER
			// Only these manufacturers register a new DNS-SD service request here; all others just
			// clear existing requests.
			if ("samsung".equals(manufacturer, ignoreCase = true) ||
				"google".equals(manufacturer, ignoreCase = true)) {
				p2pManager.p2pManager.addServiceRequest(
						p2pManager.channel,
						WifiP2pDnsSdServiceRequest.newInstance("_videmic._tcp"),
						ServiceDiscoveryListener(p2pManager)
				)
			} else {
				p2pManager.p2pManager.clearServiceRequests(
						p2pManager.channel,
						ServiceRequestListener(p2pManager)
				)
			}
		}
	}

	//Stop the hotspot and the BLE advertising
	fun stopPeerSearch() {
		if (WifiState.getState() !== WifiState.ConnectionState.AP &&
			p2pManager.apState != AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED &&
			p2pManager.apState != AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLING) {
			Log.e("WifiManagerWrapper", "hotspot not enabled, can't disable it")
			return
		}

		service.requestRefresh("Peer search stopped")
		val wifiState = wifiManager.wifiState
		val mode = p2pManager.apMode

		state.scanController(service).stopAll()

        scheduler.stop(false)

		// P2P calls need a live channel; when it is down, apState and BLE advertising are left
		// unchanged.
		if (!p2pManager.channelDown) {
			p2pManager.p2pManager
					.clearLocalServices(p2pManager.channel, object : WifiP2pManager.ActionListener {
						override fun onSuccess() {}
						override fun onFailure(p0: Int) {}
					}) // Services
			p2pManager.p2pManager // Group
					.removeGroup(p2pManager.channel, ApDisableListener(p2pManager))

			// An enabled group moves to DISABLING while removeGroup completes; one still enabling
			// is marked DISABLED at once.
			p2pManager.apState = if (p2pManager.apState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED) {
				AccessPointManager.WifiApState.WIFI_AP_STATE_DISABLING
			} else {
				AccessPointManager.WifiApState.WIFI_AP_STATE_DISABLED
			}

			//Stop BLE advertising
			if (p2pManager.dataAdvertiseCallback != null) {
				val mBluetoothManager = p2pManager.service.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
				val mBluetoothAdapter = mBluetoothManager.adapter
				// An exception skips the remaining resets in this block.
				try {
					val advertiser: BluetoothLeAdvertiser = mBluetoothAdapter.bluetoothLeAdvertiser
					advertiser.stopAdvertising(p2pManager.dataAdvertiseCallback)
					if (p2pManager.locationAdvertiseCallback != null) {
						advertiser.stopAdvertising(p2pManager.locationAdvertiseCallback)
					}
					p2pManager.gattServer!!.close()
					p2pManager.gattServer = null
					p2pManager.dataAdvertiseCallback = null
					p2pManager.locationAdvertiseCallback = null
				} catch (e: Exception) {
				}
			}
		}

		//Advertise new state
		service.listener.onStateChanged(service, ModeUtil.ordinal(mode))

		// Drops the pending 30 s hotspot check from scheduleSearch, and message 15.
		service.cancelMessages(13)
        service.cancelMessages(15)
		previousNetworkId = -1

		//Report end of WiFi discovery session
		val videcHolder = state.trackingHolder(service)
		val deviceId = state.deviceUid()
		val tracking = videcHolder.service as TrackingController
		val updater =
				ScheduleStateUpdater(
						deviceId,
						tracking,
						0
				)
		tracking.handler.post(updater)

		if (mode == 1) {
			service.sendMessage(11)
		}

		// Wi-Fi is switched back on 2 s after the hotspot stops.
		service.postDelayedTask(WifiEnableTask(this), WIFI_ENABLE_DELAY)
	}


	//Stop peer discovery while the cloud helper is backing off
	fun stopWifiScan() {
		val q = service.cloudHelper
		// Discovery is halted only while the cloud helper backs off and the state is IDLE.
		if (q != null) {
			if (q.backingOff) {
				if (WifiState.getState() === WifiState.ConnectionState.IDLE) {
					service.requestRefresh("WifiManagerWrapper: stop WiFi-Scan")
					p2pManager.restartDiscovery(true)
				}
			}
		}
	}

	/**
	 * Ends what is running when the service is destroyed: the hotspot, or the connection to a peer.
	 */
	fun stop() {
		if (WifiState.isAccessPoint()) {
			stopPeerSearch()
		} else if (WifiState.getState() != WifiState.ConnectionState.IDLE) {
			disconnectFromAp()
		}
	}

	/**
	 * Releases the control server and the network request of this manager.
	 */
	fun shutdown() {
		scheduler.stop(false)
		clearNetworks()
	}

	fun updateServiceInfo() {
		// Only a running hotspot in mode 3 republishes its record.
		if (p2pManager.apMode == 3 &&
				p2pManager.apState == AccessPointManager.WifiApState.WIFI_AP_STATE_ENABLED) {
			val baseName = p2pManager.spotName

			if (baseName != null) {
				// spotName needs at least three colon-separated fields, or this throws.
				val volume = baseName.split(":")[2]

				val name = TextEncoder.encode(AccessPointManager.decodeSpotField(p2pManager.spotName!!))

				var mode = p2pManager.apMode
				// apMode is 3 here, so mode becomes 2 and the short code is always "a".
				mode--
				val modeShort: String = when (mode) {
					1 -> "f"
					2 -> "a"
					else -> "i"
				}

				val appContext = p2pManager.controller
				val baseid = appContext.deviceUid()
				val lastMessageTime = appContext
						.timestamp(p2pManager.service).time.toString()

				val spotRecord =
				p2pManager
						.buildSpotName(name, volume, modeShort, baseid, lastMessageTime)
				val record = ArrayMap<String, String>()
				val channel = p2pManager.channel
				// Clears before adding so only the new record is published.
				p2pManager.p2pManager.clearLocalServices(channel, null)

				val serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(spotRecord, "_videmic._tcp", record)
				p2pManager.p2pManager
						.addLocalService(
								p2pManager.channel,
								serviceInfo,
								NoOpActionListener()
						)
			}
		}
	}


	/**
	 * Each advertisement that has a callback is stopped and then started again with the current
	 * values; nothing is started for a callback that is null.
	 */
	fun stopAdvertising() {
		val mBluetoothManager = p2pManager.service.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
		val mBluetoothAdapter = mBluetoothManager.adapter

		if (mBluetoothAdapter != null) {
			val advertiser = mBluetoothAdapter.bluetoothLeAdvertiser
			if (advertiser != null) {
				//Stop first, then restart the advertising
				if (p2pManager.dataAdvertiseCallback != null) {
					advertiser.stopAdvertising(p2pManager.dataAdvertiseCallback)
				}
				if (p2pManager.dataAdvertiseCallback != null) {
					p2pManager.advertiseVideoService(advertiser, p2pManager.networkName, p2pManager.passphrase)
				}
			}
		}

		val bluetoothManager = p2pManager.service.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
		val mBluetoothAdapterLoc = bluetoothManager.adapter
		if (mBluetoothAdapterLoc != null) {
			val advertiser = mBluetoothAdapterLoc.bluetoothLeAdvertiser
			if (advertiser != null) {
				//Stop first, then restart the advertising
				if (p2pManager.locationAdvertiseCallback != null) {
					advertiser.stopAdvertising(p2pManager.locationAdvertiseCallback)
				}
				if (p2pManager.locationAdvertiseCallback != null) {
					p2pManager.advertiseLocation(advertiser, p2pManager.networkName)
				}
			}
		}
	}

	/**
	 * Taken from the application context; a WifiManager obtained from an activity context can leak
	 * it on older releases.
	 */
	val wifiManager: WifiManager
		get() = service.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager


	companion object {
        /** Delay before re-enabling WiFi after the peer search stopped */
        const val WIFI_ENABLE_DELAY = 2 * 1000L
        /** Delay after a download session ends before the sync manager is marked busy */
        const val RELEASE_DELAY_MS = 2 * 1000L

        /** Delay before restarting the search after a WiFi restart */
        const val SCAN_DELAY = 5 * 1000L

        const val SHORT_TIMEOUT = 10 * 1000L

        const val LONG_TIMEOUT = 3 * 60 * 1000L

        const val SEARCH_DELAY = 60 * 1000L

        const val BUSY_DELAY = 90 * 1000L

        const val GROUP_DELAY = 30 * 1000L

        const val MAX_CONNECTED_TIME = 90 * 60 * 1000L

        /** Longest we will stay connected or act as AP, busy or not */
        const val AP_TIMEOUT = 8 * 60 * 1000L

        /** Connection time after which an idle client disconnects */
        const val CONNECTED_TIMEOUT = 120 * 1000L

        /** Connection time after which an idle host disconnects */
        const val HOST_CONNECTED_TIMEOUT = 120 * 1000L

        /** Longest we will wait in the connecting state */
        const val CONNECTING_TIMEOUT = 25 * 1000L

        /** how long to wait until checking connection  */
        const val CHECK_INTERVAL = 15 * 60 * 1000L

        /**
         * Attaches a new StaticIpConfiguration when the configuration has none, so later field
         * writes land in the object held by conf.
         */
        @JvmStatic
        fun getStaticIpConfig(conf: WifiConfiguration): Any {
            // Obtain the StaticIpConfiguration of the Wifi Configuration by Reflection
            var result = WifiConfiguration::class.java.getMethod("getStaticIpConfiguration").invoke(conf)
            if (result == null) {
                val staticIpConfigurationClass = Class.forName("android.net.StaticIpConfiguration")
                result = staticIpConfigurationClass.getConstructor().newInstance()
                val method = WifiConfiguration::class.java.getMethod("setStaticIpConfiguration", staticIpConfigurationClass)
                method.invoke(conf, result)
            }
            return result!!
        }

        @JvmStatic
        fun setStaticAddress(wifiCfgAddr: InetAddress, conf: WifiConfiguration) {
            val config = getStaticIpConfig(conf)
            // conf.getStaticIpConfiguration.ipAddress
            val dhcpRegisteredAddress = Class.forName("android.net.LinkAddress")
                    .getConstructor(InetAddress::class.java, Int::class.javaPrimitiveType)
                    .newInstance(wifiCfgAddr, 24)
            val field = config.javaClass.getField("ipAddress")
            field[config] = dhcpRegisteredAddress
        }
	}

    /**
     * Returns the state to IDLE after switching Wi-Fi on, then schedules ScanCheckTask.
     */
    class WifiEnableTask(val owner: WifiApManager) : Runnable {
        override fun run() {
            owner.wifiManager.isWifiEnabled = true
			WifiState.setState(WifiState.ConnectionState.IDLE)
			owner.service.postDelayedTask(ScanCheckTask(this), WIFI_ENABLE_DELAY)
        }

        class ScanCheckTask(val task: WifiEnableTask) : Runnable {
            override fun run() {
                if (!task.owner.state.isSharing()) {
                    // Outside sharing, message 2 is sent when no sessions of kind 1 are active,
                    // otherwise message 5.
                    if (task.owner.state.activeSessions(1).isEmpty()) {
                        task.owner.service.sendMessage(2)
                    } else {
                        task.owner.service.sendMessage(5)
                    }
                }
            }
        }
    }
}
