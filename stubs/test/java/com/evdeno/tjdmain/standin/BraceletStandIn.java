package com.evdeno.tjdmain.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the bracelet: a plain peer over Robolectric's
 * Bluetooth shadows. It shows up in a running LE scan with the name and broadcast record it is
 * given, accepts a GATT connection with one service (a write and a notify characteristic, the
 * notify one with its client configuration descriptor), records each frame written to it and
 * delivers as notifications the frames its caller hands it. A disconnection reaches the app from
 * the main looper, as a radio's does, and not once the app has closed its client. It holds no
 * protocol logic and answers nothing by itself.
 */
public class BraceletStandIn {
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final List<byte[]> received = new ArrayList<>();
    private final byte[] scanRecord;
    private final UUID serviceUuid;
    private final UUID writeUuid;
    private final UUID notifyUuid;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyChar;
    private boolean accepting = true;
    private boolean writesDeferred = false;

    /** A peer with service C: write E 00002F01, notify D 00002F00. */
    public BraceletStandIn(String mac, String name, byte[] scanRecord) {
        this(mac, name, scanRecord, "000018F0", "00002F01", "00002F00");
    }

    /** A peer with the given 8-digit UUID prefixes; write and notify may be the same. */
    public BraceletStandIn(String mac, String name, byte[] scanRecord, String service, String write, String notify) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        this.scanRecord = scanRecord;
        this.serviceUuid = uuid(service);
        this.writeUuid = uuid(write);
        this.notifyUuid = uuid(notify);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            if (accepting) {
                new Handler(Looper.getMainLooper()).post(() -> accept(newGatt));
            }
        });
    }

    private static UUID uuid(String prefix) {
        return UUID.fromString(prefix + "-0000-1000-8000-00805f9b34fb");
    }

    /** Whether a later connection attempt is answered. */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    /**
     * Whether write completions come later, from the main looper (as a radio's do), instead of
     * within the write call. Written frames are recorded at once either way.
     */
    public void setWritesDeferred(boolean deferred) {
        this.writesDeferred = deferred;
    }

    /** Shows up once in every running LE scan, legacy or scanner. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, scanRecord);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, 0));
            }
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt sg = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int props = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int perms = BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ;
        notifyChar = new BluetoothGattCharacteristic(notifyUuid, props, perms);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        if (!writeUuid.equals(notifyUuid)) {
            service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, props, perms));
        }
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notifyChar);
        appCallback = sg.getGattCallback();
        sg.setGattCallback(new Recorder());
        sg.notifyConnection(device.getAddress());
    }

    /** Delivers one frame to the app as a notification of the notify characteristic. */
    public void notifyFrame(byte[] frame) {
        notifyChar.setValue(frame);
        appCallback.onCharacteristicChanged(gatt, notifyChar);
    }

    /** The link drops from the bracelet's side. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Forwards every callback to the app's and records what was written. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                appCallback.onConnectionStateChange(g, status, newState);
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(g).isClosed()) {
                    appCallback.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received.add(c.getValue().clone());
            if (writesDeferred) {
                new Handler(Looper.getMainLooper()).post(() -> appCallback.onCharacteristicWrite(g, c, status));
                return;
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            appCallback.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }
    }
}
