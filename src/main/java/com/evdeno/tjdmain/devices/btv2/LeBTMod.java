/*
 * Wraps Android BLE scanning in a lazily created singleton that caches one BluetoothAdapter and
 * reports results through a caller-supplied LeBTModScanCB. The adapter has to be obtained first,
 * through getAdapter2, getAdapterIfLeSupported or hasAdapter, because isEnabled and so startScan
 * fail while it is null. setScanCallback builds either a ScanCallback or a legacy LeScanCallback,
 * and each one filters results using shared state (filterType/filterValue, the filters list and
 * the dataOffset/dataLength/dataFormat settings) before forwarding them. startScan and stopScan
 * keep the scanRequested and scanning flags in step, and startTimedScan posts stopScanTask on a
 * Handler so that the scan ends after a timeout. matchesDevice is a separate name/address check
 * that does not feed into the scan callbacks.
 */
package com.evdeno.tjdmain.devices.btv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.evdeno.comm.utils.Logger;
import com.evdeno.comm.utils.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装蓝牙4.0 低功耗模式(BLE)的BLE扫描功能
 * Bluetooth Low Energy (BLE)
 * 用于扫扫描BLE设备
 *
 */
public class LeBTMod {
    /**
     * Filled lazily by getAdapter2 or getAdapterIfLeSupported and reused after that;
     * getRemoteDevice, startScan, stopScan and requestEnable read this field directly.
     */
    private BluetoothAdapter adapter; // Android的BT Adapter，代表本机的手机
    private BluetoothAdapter.LeScanCallback leScanCallback; // 旧版(LeScanCallback)扫描回调
    private ScanCallback scanCallback; // Android 5.0及以上版本的扫描回调

    private static LeBTMod instance = null;
    /**
     * Set before the adapter call in startScan and cleared by stopScan or on refusal; it stops a
     * second startScan from issuing another adapter call while the first is pending.
     */
    private volatile boolean scanRequested = false; // 是否请求扫描。 true表示已经发起扫描。
    /**
     * Becomes true only once startScan has handed the callback to the adapter; stopScan checks
     * this flag, not scanRequested, before it does anything.
     */
    private volatile boolean scanning = false;; // 是否正在扫描中。
    /**
     * Fallback used by resolveContext when a caller passes null; if it is null as well, the
     * context-taking methods return null, false or -1.
     */
    private static Context appContext; // 全局使用的context

    /**
     * Takes the class lock on every call, so two threads racing on first use cannot create two
     * instances.
     */
    public static LeBTMod getInstance() {
        synchronized (LeBTMod.class) {
            if (instance == null) {
                instance = new LeBTMod();
            }
        }
        return instance;
    }
    private LeBTMod() {
    }

    /**
     * 如果传入的context是空的，则尝试用默认的appContext
     * @param context
     * @return
     */
    private Context resolveContext(Context context)
    {
        // Prefers the caller's context and falls back to appContext; the result is null only when
        // both are null.
        Context ctx = context;
        if (context == null)
        {
            ctx = appContext;
            if (appContext == null)
            {
                return null;
            }
        }
        return ctx;
    }
    public boolean isEnabled() {
        // Reports false until some method has cached the adapter, even if Bluetooth is actually
        // on.
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }
    public boolean hasAdapter(Context context)
    {
        Context ctx = resolveContext(context); // 确定使用的context
        if (ctx == null)
        {
            return false;
        }
        // Used for its side effect as well: getAdapter2 caches the adapter, which later calls such
        // as requestEnable then read.
        if (getAdapter2(ctx) == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    /**
     * 判断系统版本是否是lollipop(v5.0)或之后版本，这个方法不会检查是否有权限，请自行处理
     * @return true - 是，false - 否
     */
    public boolean isLollipopOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }
    public boolean isScanning()
    {
        synchronized (this)
        {
            return this.scanning; //是否正在扫描
        }
    }
    public BluetoothAdapter getAdapter2(Context context) {
        Context ctx = resolveContext(context); // 确定使用的context
        if (ctx == null)
        {
            return null;
        }
        // 初使化BT管理者
        synchronized (this) {
            // Creates the adapter only on first use, under the instance lock; unlike
            // getAdapterIfLeSupported, it does not check for the LE feature.
            if (adapter == null) {
                BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = manager.getAdapter();
            }
        }
        return adapter;
    }
    /**
     * 获取Adapter，并检查是否支持BT LE
     * @return
     */
    public BluetoothAdapter getAdapterIfLeSupported(Context context) {
        Context ctx = resolveContext(context); // 确定使用的context
        if (ctx == null)
        {
            return null;
        }
        // 检查是否支持BLE
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return null;
        }
        // 初使化BT管理者
        BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // Reuses an adapter that is already cached; the LE feature check above runs on every call,
        // so a device without BLE gets null even when an adapter exists.
        if (adapter == null) {
            adapter = manager.getAdapter();
            if (adapter == null)
            {
                return null;
            }
        }
        return adapter;
    }
    /**
     * 获取远程设备（设备）如果不支持BLE，则会返回null
     * <p><i>
     * 通常用来获取要通信的目标设备，
     * </i></p>
     * @param macAddress 设备的MAC地址，例如"00:11:22:33:AA:BB"
     * @return 远程设备
     */
    public BluetoothDevice getRemoteDevice(Context context, String macAddress) {
        Context ctx = resolveContext(context); // 确定使用的context
        if (ctx == null)
        {
            return null;
        }
        // This call both confirms BLE support and makes sure the adapter field is set before it is
        // used on the next line.
        if (getAdapterIfLeSupported(ctx) == null)
        {
            return null;
        }
        BluetoothDevice remoteDev = adapter.getRemoteDevice(macAddress);
        if (remoteDev == null) {
            Logger.error("LeBTMod", "Device not found.  Unable to connect.");
            return null;
        }
        return remoteDev;
    }
    /**
     * onStoppedScan fires from stopScan, whether called directly or by the timed stop; onScanErr
     * always receives 4 in this class.
     */
    public interface LeBTModScanCB {
        void onStartedScan(); // 开始扫描
        void onStoppedScan(); // 停止扫描（被调用stopScan或扫描超时自动停止）
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, String scanInfo); // 扫描到设备，返回扫描信息

        void onScanErr(int errCode); // 扫描错误
    }
    /**
     * Inner filter entry: type 0 compares the device name exactly; type 1 is a hex byte string
     * searched for in the payload by the legacy callback.
     */
    public class ScanFilter
    {
        public int type = 0; // 0 - 匹配设备名 1 - 检查广播值包名;
        public String value = "";
        public ScanFilter(int Type, String Value) // 0 - 匹配设备名 1 - 检查广播值包名
        {
            this.type = Type;
            this.value = Value;
        }
    }
    /**
     * Filled by addFilters and read only by the legacy callback; the ScanCallback path ignores it.
     */
    private List<ScanFilter> filters = new ArrayList<ScanFilter>();
    private LeBTModScanCB callback; // 扫描回调
    /**
     * Created on the first startTimedScan call; stopScan clears every message on it, which also
     * cancels a pending timed stop.
     */
    private Handler handler; // 计时器的handler

    /**
     * Choosing the same callback object again changes nothing, even if bleScanAPI differs. Passing
     * null clears the listener but leaves the built scan callback in place, so results are dropped
     * until a new listener is set.
     */
    @SuppressLint("NewApi")
    public void setScanCallback(int bleScanAPI, LeBTModScanCB callback) // bleScanAPI = 1 且系统为5.0及以上时使用ScanCallback，否则使用LeScanCallback
    {
        if (this.callback != null && this.callback == callback) {
            return; // 已经设置该callback
        }
        this.callback = callback; // 切换新的callback
        if (this.callback == null) {
            return; // 这是清除动作
        }
        // The ScanCallback path needs both bleScanAPI 1 and Lollipop or later; in every other case
        // the legacy callback is built and scanCallback is nulled, which is how startScan and
        // stopScan tell which API to use.
        if (isLollipopOrLater() && bleScanAPI==1) {
            leScanCallback = null;
            if (scanCallback != null) {
                return; // 说明已经设置过了
            }
            // Built once per API switch; the callback body reads LeBTMod.this.callback on each
            // result, so a later listener change takes effect without rebuilding it.
            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if(isLollipopOrLater()){
                        byte[] payloadBytes = null;
                        if(result.getScanRecord()!=null)
                        {
                            payloadBytes = result.getScanRecord().getBytes();
                        }
                        if (LeBTMod.this.callback != null) {

                            String scanInfo = "";

                            // Filter type 1 here needs at least 32 payload bytes and compares the
                            // bytesToString form of bytes 28 to 31 with filterValue. For example,
                            // a 31-byte payload is dropped at once.
                            if ((!TextUtils.isEmpty(LeBTMod.this.filterValue)) && LeBTMod.this.filterType == 1) { // 1，广播包中的数据

                                if (payloadBytes == null || payloadBytes.length < 32) {
                                    return;
                                }
                                byte[] macBytes = new byte[4];
                                macBytes[0] = payloadBytes[28];
                                macBytes[1] = payloadBytes[29];
                                macBytes[2] = payloadBytes[30];
                                macBytes[3] = payloadBytes[31];
                                if (!PhoneNumberFormatter.bytesToString(macBytes).equals(LeBTMod.this.filterValue))
                                {
                                    return;
                                }

                            }
                            else if ((!TextUtils.isEmpty(LeBTMod.this.filterValue)) && LeBTMod.this.filterType == 2) { // 2，广播包中查找过滤值
                                if (payloadBytes == null) {
                                    return;
                                }
                                // Filter type 2 here decodes filterValue as hex and keeps the
                                // result only if those bytes appear anywhere in the payload. This
                                // is the reverse of the legacy callback, where type 1 searches and
                                // type 2 reads fixed positions.
                                byte[] bs = PhoneNumberFormatter.hexStringToBytes(LeBTMod.this.filterValue);
                                int idx = PhoneNumberFormatter.indexOf(payloadBytes, bs);
                                if (idx < 0) {
                                    return;
                                }
                            }

                            // With an empty filterValue or any type other than 1 or 2, every
                            // result reaches the listener; scanInfo is always empty on this path.
                            LeBTMod.this.callback.onLeScan(result.getDevice(), result.getRssi(),payloadBytes,
                                    scanInfo);
                        }
                    }

                }

                @Override
                public void onScanFailed(int errorCode) {
                    // SCAN_FAILED_ALREADY_STARTED is ignored because a scan is already delivering
                    // results; any other code becomes error 4, the same code startScan uses.
                    if (errorCode != SCAN_FAILED_ALREADY_STARTED) { // 已经开始扫描就别管
                        if (LeBTMod.this.callback != null) {
                            LeBTMod.this.callback.onScanErr(4); // 扫描失败的错误码，这里统一使用4
                        }
                    }
                }
            };
        } else {
            // Nulling scanCallback makes startScan and stopScan use startLeScan and stopLeScan
            // from now on.
            scanCallback = null;
            if (leScanCallback != null) {
                return; // 说明已经设置过了
            }
            // bleScanAPI不为1或系统低于5.0时走这个回调
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssiDbm, byte[] payloadBytes) {
                    Logger.debug("LeBTMod", "onscan DevName="+device.getName());
                    Logger.debug("LeBTMod", "onscan Addr="+device.getAddress());
                    Logger.debug("LeBTMod", "onscan  record=" + PhoneNumberFormatter.toHexString(payloadBytes));
                    if (LeBTMod.this.callback != null) { // 回调为空则不必继续了

                        // The three flags combine with OR at the end: a device is reported if any
                        // of a name filter, a payload match or a fixed-position match succeeds.
                        boolean nameMatch = false;
                        boolean addrMatch = false;
                        boolean boxMatch = false;
                        String scanInfo = "";
                        String name = device.getName();
                        // Each filters entry is checked. A type 0 entry is skipped for a device
                        // with no name, and a type 1 entry matches when its hex bytes occur
                        // anywhere in the payload.
                        for (int i = 0; i < filters.size(); i++)
                        {
                            ScanFilter filter = filters.get(i);
                            if ( (!TextUtils.isEmpty(name)) &&  filter.type == 0 ) // 0，名字
                            {
                                if (filter.value.equals(name))
                                {
                                    nameMatch = true;
                                }
                            }
                            else if ( filter.type == 1 )// 1，广播包中的数据
                            {
                                byte[] bs = PhoneNumberFormatter.hexStringToBytes(filter.value);
                                if (PhoneNumberFormatter.indexOf(payloadBytes, bs)>= 0) {
                                    addrMatch = true;

                                }
                            }
                        }

                        // When filterValue is set with type 1, this result replaces addrMatch, so
                        // a payload match from the filters list is cancelled if filterValue's
                        // bytes are not found.
                        if ((!TextUtils.isEmpty(LeBTMod.this.filterValue)) && LeBTMod.this.filterType == 1)
                        { // 1，广播包中的数据
                            Logger.debug("LeBTMod", "record="+PhoneNumberFormatter.toHexString(payloadBytes));
                            Logger.debug("LeBTMod", "Addr="+device.getAddress());
                            if (device.getAddress().equals("21:31:35:35:46:54"))
                            {
                                int a = 0;
                            }
                            if (PhoneNumberFormatter.indexOf(payloadBytes, PhoneNumberFormatter.hexStringToBytes(LeBTMod.this.filterValue))>=0) {
                                addrMatch = true;
                            } else {
                                addrMatch = false;
                            }
                        }
                        else if ((!TextUtils.isEmpty(LeBTMod.this.filterValue)) && LeBTMod.this.filterType == 2)
                        { // 2，广播包中固定位置的数据
                            Logger.debug("LeBTMod", "record="+PhoneNumberFormatter.toHexString(payloadBytes));
                            Logger.debug("LeBTMod", "Addr="+device.getAddress());
                            if (device.getAddress().equals("63:32:00:00:13:59"))
                            {
                                int a = 0;
                            }
                            int beginIdx = -1;

                            byte[] macBytes = new byte[4];
                            String mac04 = null;
                            // Only bytes 27 and 28 are copied; macBytes[2] and [3] stay zero, so
                            // filterValue has to equal the bytesToString form of those two bytes
                            // plus two zero bytes. A payload of 28 bytes or fewer never matches.
                            if (payloadBytes != null && payloadBytes.length > 28)
                            {
                                macBytes[0]=payloadBytes[27];
                                macBytes[1]=payloadBytes[28];
                                mac04 = PhoneNumberFormatter.bytesToString(macBytes);
                            }

                            // On a match, extraction starts from payload index 27.
                            if (mac04!= null && mac04.equals(LeBTMod.this.filterValue))
                            { // 找到，数据从位置27开始
                                addrMatch = true;
                                beginIdx =27;
                            }
                            if (beginIdx >= 0)
                            {
                                boxMatch = true;
                                // 从LeBTMod.this.dataOffset位置开始取数据
                                int idx;
                                byte[] dat01;
                                // A negative offset or length skips extraction, so scanInfo
                                // stays empty while the device is still reported as a match.
                                if (LeBTMod.this.dataOffset >=0 && LeBTMod.this.dataLength>=0)
                                {
                                    dat01 = new byte[LeBTMod.this.dataLength];
                                    // The index is 27 + dataOffset + j and has to stay at or below
                                    // 61 and inside the payload. For example, offset 2 and length
                                    // 4 read indices 29 to 32. With offset 30 and length 10, the
                                    // read reaches 62 and the method returns without reporting the
                                    // device.
                                    for (int j = 0; j < LeBTMod.this.dataLength; j++)
                                    {
                                        idx = beginIdx + LeBTMod.this.dataOffset + j;
                                        if (idx > 61 || idx >= payloadBytes.length)
                                        {
                                            Logger.debug("LeBTMod","idx="+idx+",idx is too long");
                                            return;
                                        }
                                        dat01[j] = payloadBytes[ idx ];
                                    }
                                    // Format 0 turns the bytes into a string and format 16 turns
                                    // them into hex text. Any other format leaves scanInfo
                                    // empty.
                                    if (LeBTMod.this.dataFormat == 0)
                                    {
                                        scanInfo = PhoneNumberFormatter.bytesToString(dat01);
                                    }
                                    else if (LeBTMod.this.dataFormat == 16)
                                    {
                                        scanInfo = PhoneNumberFormatter.toHexString(dat01);
                                    }
                                }
                            }
                            else
                            {
                                boxMatch = false;
                            }
                        }
                        // Only when there are no list filters and no filterValue are all devices
                        // reported; if filterValue is set with a type other than 1 or 2, nothing
                        // matches.
                        if (LeBTMod.this.filters.size() == 0 && (TextUtils.isEmpty(LeBTMod.this.filterValue))) {
                            nameMatch = true; // 如果没有过滤条件，直接允许上报
                        }
                        if (nameMatch == true || addrMatch == true || boxMatch == true) {
                            LeBTMod.this.callback.onLeScan(device, rssiDbm,payloadBytes,scanInfo);
                        }

                    }
                }
            };
        }
    }

    /**
     * 开始扫描
     *
     * @return
     */
    public synchronized boolean startScan()
    {
        synchronized (this)
        {
            // A call made while a scan is running or pending returns true at once; startTimedScan
            // relies on this to restart its timer without restarting the scan.
            if (this.scanning)
            {
                return true; // 如果正在扫描中。什么都不做
            }
            if (this.scanRequested)
            {
                return true; // 已经向设置下了扫描指令，什么都不做
            }
        }
        // False here only when the adapter is missing or Bluetooth is off; after this point the
        // method always returns true, and a refusal is reported only through onScanErr.
        if (!isEnabled())
        {
            return false;
        }

        // 调用扫面接口
        synchronized (this)
        {
            // scanRequested is set before the adapter call and is cleared in stopScan or when the
            // adapter refuses. While it stays true, later calls to startScan return true without
            // scanning again.
            this.scanRequested =true;
        }
        // The scanner runs the ScanCallback that setScanCallback built for API 1 (its failures
        // reach onScanFailed); otherwise the legacy adapter call runs leScanCallback.
        if (scanCallback != null)
        {
            // The scanner call has no return value to check, so this path always counts as
            // started; later failures arrive through onScanFailed.
            adapter.getBluetoothLeScanner().startScan(scanCallback);
        }
        // On refusal, both flags are cleared so that a later startScan can try again.
        if (scanCallback == null && !adapter.startLeScan(leScanCallback))
        {
            synchronized (this) {
                scanRequested = false;
                scanning = false;
            }
            if (callback != null)
            {
                callback.onScanErr(4); // 扫描失败统一用4
            }
        }
        else
        {
            synchronized (this) {
                scanning = true;
            }
            if (callback != null) // 回调扫描开始的消息
            {
                callback.onStartedScan();
            }
        }

        return true;
    }

    /**
     * 开始扫描，并设置扫面回调
     *
     * @param callback
     * @return
     */
    public synchronized boolean startScanWithCallback(LeBTModScanCB callback)
    {
        // Always passes 0, so a new listener switches to the legacy LeScanCallback; a listener
        // identical to the current one keeps whichever callback is already built.
        setScanCallback(0, callback);
        return startScan(); // 调用扫面接口
    }

    /**
     * 停止扫描，没有在扫描时什么都不做
     *
     */
    public synchronized void stopScan()
    {
        synchronized (this)
        {
            // A scan that was requested but never marked as scanning is not stopped here, and its
            // scanRequested flag stays set.
            if (scanning == false)
            {
                return; //如果没有在扫描，那么啥都不做
            }
        }
        // 调用扫描接口进行停止操作
        if (adapter != null && scanCallback != null)
        {
            // The same callback object that started the scan has to be passed to stop it; the
            // scanner is null-checked because getBluetoothLeScanner can return null once Bluetooth
            // is off.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(scanCallback);
        }
        else if (adapter != null)
        {
            adapter.stopLeScan(leScanCallback);
        }
        if (handler != null)
        {
            // Clears all pending messages, including the stopScanTask posted by startTimedScan, so
            // a manual stop is not followed by a second timed stop.
            handler.removeCallbacksAndMessages(null);
        }
        synchronized (this)
        {
            // Both flags are reset before the listener is told, so a listener that calls startScan
            // from onStoppedScan can start a fresh scan.
            scanRequested = false;
            scanning = false;
        }
        // 回调扫描停止的消息
        if (callback != null)
        {
            callback.onStoppedScan();
        }

    }

    /**
     * Posted with a delay by startTimedScan; it runs on the handler's thread and goes through the
     * normal stopScan path, including onStoppedScan.
     */
    private Runnable stopScanTask = new Runnable()
    {
        @Override
        public void run()
        {
            stopScan();
        }
    };

    public synchronized boolean startTimedScan(Context context, LeBTModScanCB callback, int timeoutMs) {
        // new Handler() binds to the calling thread's Looper, so the first call has to come from a
        // thread that has one, and the timed stop runs on that thread.
        if (handler == null) {
            handler = new Handler();
        }
        Context ctx = resolveContext(context); // 确定使用的context
        if (ctx == null) {
            return false;
        }
        if (getAdapterIfLeSupported(ctx) == null) {
            return false;
        }
        // startScanWithCallback replaces the listener and forces the legacy scan API.
        if (!startScanWithCallback(callback)) {
            return false;
        }
        // Any earlier countdown is dropped first. For example, a call with 10000 followed by a
        // call with 5000 two seconds later stops the scan 5000 ms after the second call.
        handler.removeCallbacks(stopScanTask);
        handler.postDelayed(stopScanTask, timeoutMs);
        return true;
    }

    /**
     *  -1 - 不支持蓝牙
     * @param activity
     */
    public int requestEnable(Activity activity) {
        // Returns -1 when there is no context or no adapter.
        Activity act = (Activity) resolveContext(activity); // 确定使用的context
        if (act == null) {
            return -1; // 不支持蓝牙
        }
        if (!hasAdapter(act))
        {
            return -1;
        }
        // 如果未开启BT，请求用户开户
        if (!adapter.isEnabled()) {
            // Request code 1 goes to the activity's onActivityResult; this method returns right
            // away without waiting for the user's answer.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivityForResult(enableBtIntent, 1);
        }
        // 1 means an adapter exists, not that Bluetooth is on.
        return 1; // 支持蓝牙
    }

//--------过滤设置------------------------
     private int filterType = 0; // 过滤类型
private String filterValue = ""; // 过滤值

    private int dataOffset = 0; // 从回调中读取广播包数据的开始位移
    private int dataLength = 0; // 从回调中读取广播包数据的长度
    private int dataFormat = 0; // 从回调中读取广播包数据的格式

    /**
     * A null value is ignored and the previous type and value stay. An empty string turns the
     * filter off, because every check tests filterValue with isEmpty.
     */
    public void setDataFilter(int type, String value) {
        if (value != null) {
            this.filterType = type;
            this.filterValue = value;
        }
    }
    /**
     * No range check is done here. The values are read only by the legacy type 2 path, where a
     * negative offset or length skips extraction.
     */
    public void setDataFormat(int offset, int len, int format) {
        this.dataOffset = offset;
        this.dataLength = len;
        this.dataFormat = format;
    }
    /**
     * 批量添加扫描过滤条件。
     *
     * @param filterType 过滤类型。0-根据名字过滤；1-根据广播包过滤
     * @param filterValue 过滤时的值。如果filterType是名字过滤，则此处是设置的名字，多个名字，数组的多个元素；
     *                    如果filterType是广播包过滤，则要将广播包转换成字节数组中每个字节以空格分隔的字符串格式。
     *                    例如："00 20 03 00 46 50 50 56 24 37 0D 58 03 4A 01 4A 20 04 50 00 50 23 16 00 51 1E 55 13 0C A6 6B A0"
     */
    public void addFilters(int filterType, String[] filterValue) {
        // Only entries already in the list with the same type and value are skipped. Duplicates
        // within the array itself are each added: with (0,"A") stored, adding type 0 {"A","B","B"}
        // gives marks {1,0,0} and adds "B" twice.
        if (filterValue != null && filterValue.length > 0) {
            int[] marks = new int[filterValue.length]; // 标记，0-不存在，1表表已经添加
            for (int i = 0; i < marks.length; i++) {
                marks[i] = 0; // 先全部置零，表式全部没有添加
            }
            // 找到已经添加的，做个标记
            for (int i = 0; i < filters.size(); i++) {
                ScanFilter filter = filters.get(i);
                // 遍历传进来的过滤器，是否在已经存在的过滤器中
                for (int j = 0; j < filterValue.length; j++) {
                    if (filter.value.equals(filterValue[j])&&
                            filter.type == filterType) {
                        marks[j] = 1; // 说明第j个要添加的过滤条件已经存在
                    }
                }
            }
            for (int i = 0; i < marks.length; i++) {
                if (marks[i] == 0) {
                    filters.add(new ScanFilter(filterType, filterValue[i]));
                }
            }
        }
    }
    private boolean filterFlag;

    /**
     * Read only by matchesDevice; empty means that part of the device filter is not set.
     */
    private String addressFilter = "";
    private String nameFilter = "";

    /**
     * 设置设备过过滤
     *
     * @param name 名字过滤
     * @param address 地址过滤
     */
    public void setDeviceFilter(String name, String address) {
        this.nameFilter = name;
        this.addressFilter =address;
    }
    public boolean matchesDevice(BluetoothDevice device) {
        // Each flag is 0 when its filter is empty, -1 when a filter is set but the device has no
        // value for it, and 1 when both are present. The match flags record exact equality.
        int nameFlag = -1, addressFlag = -1;

        String name = device.getName();
        String address = device.getAddress();

        boolean nameMatch = false;
        boolean addressMatch = false;
        // -------名字项匹配
        if (TextUtils.isEmpty(nameFilter)) {
            nameFlag = 0; // 空
        } else {
            if (TextUtils.isEmpty(name)) { // 过滤一个空 名字
                nameFlag = -1;
            } else { //过滤一个名字
                nameFlag = 1;
                // 比较扫描到的设备名字和要过滤的名字，是否相等
                if (name.equals(nameFilter)) {
                    nameMatch = true;
                }
            }
        }
        // ------地址项匹配
        if (TextUtils.isEmpty(addressFilter)) {
            addressFlag = 0; // 空
        } else {
            if (TextUtils.isEmpty(address)) { // 过滤一个空地址
                addressFlag = -1;
            } else { //过滤一个地址
                addressFlag = 1;
                // 比较扫描到的设备地址和要过滤的地址，是否相等
                if (address.equals(addressFilter)) {
                    addressMatch = true;
                }
            }
        }
        // A name flag of 0 or -1 leaves the result to the address, so both filters empty gives
        // false, not match-all. With nameFilter "X" and no address filter, the result is name
        // equality alone; with both set, both have to match.
        if (nameFlag == 0
                || nameFlag == -1) { // 名字为空，或过滤一个空名字
            if (addressFlag == -1) { // 一个是非法的
                return false;
            } else if (addressFlag == 0) { // 都是空什么都不滤
                return false;
            } else if (addressFlag == 1) {
                return addressMatch;
            }
        } else if (nameFlag == 1) { // 过滤一个名字
            if (addressFlag == -1) { // 一个是非法的
                return nameMatch;
            } else if (addressFlag == 0) { // 地址为空，只看名字
                return nameMatch;
            } else if (addressFlag == 1) {
                return (nameMatch && addressMatch);
            }
        }
        return false;
    }
}
