package app.wifi2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import de.norlalor.VidemicService;

import core.AppContext;
import velmevio.TextEncoder;
import app.mode.ModeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessPointManager extends BroadcastReceiver
        implements WifiP2pManager.DnsSdServiceResponseListener, WifiP2pManager.DnsSdTxtRecordListener, WifiP2pManager.ChannelListener {
    public final VidemicService service;
    public WifiP2pManager.Channel channel;
    public final WifiP2pManager p2pManager;
    public final WifiManager wifiManager;
    public final AppContext controller;
    /**
     * Discovered peers.
     */
    public final ArrayList<ServiceInfo> discoveredPeers;
    /**
     * Network names of the discovered peers
     */
    public final HashSet<String> seenIds = new HashSet<>();
    public WifiApManager peerTable;
    public int retryLimit = 6;
    /**
     * Last time a BLE device connected to the GATT server or read the advertised records.
     */
    public final static HashMap<String,Date> lastSeenByAddress = new HashMap<>();
    public boolean firstConnection = true;
    public BluetoothGattServer gattServer;
    public SilentAdvertiseCallback dataAdvertiseCallback;
    public NullAdvertiseCallback locationAdvertiseCallback;
    public String spotName;
    public String networkName = null;
    public String passphrase = null;
    /**
     * Index of the next record to read, per device address.
     */
    public final HashMap<String, Integer> readCountByAddress = new HashMap<>();
    public final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothGattServer.STATE_CONNECTED) {
                lastSeenByAddress.put(device.getAddress(), new Date());
            }
            if (newState == BluetoothGattServer.STATE_DISCONNECTED) {
                readCountByAddress.remove(device.getAddress());
            }
        }


        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(UUID.fromString("78F497B5-84E2-4321-AC03-259B11275E93"))) {
                List<String> list = AccessPointManager.this.controller.getAdvertisedRecords(service);
                lastSeenByAddress.put(device.getAddress(), new Date());
                // a read at offset 0 moves on to the next record
                int index;
                if (offset == 0) {
                    if (readCountByAddress.containsKey(device.getAddress()))
                        index = readCountByAddress.get(device.getAddress()) +1;
                    else
                        index = 0;
                    readCountByAddress.put(device.getAddress(), index);
                } else {
                    if (readCountByAddress.containsKey(device.getAddress()))
                        index = readCountByAddress.get(device.getAddress());
                    else
                        index = 0;
                }

                if (index >= list.size()) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                    return;
                }

                byte[] array = list.get(index).getBytes(StandardCharsets.UTF_8);
                byte[] finalArray;
                finalArray = Arrays.copyOfRange(array, offset, array.length);
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, finalArray);

            } else if (characteristic.getUuid().equals(UUID.fromString("021277CF-8893-4662-A43A-B591650364C1"))) {
                if (networkName != null && passphrase != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(networkName).append(":").append(passphrase);
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, builder.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                }

            }
        }

    };

    public final BluetoothGattService gattService;
    /**
     * AP state, set when wifi p2p connection state changes.
     */
    public WifiApState apState = WifiApState.WIFI_AP_STATE_DISABLED;
    public int apMode = 6;

    public AccessPointManager(VidemicService videmicService, AppContext appContext) {
        p2pManager = (WifiP2pManager) videmicService.getSystemService(Context.WIFI_P2P_SERVICE);
        wifiManager = (WifiManager) videmicService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        channel = p2pManager.initialize(videmicService, videmicService.getMainLooper(), this);
        channelDown = false;
        p2pManager.setDnsSdResponseListeners(channel, (WifiP2pManager.DnsSdServiceResponseListener) this, null);

        discoveredPeers = new ArrayList<>();
        service = videmicService;
        controller = appContext;
        gattService = new BluetoothGattService(UUID.fromString("1F107ED0-64B0-4819-871D-1CDFD96C440B"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("78F497B5-84E2-4321-AC03-259B11275E93"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("021277CF-8893-4662-A43A-B591650364C1"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
    }

    public static String decodeSpotField(String instanceName) {
        byte[] encoded = android.util.Base64.decode(instanceName.split(":")[1], Base64.DEFAULT);
        byte[] pw = Arrays.copyOfRange(encoded, 1, encoded.length);
        // first byte selects the row of the xor table
        byte key = encoded[0];
        for (int i = 0; i < pw.length; ++i) {
            pw[i] ^= TextEncoder.table[key][i];
        }
        return new String(pw, Charset.forName("US-ASCII"));
    }

    public static String normalizeDeviceName(String name) {
        if (name.contains("-Android-")) {
            return name.replace("DIRECT-", "").replace("-Android-", "");
        }
        if (name.contains("-SM-")) {
            name = name.replace("DIRECT-", "").replace("-SM-", "");
            return name + "S";
        }
        name = name.replace("DIRECT-", "").replaceFirst("-", "");
        while (name.length() < 7) name += " ";
        return name + "A";
    }

    public void advertiseLocation(BluetoothLeAdvertiser advertiser, String ssid) {
        String userId = controller.getAdvertisedId();
        String shortName = normalizeDeviceName(ssid);
        if (shortName.length() > 8) shortName = shortName.substring(0, 8);
        controller.refreshAdvertisedId();
        if (userId == null || userId.isEmpty()) {
            return;
        }

        // the id goes out as service data of the 0x1821 uuid, without the device name
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                .addServiceUuid(new ParcelUuid(UUID.fromString("00001821-0000-1000-8000-00805F9B34FB"))).addServiceData(new ParcelUuid(UUID.fromString("00001821-0000-1000-8000-00805F9B34FB")), userId.getBytes(StandardCharsets.US_ASCII)).build();
        try {
            AdvertiseData responseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                    .addServiceData(new ParcelUuid(UUID.fromString("1F107ED0-64B0-4819-871D-1CDFD96C440B")), shortName.getBytes("US-ASCII")).build();
            advertiser.startAdvertising(
                    new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(controller.getTxPower()).setConnectable(true).build(), data, responseData, locationAdvertiseCallback);
        } catch (Exception e) {
            Log.e("AccessPointManager", "advertising location id threw exception", e);
        }
    }

    public void advertiseVideoService(BluetoothLeAdvertiser advertiser, String ssid, String passphrase) {
        String shortName = AccessPointManager.normalizeDeviceName(ssid);
        if (shortName.length() > 8) shortName = shortName.substring(0, 8);
        try {
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                    .addServiceData(new ParcelUuid(UUID.fromString("1F107ED0-64B0-4819-871D-1CDFD96C440B")), shortName.getBytes("US-ASCII")).build();
            AdvertiseData responseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                    .addServiceData(new ParcelUuid(UUID.fromString("FF510B08-3E26-4453-8FDB-DA36E71CF9DC")), passphrase.getBytes("US-ASCII")).build();
            advertiser.startAdvertising(
                    new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(controller.getTxPower()).setConnectable(true).build(), data, responseData, dataAdvertiseCallback);
        } catch (Exception e) {
            Log.e("AccessPointManager", "advertising video service threw exception", e);
        }
    }

    public void restartDiscovery(final Boolean isConnected) {
        if (channelDown) {
            return;
        }

        p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(final int reason) {

            }
        });

        // samsung and google devices skip clearing the service requests
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MANUFACTURER.equalsIgnoreCase("google")) {
            if (isConnected) {
                if (Build.VERSION.SDK_INT >= 27 && channel != null) {
                    channel.close();
                }
                channel = null;
                channelDown = true;
            }
        } else
            p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (isConnected) {
                        if (Build.VERSION.SDK_INT >= 27 && channel != null) {
                            channel.close();
                        }
                        channel = null;
                        channelDown = true;
                    }
                }

                @Override
                public void onFailure(final int reason) {
                }
            });
    }

    /**
     * Reads the hotspot state through the hidden getWifiApState method.
     *
     * @return the current state, or WIFI_AP_STATE_FAILED if it cannot be read
     */
    public WifiApState queryApState() {
        WifiApState state;
        try {
            Method method2 = wifiManager.getClass().getMethod("getWifiApState");

            int tmp = (Integer) method2.invoke(wifiManager);

            // values of 10 and above are shifted by 10
            if (tmp >= 10) {
                tmp = tmp - 10;
            }

            state = WifiApState.class.getEnumConstants()[tmp];
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Log.e("AccessPointManager", "", e);
            state = WifiApState.WIFI_AP_STATE_FAILED;
        }
        return state;
    }

    @Override
    public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
    }

    @Override
    public void onDnsSdServiceAvailable(final String instanceName, final String registrationType, final WifiP2pDevice device) {
        final ServiceInfo i = new ServiceInfo();
        i.type = instanceName.split(":")[3];
        i.address = decodeSpotField(instanceName);
        i.name = instanceName.split(":")[2];
        i.description = (instanceName.split(":").length >= 5) ? instanceName.split(":")[4] : null;
        i.id = (instanceName.split(":").length >= 6) ? instanceName.split(":")[5] : null;
        boolean block = false;
        if (peerTable == null) {
            block = false;
        } else if ("a".equals(i.type)) {
            block = !controller.isExcluded(service, i.description) && peerTable.isSsidBlocked(i.description);
            if (block && i.id != null) {
                try {
                    long lastSync = Long.valueOf(i.id);
                    long knownSync;
                    synchronized (peerTable) {
                        knownSync = peerTable.lastSyncById.containsKey(i.description)
                                ? (Long) peerTable.lastSyncById.get(i.description) : 0L;
                    }
                    // let the peer through if the known sync time is less than the peer timeout ahead of its own
                    block = knownSync - lastSync >= peerTimeoutMillis;
                } catch (NumberFormatException e) {
                    // an unparsable sync time keeps the peer blocked
                }
            }
        } else if ("i".equals(i.type)) {
            block = controller.isDownloadBusy(service) || peerTable.isSsidBlocked(i.description);
        } else if ("f".equals(i.type)) {
            if (controller.isDownloadBusy(service)) {
                return;
            }
            if (i.id != null) {
                // the id field holds tags of 7 characters each
                List<String> tags = new LinkedList<>();
                for (int pos = 0; pos < i.id.length(); pos += 7) {
                    tags.add(i.id.substring(pos, pos + 7));
                }
                block = !controller.matchesTags(tags);
            } else {
                block = true;
            }
        } else {
            block = true;
        }
        if (block) {
            return;
        }

        if (!seenIds.contains(i.name)) {
            if ("a".equals(i.type)) {
                discoveredPeers.add(i);
                seenIds.add(i.name);
            } else {
                controller.onUnknownService();
            }
        }
        service.cancelMessages(8);
        service.sendMessage(8);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (channelDown) {
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

                if (info != null && group != null && info.groupFormed && info.isGroupOwner) {
                    if (firstConnection) {
                        String lastsync = null;
                        if (apMode == 2) {
                            lastsync = "";
                            for (String tag : controller.recentIds(3)) {
                                lastsync = lastsync + tag.substring(0, 7);
                            }
                        } else if (apMode == 3) {
                            lastsync = Long.toString(controller.getLastSyncTime(service).getTime());
                        }
                        String description = TextEncoder.encode(group.getPassphrase());
                        // mode letter announced in the spot name
                        String modeString = apMode == 2 ? "f" : apMode == 3 ? "a" : "i";
                        spotName = buildSpotName(description, group.getNetworkName(), modeString, controller.getUserId(), lastsync);


                        Map<String, String> record = new ArrayMap<>();
                        WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(spotName, "_videmic._tcp", record);

                        WifiP2pManager.ActionListener serviceListener = new LocalServiceListener();
                        p2pManager.addLocalService(channel, serviceInfo, serviceListener);

                        switch (ModeUtil.ordinal(apMode)) {
                            case 0:
                            case 3:
                                try {
                                    final JSONObject msg = new JSONObject();
                                    msg.put("message_id", "message_id_catalogue");
                                    msg.put("message_field_ssid", group.getNetworkName());
                                    msg.put("message_field_pw", group.getPassphrase());
                                    msg.put("message_user_id", controller.getUserId());
                                    Set<String> filteredRecords = new HashSet<>();
                                    filteredRecords.addAll(controller.getCatalogueIds());
                                    List<String> finalList = new ArrayList<>(filteredRecords);
                                    controller.getMessenger(this.service).send(finalList, msg);

                                } catch (JSONException e) {
                                    Log.e("AccessPointManager", "constructing json message for download peer failed", e);
                                }
                                break;

                            case 1:
                                try {
                                    final JSONObject msg = new JSONObject();
                                    msg.put("message_id", "message_id_supply");
                                    msg.put("message_field_ssid", group.getNetworkName());
                                    msg.put("message_field_pw", group.getPassphrase());
                                    msg.put("message_user_id", controller.getUserId());
                                    controller.getMessenger(this.service).send(controller.getSupplyIds(), msg);
                                } catch (JSONException e) {
                                    Log.e("AccessPointManager", "constructing json message for download peer failed", e);
                                }
                                break;
                        }

                        if (controller.shouldAdvertiseBle()) {
                            final String ssid = group.getNetworkName();
                            final String pw = group.getPassphrase();
                            BluetoothManager bluetoothManager =
                                    (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                            networkName = ssid;
                            passphrase = pw;
                            try {

                                if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                                    BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                                    dataAdvertiseCallback = new SilentAdvertiseCallback();
                                    locationAdvertiseCallback = new NullAdvertiseCallback();
                                    advertiseVideoService(advertiser, networkName, passphrase);
                                    advertiseLocation(advertiser, networkName);
                                    gattServer = bluetoothManager.openGattServer(service, gattCallback);
                                    gattServer.addService(gattService);
                                }
                            } catch (Exception e) {
                                Log.e("AccessPointManager", "ble advertising error", e);
                            }
                        }

                        firstConnection = false;
                    }
                    apState = WifiApState.WIFI_AP_STATE_ENABLED;
                } else {
                    apState = WifiApState.WIFI_AP_STATE_DISABLED;
                }

                break;
            case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                String dInfo = Integer.toString(intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 0));

                break;
        }
    }

    public String buildSpotName(String description, String networkName, String modeString, String userId, String lastsync) {
        StringBuilder stringBuilder = new StringBuilder("videmic_Spot:");
        controller.getSpotPrefix();
        stringBuilder.append(description)
                .append(":")
                .append(networkName)
                .append(":")
                .append(modeString)
                .append(":")
                .append(userId)
                .append(":")
                .append(lastsync == null? "0": lastsync);
        return stringBuilder.toString();
    }

    @Override
    public void onChannelDisconnected() {
        channelDown = true;
    }

    public boolean channelDown = true;

    public enum WifiApState {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    public static final long peerTimeoutMillis = TimeUnit.MINUTES.toMillis(10);
    public static final long shortIntervalMillis = TimeUnit.MINUTES.toMillis(1);
    public static final long linkTimeoutMillis = TimeUnit.MINUTES.toMillis(2);

}
