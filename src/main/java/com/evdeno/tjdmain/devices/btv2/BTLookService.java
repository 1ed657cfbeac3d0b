/*
 * A bound service that runs a one-shot LE scan for the address BTManager holds and passes the
 * matching device to the static look listener. The scan ends at the first advertisement from that
 * address, or after ten seconds. Each scan's start and end are announced through onStartFind and
 * onStopFind. Calling startLook again while a scan runs keeps that scan and restarts the
 * ten-second window.
 */
package com.evdeno.tjdmain.devices.btv2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.evdeno.comm.utils.Logger;

/**
 * Looks for the saved device with its own LE scan and reports adapter on/off to the look callback.
 */
public class BTLookService extends Service {
    private static final String TAG = "BTLookService";
    /** How long one look scans before it gives up. */
    private static final int LOOK_TIMEOUT_MS = 10000;

    /**
     * The listener is static, so it is shared by every instance and can be set before the service
     * exists.
     */
    private static LookEventListener lookListener = null;
    private final IBinder binder = new LocalBinder();
    /**
     * The timeout is posted to this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This field is non-null exactly while a look scan runs. stopLook and the scan callback both
     * decide by it.
     */
    private BluetoothAdapter lookAdapter = null;
    /**
     * The address is matched case-insensitively against each scan result.
     */
    private String lookMac = "";

    public interface LookEventListener {
        void onStartFind();

        void onStopFind();

        void onBtOn();

        void onBtOff();

        int onLookResult(String info, int code, BluetoothDevice dev);
    }

    public class LocalBinder extends Binder {
        public BTLookService getService() {
            return BTLookService.this;
        }
    }

    public static void setLookCallback(LookEventListener listener) {
        lookListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here and unregistered in onDestroy, so adapter events are
        // forwarded only while the service exists.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        // Stops a running scan so its callback does not outlive the service.
        stopLook();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Scans for the saved address on its own LE scan, so the app's LeBTMod scan keeps its filters
     * and callback; the device is reported as "FOUND" once seen.
     */
    public void startLook() {
        final String mac = BTManager.getDeviceAddress();
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        Logger.d(TAG, "startLook " + mac);
        // Removing the old timeout before posting a new one keeps only one pending. A repeated
        // call therefore ends the look ten seconds after the latest call.
        handler.removeCallbacks(stopLookTask);
        if (lookAdapter == null) {
            BluetoothAdapter adapter = LeBTMod.getInstance().getAdapterIfLeSupported(this);
            // If no adapter is available or startLeScan returns false, nothing is reported and no
            // timeout is set.
            if (adapter == null || !adapter.startLeScan(lookScanCallback)) {
                Logger.d(TAG, "look scan not started");
                return;
            }
            lookAdapter = adapter;
            // onStartFind fires only when a new scan starts, not on a repeated call.
            if (lookListener != null) {
                lookListener.onStartFind();
            }
        }
        // Setting the target here means a repeated call can switch addresses without restarting
        // the scan.
        lookMac = mac;
        handler.postDelayed(stopLookTask, LOOK_TIMEOUT_MS);
    }

    private void stopLook() {
        handler.removeCallbacks(stopLookTask);
        if (lookAdapter == null) {
            return;
        }
        lookAdapter.stopLeScan(lookScanCallback);
        lookAdapter = null;
        // onStopFind fires after both a timeout and a find, and only when a scan was actually
        // running.
        if (lookListener != null) {
            lookListener.onStopFind();
        }
    }

    private final Runnable stopLookTask = new Runnable() {
        @Override
        public void run() {
            stopLook();
        }
    };

    private final BluetoothAdapter.LeScanCallback lookScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A null lookAdapter filters out results that arrive after the scan was stopped.
            if (lookAdapter == null || device == null || !lookMac.equalsIgnoreCase(device.getAddress())) {
                return;
            }
            // The scan stops before the report, so the connect it starts does not run beside a scan
            stopLook();
            if (lookListener != null) {
                lookListener.onLookResult("FOUND", 0, device);
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the default when the extra is missing. The turning-on and turning-off
            // states match neither branch and are not reported.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // The listener is checked on each broadcast, so a callback set later takes effect at
            // once.
            if (lookListener == null) {
                return;
            }
            if (state == BluetoothAdapter.STATE_ON) {
                lookListener.onBtOn();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                lookListener.onBtOff();
            }
        }
    };
}
