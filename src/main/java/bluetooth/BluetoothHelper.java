package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import app.wifi2.ServiceInfo;

import config.ServiceController;

import de.norlalor.VidemicService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth LE side of discovery: scans for the sharing service that a hosting device
 * advertises (AccessPointManager), reads its hotspot "SSID:passphrase" from the GATT server and
 * adds it as a peer of type "a".
 */
public class BluetoothHelper {
    public static final UUID SERVICE_UUID = UUID.fromString("1F107ED0-64B0-4819-871D-1CDFD96C440B");
    public static final UUID CREDENTIALS_UUID = UUID.fromString("021277CF-8893-4662-A43A-B591650364C1");
    public static final UUID LOCATION_UUID = UUID.fromString("00001821-0000-1000-8000-00805F9B34FB");

    public final VidemicService service;
    public final ServiceController listener;
    /** Devices whose credentials were already read in this scan. */
    public final Set<String> seenAddresses = Collections.synchronizedSet(new HashSet<String>());
    public BluetoothLeScanner scanner;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (result.getScanRecord() == null || !seenAddresses.add(device.getAddress())) {
                return;
            }
            byte[] id = result.getScanRecord().getServiceData(new ParcelUuid(LOCATION_UUID));
            String description = id != null ? new String(id, StandardCharsets.US_ASCII) : device.getAddress();
            device.connectGatt(service, false, new CredentialsReader(description));
        }
    };

    public BluetoothHelper(VidemicService service, ServiceController listener) {
        this.service = service;
        this.listener = listener;
    }

    public synchronized void startScan() {
        BluetoothAdapter adapter = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled() || scanner != null) {
            return;
        }
        try {
            scanner = adapter.getBluetoothLeScanner();
            seenAddresses.clear();
            ScanFilter filter = new ScanFilter.Builder().setServiceData(new ParcelUuid(SERVICE_UUID), new byte[0]).build();
            scanner.startScan(Collections.singletonList(filter),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(), scanCallback);
        } catch (Exception e) {
            scanner = null;
            Log.e("BluetoothHelper", "ble scan error", e);
        }
    }

    public synchronized void stop(Context context) {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
            Log.e("BluetoothHelper", "ble scan stop error", e);
        }
        scanner = null;
    }

    /**
     * Reads the credentials characteristic of one hosting device, then disconnects.
     */
    public final class CredentialsReader extends BluetoothGattCallback {
        public final String description;

        public CredentialsReader(String description) {
            this.description = description;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || gattService == null || gattService.getCharacteristic(CREDENTIALS_UUID) == null) {
                gatt.disconnect();
                return;
            }
            gatt.readCharacteristic(gattService.getCharacteristic(CREDENTIALS_UUID));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            gatt.disconnect();
            if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                return;
            }
            String credentials = new String(value, StandardCharsets.UTF_8);
            int colon = credentials.lastIndexOf(':');
            if (colon <= 0 || service.controller == null) {
                return;
            }
            ServiceInfo info = new ServiceInfo();
            info.type = "a";
            info.name = credentials.substring(0, colon);
            info.address = credentials.substring(colon + 1);
            info.description = description;
            service.controller.addPeer(info);
            service.requestRefresh("BluetoothHelper: found " + info.name);
        }
    }
}
