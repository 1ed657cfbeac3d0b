/*
 * Coordinates one Bluetooth LE link to a saved device. It resolves the stored address to a
 * BluetoothDevice, wraps it in a BleGattDevice, and forwards that object's GATT events to the
 * callbacks callers register. Connection progress arrives as text in a local broadcast, and
 * handleMessage turns it into static step and flag values in ConnectState. On a failure or drop it
 * retries, rebuilding the connection up to MAX_RETRY times before falling back to a scan through
 * the bound look service. Once connected, a one-second tick thread drives BtSessionManager.
 * attachApplication must run first, because it sets the shared application context that every
 * connect path uses and registers the receivers.
 */
package com.evdeno.tjdmain.devices.btv2;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.evdeno.comm.utils.Logger;
import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.devices.btv1.BtSessionManager;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol;
import com.evdeno.tjdmain.data.DataParser;
import com.evdeno.tjdmain.icentre.ConnectInfo;
import com.evdeno.tjdmain.icentre.StatusNotifier;

import java.util.List;
import java.util.UUID;

public class BTManager {
    private static final String TAG = BTManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and reused after that; every caller of getInstance shares this
     * one object's connection and callbacks.
     */
    private static BTManager instance = null;
    /**
     * Set only by attachApplication; connect, requestConnect and recoverConnection all pass it to
     * the BleGattDevice, so those calls need attachApplication to have run first.
     */
    private static Context appContext;

    public BTLookService lookService = null;
    public LeBTMod leBtMod = null;
    /**
     * The single live GATT wrapper. Each connect path discards the old one with reset and
     * stopReceiving before building a replacement, so at most one is receiving at a time.
     */
    public BleGattDevice connection = null;
    public ConnectHelper helper = null;
    /**
     * The device last targeted. connect compares against it before overwriting it, and checkDevice
     * reloads it when the saved address changes.
     */
    public BluetoothDevice device;
    private Marker hook = null;
    private BTMGattCallback gattCallback = null;
    private StateCallback stateCallback = null;
    private DataCallback dataCallback = null;
    private BTM_RSISICallsback rssiCallback = null;
    private ConnectCallbacks connectCallbacks = new ConnectCallbacks();
    private LookCallback lookCallback = new LookCallback();
    public static String userId = null;
    public static String appKey = null;
    public static String token = null;
    private Context context = null;
    private boolean autoConnect = false;
    private MSwitcher_Receiver receiver = null;

    /**
     * Static connection progress shared by handleMessage, retryConnect, the look callbacks and the
     * tick thread; it holds the StepCodes values.
     */
    public static class ConnectState {
        public static int tickCount = 0;
        /**
         * Retry counter. BLE_Gatt_OnOk and a found scan result reset it to 0, retryConnect raises
         * it, and onBtOff sets it past MAX_RETRY so that no retries happen.
         */
        public static int connectCount = 0;
        public static int stuckCount = 0;
        public static int connectFlag = StepCodes.FLAG_CLEAR;
        public static boolean deviceChanged = false;

        public static int step = StepCodes.STEP_MANUAL_DISCONN;
        public static int stepFlag = StepCodes.STEP_NONE;
    }

    public static class ConnectConstants {
        public static int STATE_IDLE = 1;
        /**
         * retryConnect performs this many in-place reconnects; the next failure after that
         * switches to a scan.
         */
        public static int MAX_RETRY = 4;
    }

    /**
     * STEP_CONNECTED is 2 and the failure steps are 254 and 255. Code that compares step
     * numerically, such as the link callback's isConnected, depends on these exact values.
     */
    public static class StepCodes {
        private static int STEP_MANUAL_DISCONN = 0, STEP_CONNECTING = 1, STEP_CONNECTED = 2,
                STEP_DISCONN = 254, STEP_FAILED = 255, FLAG_CLEAR = 0, FLAG_SET = 1, FLAG_WAIT = 2, STEP_NONE = 0;
    }

    BTManager() {
        init();
    }

    public static BTManager getInstance() {
        if (instance == null) {
            instance = new BTManager();
        }
        return instance;
    }

    public void setLookMode(int mode) {
        Btv1Protocol.setExtSaveMode(mode);
    }

    public void setConnectMode(int mode) {
        BtSessionManager.setInitMode(mode);
    }

    public void init() {

    }

    /**
     * registerCallbacks runs before initContext so BtSessionManager has its link callback before
     * any broadcast can reach handleMessage.
     */
    public void attachApplication(Application app) {
        appContext = app;
        registerCallbacks();
        initContext(appContext, true);
        BtSessionManager.setTransport(1);
    }

    public interface Marker {
    }

    public interface BTMGattCallback {
        void onStartConnect();

        void onServices(BleGattDevice c, String su);

        void onConnectErr(int code);

        void onConnectSuccess(BleGattDevice b, BluetoothGatt bg, int code);

        void onDisConnected(boolean initiative, BleGattDevice blec, int code);
    }

    public interface StateCallback {
        void onStateStart(String state);

        void onStateEnd(String state);

        boolean onStateData(String s, byte[] b);
    }

    public interface DataCallback {
        boolean onRecieve(byte[] b);

        boolean onNotify(byte[] b);
    }

    // -2: no saved address, -1: device not resolvable, 0: unchanged, 1/2: device (re)loaded
    public int checkDevice() {
        // The cached device is reused only while its address still equals the stored one;
        // otherwise it is looked up again through LeBTMod.
        if (!TextUtils.isEmpty(getDeviceAddress())) {
            if (device == null) {
                device = LeBTMod.getInstance().getRemoteDevice(appContext, getDeviceAddress());
                if (device == null) {
                    return -1;
                }
                return 1;
            } else if (!device.getAddress().equals(getDeviceAddress())) {
                device = LeBTMod.getInstance().getRemoteDevice(appContext, getDeviceAddress());
                if (device == null) {
                    return -1;
                }
                return 2;
            } else {
                return 0;
            }
        } else {
            return -2;
        }
    }

    public boolean isConnectedTo(String mac) {
        if (device != null) {
            return device.getAddress().equals(mac);
        }
        return false;
    }

    /**
     * Connects to the given address. It first tells the result callback whether the saved device
     * changed, then reuses, ignores or replaces the current connection depending on its state.
     */
    public void connect(String mac) {
        BluetoothDevice target = LeBTMod.getInstance().getRemoteDevice(appContext, mac);
        Logger.d(TAG,  "connect:" + mac);
        if (target == null) {
            return;
        }
        if (connectResultCallback != null) {
            // consumeDeviceChanged clears the flag, so only the first connect after saving a new
            // address reports NewDevice; later ones report SameDevice.
            if (consumeDeviceChanged()) {
                connectResultCallback.ConnectResult("NewDevice", mac);
            } else {
                connectResultCallback.ConnectResult("SameDevice", mac);
            }
        }
        // When no device was known, it is set to the target here, so the isConnectedTo check after
        // connecting matches and the session state is left alone.
        if (device == null) {
            device = target;
        }

        if (connection == null) {
            connection = new BleGattDevice(target);
            Logger.d(TAG,  "connect  000");
        } else {
            // Connection states 2 and 4 return early, leaving the existing connection untouched
            // and device unchanged. Every other state falls through and replaces the connection.
            if (connection.getConnState() == 1) {
                Logger.d(TAG,  "connect  111");
            } else if (connection.getConnState() == 2) {
                if (isConnectedTo(target.getAddress())) {
                    Logger.d(TAG,  "connect  222 again");
                    return;
                } else {
                    Logger.d(TAG,  "connect  333 ");
                    return;
                }
            } else if (connection.getConnState() == 4) {
                Logger.d(TAG,  "connect  444");
                return;
            } else if (connection.getConnState() == 16) {
                Logger.d(TAG, "connect  555");
            } else if (connection.getConnState() == 8) {
                Logger.d(TAG,  "connect  666");
            } else if (connection.getConnState() == 20) {
                Logger.d(TAG,  "connect  777");
            }
            connection.reset();
            connection.stopReceiving();
            connection = null;
            connection = new BleGattDevice(target);
        }
        if (connectCallbacks == null) {
            connectCallbacks = new ConnectCallbacks();
        }
        // The listener is attached before receiving starts and before connect, so events from this
        // attempt are routed to ConnectCallbacks.
        connection.setListener(connectCallbacks);
        connection.startReceiving(appContext, true);
        connection.connect(appContext);
        // device still holds the previous target at this point. If it differs from the new one,
        // the BtSessionManager UI and link counters are reset before device is overwritten below.
        if (!isConnectedTo(target.getAddress())) {
            BtSessionManager.notifyUiReset();
            BtSessionManager.linkUp = 0;
            BtSessionManager.pendingStep = 0;
        }

        device = target;
    }

    /**
     * Differs from closeConnection only in calling close on the connection before the reset; both
     * leave the connection field null.
     */
    public void disconnect() {
        if (connection != null) {
            connection.close();
            connection.reset();
            connection.stopReceiving();
            connection = null;
        }
    }

    public void closeConnection() {
        if (connection != null) {
            connection.reset();
            connection.stopReceiving();
            connection = null;
        }
    }

    /**
     * Returns 1 once the bytes are handed to the connection, or -1 without sending when there is
     * no connected link. writeString and writeStrings follow the same rule.
     */
    public int write(byte[] data) {
        if (connection != null && connection.isConnected()) {
            connection.sendBytes(data);
            return 1;
        } else {
            return -1;
        }
    }

    public int writeString(String s) {
        if (connection != null && connection.isConnected()) {
            connection.sendString(s);
            return 1;
        } else {
            return -1;
        }
    }

    public int writeStrings(String[] arr) {
        if (connection != null && connection.isConnected()) {
            connection.sendMessages(arr);
            return 1;
        } else {
            return -1;
        }
    }

    public void setGattCallback(BTMGattCallback callback) {
        this.gattCallback = callback;
    }

    /**
     * The stored callback receives the GATT read, write and notify phases that
     * ConnectCallbacks.onGattEvent labels.
     */
    public void setStateCallback(int mode, String uid, StateCallback callback) {
        this.stateCallback = callback;
    }

    /**
     * The stored callback receives raw characteristic read results through onRecieve and
     * notifications through onNotify.
     */
    public void setDataCallback(int mode, String appKey, DataCallback callback) {
        this.dataCallback = callback;

    }

    public void setRssiCallback(int mode, String appKey, BTManager.BTM_RSISICallsback call) {
        this.rssiCallback = call;
    }

    /**
     * Returns 1 only when an existing connection is already connected; every other path returns 0,
     * even after starting a connect.
     */
    public int requestConnect(Activity activity, Class<?> clazz, int requestCode) {
        // With no saved address, the given activity is launched for a result. Execution then
        // continues, checkDevice returns -2 and the method returns 0.
        if (!TextUtils.isEmpty(getDeviceAddress())) {
        } else {
            Intent intent = new Intent(activity, clazz);
            activity.startActivityForResult(intent, requestCode);
        }
        if (connection == null) {
            int hasDevice = checkDevice();
            // -1 means an address is saved but the device could not be resolved, so a scan is
            // started or queued instead of a direct connect.
            if (hasDevice == -1) {
                connectWhenReady();
                return 0;
            } else if (hasDevice == -2) {
                return 0;
            } else {
                connection = new BleGattDevice(device);
                if (connectCallbacks == null) {
                    connectCallbacks = new ConnectCallbacks();
                }
                connection.setListener(connectCallbacks);
                connection.startReceiving(appContext, true);
                connection.connect(appContext);
            }
        } else {
            if (connection.isConnected()) {
                Logger.d(TAG,  "Connection_Recovery  isConnected");
                return 1;
            }
            int hasDevice = checkDevice();
            if (hasDevice == -1) {
                connectWhenReady();
                return 0;
            } else if (hasDevice == -2) {
                return 0;
            } else {
                connection.reset();
                connection.stopReceiving();
                connection = null;
                connection = new BleGattDevice(device);

                if (connectCallbacks == null) {
                    connectCallbacks = new ConnectCallbacks();
                }
                connection.setListener(connectCallbacks);
                connection.startReceiving(appContext, true);
                connection.connect(appContext);
            }
        }
        Logger.d(TAG,  "Connection_Recovery=" + ConnectState.connectCount);
        return 0;

    }

    /**
     * Set to 1 when a scan is requested before the look service is bound; onServiceConnected
     * consumes it and starts the scan then.
     */
    private int pendingConnect = 0;

    // Starts a look on the bound look service, or remembers the request until the service is bound
    private void connectWhenReady() {
        if (lookService != null) {
            lookService.startLook();
        } else {
            pendingConnect = 1;
        }
    }

    /**
     * Holds lookService only while bound. A disconnect clears it, so the next connectWhenReady
     * queues the request instead of calling a stale service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            lookService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            lookService = ((BTLookService.LocalBinder) service).getService();
            if (pendingConnect == 1 && lookService != null) {
                pendingConnect = 0;
                lookService.startLook();
            }
        }
    };

    public void bindLookService() {
        Intent intentService = new Intent(appContext, BTLookService.class);
        // BIND_AUTO_CREATE creates the service if needed. The look callback is registered
        // statically on the service class, so it is in place whenever the service is created.
        appContext.bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
        BTLookService.setLookCallback(lookCallback);
    }

    /**
     * Created with no arguments, so it posts to the Looper of the thread that constructed this
     * manager; the delayed reconnect below runs there.
     */
    private Handler handler = new Handler();

    public int getConnectFlag() {
        return ConnectState.connectFlag;
    }

    /**
     * Returns 1 when the link is connected or still within its connect attempt in state 2, and 0
     * otherwise, including when a new attempt was just started or scheduled.
     */
    public int recoverConnection() {
        boolean delayTodo = false;
        if (connection == null) {
            int hasDevice = checkDevice();
            if (hasDevice == -1 || hasDevice == -2) {
                return 0;
            }
            connection = new BleGattDevice(device);
            if (connectCallbacks == null) {
                connectCallbacks = new ConnectCallbacks();
            }
            connection.setListener(connectCallbacks);
            connection.startReceiving(appContext, true);
            connection.connect(appContext);
        } else {
            if (connection.isConnected()) {
                Logger.d(TAG,  "Connection_Recovery  isConnected");
                return 1;
            }
            // In state 2 a connect is in progress. It is left alone until it times out, and then
            // it is replaced only after a delay.
            if (connection.getConnState() == 2) {
                if (connection.isConnectTimedOut()) {
                    delayTodo = true;
                } else {
                    return 1;
                }
            }
            int hasDevice = checkDevice();
            if (hasDevice == -1 || hasDevice == -2) {
                return 0;
            } else {
                if (delayTodo) {
                    Logger.d(TAG,  "Connection_Recovery  delayTodo");
                    // The GATT is closed at once but the replacement is built 3000 ms later.
                    // removeCallbacksAndMessages drops any earlier pending rebuild, so only the
                    // latest one runs.
                    connection.closeGatt();
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The null check skips the rebuild when disconnect or closeConnection
                            // cleared the connection during the delay.
                            if (connection != null) {
                                connection.reset();
                                connection.stopReceiving();
                                connection = null;
                                connection = new BleGattDevice(device);
                                if (connectCallbacks == null) {
                                    connectCallbacks = new ConnectCallbacks();
                                }
                                connection.setListener(connectCallbacks);
                                connection.startReceiving(appContext, true);
                                connection.connect(appContext);
                            }
                        }
                    }, 3000);
                } else {
                    connection.reset();
                    connection.stopReceiving();
                    connection = null;
                    connection = new BleGattDevice(device);
                    if (connectCallbacks == null) {
                        connectCallbacks = new ConnectCallbacks();
                    }
                    connection.setListener(connectCallbacks);
                    connection.startReceiving(appContext, true);
                    connection.connect(appContext);
                }

            }
        }
        Logger.d(TAG,  "Connection_Recovery=" + ConnectState.connectCount);
        return 0;
    }

    /**
     * Example with MAX_RETRY 4: failures one to four raise connectCount from 0 to 4 and reconnect
     * in place. The fifth sees 4, sets it to 5, disconnects and scans. After that both branches
     * are skipped until something resets the count.
     */
    public void retryConnect() {
        if (ConnectState.connectCount == ConnectConstants.MAX_RETRY) {
            ConnectState.connectCount++;
            ConnectState.stepFlag = StepCodes.STEP_NONE;
            disconnect();
            connectWhenReady();
        }
        // This second check runs after the first block, but when that block fired connectCount is
        // already 5, so both branches never run on the same call.
        if (ConnectState.connectCount < ConnectConstants.MAX_RETRY) {
            ConnectState.connectCount++;
            Logger.d(TAG,  "ReConnect=" + ConnectState.connectCount);
            recoverConnection();
            BtSessionManager.linkFailCount = 0;
        }
    }

    /**
     * With no connection, STATE_IDLE (1) is returned; otherwise the connection's own mode. The
     * data receiver treats 0 as its reply mode.
     */
    public int getConnectState() {
        if (connection == null) {
            return ConnectConstants.STATE_IDLE;
        }
        return connection.getMode();
    }

    /**
     * Returns 1 when DataParser finds parsed info for the saved address and 0 otherwise; either
     * way ConnectInfo.info is replaced whenever an address exists.
     */
    public int loadDeviceInfo() {
        String mac = getDeviceAddress();
        if (mac != null) {
            ConnectInfo.info = new DataParser().findByMac(mac);
            if (ConnectInfo.info.parsed != null) {
                return 1;
            }
        }
        return 0;

    }

    public static String getDeviceAddress() {
        return AddressStore.getAddress();
    }

    /**
     * Compares with the stored address before saveDevice overwrites it, and stores the result in
     * ConnectState.deviceChanged for connect to report once.
     */
    public static boolean isDifferentDevice(String newMac) {
        if (AddressStore.getAddress().equals(newMac)) {
            ConnectState.deviceChanged = false;
        } else {
            ConnectState.deviceChanged = true;
        }
        return ConnectState.deviceChanged;
    }

    /**
     * Reads and clears the flag in one call: it returns true at most once per change, and false
     * otherwise.
     */
    public static boolean consumeDeviceChanged() {
        if (ConnectState.deviceChanged) {
            ConnectState.deviceChanged = false;
            return true;
        } else {
            ConnectState.deviceChanged = false;
            return ConnectState.deviceChanged;
        }
    }

    public interface ConnectResultCallback {
        void ConnectResult(String state, String mac);
    }

    private static ConnectResultCallback connectResultCallback;

    public static void setConnectResultCallback(ConnectResultCallback cb) {
        connectResultCallback = cb;
    }

    public static String getDeviceName() {
        return AddressStore.getName();
    }

    public static String getDeviceType() {
        return AddressStore.getType();
    }

    /**
     * isDifferentDevice must run before setAddress; in the other order it would always compare the
     * new address with itself.
     */
    public static void saveDevice(String mac) {
        isDifferentDevice(mac);
        AddressStore.setAddress(mac);
    }

    public static void saveDeviceName(String name) {
        AddressStore.setName(name);
    }

    public static void saveDeviceType(String type) {
        AddressStore.setType(type);
    }

    public static void setKeys(String key, String uid) {
        appKey = key;
        userId = uid;
    }

    public static void setKeysWithToken(String key, String uid, String tokenStr) {
        appKey = key;
        userId = uid;
        token = tokenStr;
    }

    public void setProgressListener(Btv1Protocol.ProgressListener listener) {
        BtSessionManager.setListener(listener);
    }

    public void setDataListener(Btv1Protocol.DataListener listener) {
        BtSessionManager.setFrameHandler(listener);
    }

    /**
     * The session state is set to mode before the command is queued, and the value from
     * sendCommand is passed back unchanged.
     */
    public int sendPacket(int mode, int priority, String command, String payload, int timeout) {
        BtSessionManager.setState(mode);
        return BtSessionManager.sendCommand(priority, command, payload, timeout);
    }

    public int sendPackets(int priority, String command, String[] chunks, int timeout) {
        return BtSessionManager.sendCommands(priority, command, chunks, timeout);
    }

    public void resetRemote() {
        BtSessionManager.startSession(2);
    }

    /**
     * Maps a status message to ConnectState values and a StatusNotifier event, and always returns
     * null. Matching uses contains in a fixed order, so ManualDisconn is tested before Disconn,
     * which it also contains.
     */
    public String handleMessage(String inMsg) {
        Logger.d(TAG,  "------0   " + inMsg);
        if (inMsg.contains("start_Connect")) {
            ConnectState.step = StepCodes.STEP_CONNECTING;
            ConnectState.connectFlag = StepCodes.FLAG_SET;
            StatusNotifier.notify("Connecting");
            Logger.d(TAG,  "------1   " + inMsg);
        } else if (inMsg.contains("Connecting")) {
            ConnectState.step = StepCodes.STEP_CONNECTING;
            ConnectState.connectFlag = StepCodes.FLAG_SET;
            StatusNotifier.notify("Connecting");
            Logger.d(TAG,  "------2   " + inMsg);
        } else if (inMsg.contains("ConnFail")) {
            StatusNotifier.notify("ConnFail");
            ConnectState.step = StepCodes.STEP_FAILED;
            ConnectState.connectFlag = StepCodes.FLAG_CLEAR;
            retryConnect();
            Logger.d(TAG,  "------3   " + inMsg);
        } else if (inMsg.contains("ManualDisconn")) {
            ConnectState.step = StepCodes.STEP_MANUAL_DISCONN;
            ConnectState.connectFlag = StepCodes.FLAG_CLEAR;
            StatusNotifier.notify("close");
            Logger.d(TAG,  "------4   " + inMsg);
        } else if (inMsg.contains("Disconn")) {
            StatusNotifier.notify("Disconn");
            ConnectState.step = StepCodes.STEP_DISCONN;
            ConnectState.connectFlag = StepCodes.FLAG_CLEAR;
            retryConnect();
            Logger.d(TAG,  "------5   " + inMsg);
        } else if (inMsg.contains("ConnectTimeOut")) {
            StatusNotifier.notify("Disconn");
            ConnectState.step = StepCodes.STEP_DISCONN;
            ConnectState.connectFlag = StepCodes.FLAG_CLEAR;
            retryConnect();
            Logger.d(TAG,  "------6   " + inMsg);
        } else if (inMsg.contains("close")) {
            ConnectState.connectFlag = StepCodes.FLAG_CLEAR;
            StatusNotifier.notify("close");
            Logger.d(TAG,  "------7   " + inMsg);
            closeConnection();
        } else if (inMsg.contains("BLE_Gatt_OnOk")) {
            ConnectState.connectCount = 0;
            ConnectState.step = StepCodes.STEP_CONNECTED;
            ConnectState.connectFlag = StepCodes.FLAG_WAIT;
            ConnectState.stepFlag = StepCodes.STEP_NONE;
            StatusNotifier.notify("BT_BLE_Connected");
            BtSessionManager.pendingStep = 0;
            BtSessionManager.linkFailCount = 0;
            BtSessionManager.heartbeatMiss = 4;
            startTick();     //start Tick Thread .
            BtSessionManager.setMode(getConnectState(), "");
            Logger.d(TAG,  "------8   " + inMsg);

        }
        return null;
    }

    public void registerCallbacks() {
        BtSessionManager.registerSessions();
        BtSessionManager.setConnCallback(new BtSessionManager.BtLinkCallback() {
            @Override
            public boolean isConnected() {
                // Step values at or above STEP_CONNECTED make this return true;
                // STEP_MANUAL_DISCONN and STEP_CONNECTING make it return false.
                if (ConnectState.step < StepCodes.STEP_CONNECTED) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public int readByteCount() {
                if (connection != null) {
                    return connection.getReceivedLength();
                } else {
                    return 0;
                }
            }

            @Override
            public boolean requestReset(String state) {
                // Returns true only for the exact text "Reset RemoteDev" while a connection object
                // exists; nothing else happens here.
                if (state.equals("Reset RemoteDev")) {
                    if (connection == null) {
                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public interface BTM_RSISICallsback {
        void onSignal(int value);
    }

    /**
     * Counters updated by ConnectCallbacks: CntCount counts started attempts, CntOk_Count counts
     * GATT connections, DisCntCount counts disconnects, and CntSt is 1 between a connect and the
     * next disconnect.
     */
    public static class Stats {
        public static String MAC = "";
        public static int CntSt = 0;
        public static int CntCount = 0;
        public static int CntOk_Count = 0;
        public static int DisCntCount = 0;
        public static String logStr = "";
    }

    private class ConnectCallbacks extends BleGattDevice.DeviceListener {
        @Override
        void onConnectStarted(BleGattDevice ld) {
            if (gattCallback != null) {
                gattCallback.onStartConnect();
            }
            Stats.MAC = ld.getAddress();
            Stats.CntCount++;
        }

        @Override
        void onGattConnected(BleGattDevice condev) {
            if (gattCallback != null) {
                gattCallback.onConnectSuccess(condev, condev.gatt, 0);
            }
            Stats.MAC = condev.getAddress();
            Stats.CntOk_Count++;
            Stats.CntSt = 1;
        }

        @Override
        void onDisconnected(BleGattDevice ld, boolean manual) {
            if (gattCallback != null) {
                // The device's manualDisconnect field is what the callback receives as initiative.
                gattCallback.onDisConnected(ld.manualDisconnect, ld, 0);
            }
            Stats.DisCntCount++;
            Stats.CntSt = 0;
        }

        @Override
        void onServicesFound(BleGattDevice ld, List<BluetoothGattService> services) {
            // Each discovered service UUID is reported with its own onServices call, in list
            // order.
            if (services != null) {
                for (int i = 0; i < services.size(); i++) {
                    String uuid = services.get(i).getUuid().toString();
                    if (gattCallback != null) {
                        gattCallback.onServices(ld, uuid);
                    }
                }
            }
        }

        @Override
        boolean onGattEvent(BleGattDevice ld, String opType, int action, byte[] data) {

            String res = "";
            // Known GATT operation names map to short labels. Any other name leaves the label
            // empty but is still forwarded.
            if (opType.equals("onCharacteristicRead")) {
                res = "Read";
            } else if (opType.equals("onCharacteristicWrite")) {
                res = "Write";
            } else if (opType.equals("onCharacteristicChanged")) {
                res = "Notify";
            } else if (opType.equals("onDescriptorWrite")) {
                res = "DpWrite";
            } else if (opType.equals("onDescriptorRead")) {
                res = "DpRead";
            }
            boolean bOk = false;
            if (stateCallback != null) {
                // Action 0x02 opens a phase and passes its data, and the data handler's result
                // becomes the return value. Action -1 only closes the phase. Without a state
                // callback, false is returned.
                if (action == 0x02) {
                    stateCallback.onStateStart(res);
                    bOk = stateCallback.onStateData(res, data);
                }
                if (action == -1) {
                    stateCallback.onStateEnd(res);
                }
            }
            return bOk;
        }

        @Override
        boolean onCharacteristicEvent(String type, UUID suuid, UUID cuuid, byte[] data) {
            boolean bOk = false;
            if (dataCallback != null) {
                if (type.equals("onCharacteristicRead")) {
                    bOk = dataCallback.onRecieve(data);
                } else if (type.equals("onCharacteristicChanged")) {
                    bOk = dataCallback.onNotify(data);
                }
            }
            return bOk;
        }

        @Override
        void onRssiChanged(BleGattDevice ld, int rssi) {
            if (rssiCallback != null) {
                rssiCallback.onSignal(rssi);
            }
        }
    }


    private class LookCallback implements BTLookService.LookEventListener {
        @Override
        public void onStartFind() {
            Logger.d(TAG, "BTM_OnLookCallback------onStartFind");
        }

        @Override
        public void onStopFind() {
            Logger.d(TAG, "BTM_OnLookCallback------onStopFind");
        }

        @Override
        public void onBtOn() {
            Logger.d(TAG, "BTM_OnLookCallback------onBTON");
        }

        @Override
        public void onBtOff() {
            Logger.d(TAG, "BTM_OnLookCallback------onBTOFF");
            ConnectState.step = StepCodes.STEP_FAILED;
            ConnectState.connectFlag = StepCodes.FLAG_CLEAR;
            // 5 is above MAX_RETRY, so retryConnect neither reconnects nor scans while Bluetooth
            // is off; a later found device resets the count to 0.
            ConnectState.connectCount = 5;
            disconnect();
        }

        @Override
        public int onLookResult(String info, int code, BluetoothDevice dev) {
            // Only a FOUND result with a device starts a connect. The count is reset first so the
            // new link gets the full set of retries.
            if (info.equals("FOUND")) {
                if (dev != null) {
                    ConnectState.connectCount = 0;
                    connect(dev.getAddress());
                }
            }
            return 0;
        }
    }

    /**
     * Static guard so startTick starts the single thread only once; a Java Thread cannot be
     * started a second time.
     */
    public static boolean tickRunning = false;
    public TickThread tickThread = new TickThread();
    private int lastStep = 0;

    private class TickThread extends Thread {
        @Override
        public void run() {
            Logger.e("", "BT_TICK_RUN On");
            while (true) {
                ConnectState.tickCount++;
                // Cycles through 0 to 5: the count rises by 1 each second, and when it reaches 6
                // it returns to 0.
                if (ConnectState.tickCount > 5) {
                    ConnectState.tickCount = 0;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.i(TAG, "Connect_Step=" + ConnectState.step + " Connect_Cnt=" + ConnectState.connectCount
                        + " Connect_flag=" + ConnectState.connectFlag);
                if (ConnectState.step == StepCodes.STEP_MANUAL_DISCONN
                        || ConnectState.step == StepCodes.STEP_CONNECTING
                        || ConnectState.step == StepCodes.STEP_DISCONN
                        || ConnectState.step == StepCodes.STEP_FAILED) {
                    // stuckCount counts the seconds spent in one non-connected step. A step change
                    // resets it to 0, and in STEP_MANUAL_DISCONN it wraps back to 0 once it
                    // exceeds 20.
                    ConnectState.stuckCount++;
                    if (lastStep != ConnectState.step) {
                        lastStep = ConnectState.step;
                        ConnectState.stuckCount = 0;
                    }
                    if (ConnectState.stuckCount > 20 && ConnectState.step == StepCodes.STEP_MANUAL_DISCONN) {
                        ConnectState.stuckCount = 0;
                    }
                }

                // The session is ticked about once per second, only while the step is connected
                // and BtSessionManager reports a link.
                if (ConnectState.step == StepCodes.STEP_CONNECTED && BtSessionManager.isLinked()) {
                    BtSessionManager.tick();
                }
            }
        }
    }

    public void startTick() {
        if (!tickRunning) {
            tickThread.start();
            tickRunning = true;
        }
    }

    /**
     * A null context is ignored. Otherwise the context and the jihuo flag are stored and both
     * broadcast receivers are registered on that context.
     */
    public void initContext(Context ctx, boolean jihuo) {
        if (ctx == null) {
            return;
        }
        context = ctx;
        autoConnect = jihuo;
        registerReceivers(ctx);
    }

    public class MSwitcher_Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                // Status text arrives under Act_MsgSeg0 and goes to handleMessage. Incoming data
                // arrives under BtIndat_d0 and is routed by the connection mode.
                if ("tjdsmart.ACT_MSG".equals(action)) {
                    String inMsg = intent.getStringExtra("Act_MsgSeg0");
                    handleMessage(inMsg);
                } else if ("tjdsmart.BT_InDATA".equals(action)) {
                    String inData = intent.getStringExtra("BtIndat_d0");
                    if (getConnectState() == 0) {
                        BtSessionManager.handleReply(inData);
                    } else {
                        BtSessionManager.handleRaw(inData);
                    }

                }

            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void registerReceivers(Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tjdsmart.ACT_MSG");
        filter.addAction("tjdsmart.BT_InDATA");
        if (receiver == null) {
            receiver = new MSwitcher_Receiver();
        }
        // From Android 13 the receiver is registered as not exported, so only this app's own
        // broadcasts reach it; before that, senders must hold the permission from StatusNotifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter, StatusNotifier.permission(ctx), null);
        }
        IntentFilter bondFilter = new IntentFilter();
        bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        ctx.registerReceiver(bondReceiver, bondFilter);
    }

    public static BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            Logger.i(TAG, "Action ---> " + intent.getAction());
            try {
                // Switching on a null action or reading a missing device extra throws, and the
                // catch blocks below log that instead of letting it escape onReceive.
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device1 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int bondState = device1.getBondState();
                        // Only logs the bond state of the device in the broadcast; connection
                        // state is not touched here.
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            Logger.i(TAG, "已配对");
                        } else if (bondState == BluetoothDevice.BOND_BONDING) {
                            Logger.i(TAG, "正在配对");
                        } else if (bondState == BluetoothDevice.BOND_NONE) {
                            Logger.i(TAG, "还未配对");
                        }
                        break;
                    default:
                        break;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
