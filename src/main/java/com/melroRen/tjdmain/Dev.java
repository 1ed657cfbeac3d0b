/*
 * Static facade over the Bluetooth layer. Identity getters read device codes from AddressStore,
 * and the feature checks turn those hex codes into bits with ByteToBits. Scan calls go to the
 * LeBTMod singleton, and connect calls save the device's MAC, name and type through BTManager
 * before connecting. Feature checks return true only after IsSynInfo reports synced info and the
 * type code carries the expected vendor prefix. One static Handler holds delayed connects, and
 * each connect path clears it first, so at most one posted connect is waiting at any time.
 */
package com.melroRen.tjdmain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.devices.DeviceSupport;
import com.evdeno.tjdmain.devices.UiListenerRegistry;
import com.evdeno.tjdmain.devices.btv1.BtSessionManager;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.devices.btv2.LeBTMod;
import com.melroRen.tjdmain.utils.ByteToBits;

public class Dev {

    public static final String TAG = "Dev";

    /**
     * Each getter reads AddressStore on every call with no caching, so results follow whatever
     * device info was last stored there.
     */
    public static String get_VendorCode(){
        return AddressStore.getVendorCode();
    }

    public static String get_DevTypeReserveCode(){
        return AddressStore.getDevTypeReserveCode();
    }

    public static String get_TypeCode(){
        return AddressStore.getTypeCode();
    }

    public static String get_HWVerCode(){
        return AddressStore.getHwVerCode();
    }

    public static String get_SWVerCode(){
        return AddressStore.getSwVerCode();
    }

    // ======================== UI listener ========================
    public static final String L4UI_PageDATA_MAIN      = "Ui_PageData_Main";
    public static final String L4UI_PageDATA_HEALTH    = "Ui_PageData_Health";
    public static final String L4UI_PageDATA_TODAY     = "Ui_PageData_Today";
    public static final String L4UI_PageDATA_PEDO      = "Ui_PageData_Pedo";
    public static final String L4UI_PageDATA_SLEEP     = "Ui_PageData_Sleep";
    public static final String L4UI_PageDATA_HEARTRATE = "Ui_PageData_Heartrate";
    public static final String L4UI_PageDATA_BLOODPRESS= "Ui_PageData_Bloodpress";
    public static final String L4UI_PageDATA_BLDOXYGEN = "Ui_PageData_BldOxyGen";
    public static final String L4UI_PageDATA_TEMPT     = "Ui_PageData_Tempt";

    public static final int L4UI_DATA_PEDO = 0x01;
    public static final int L4UI_DATA_SLEEP = 0x02;
    public static final int L4UI_DATA_HEARTRATE = 0x03;
    public static final int L4UI_DATA_BLOODPRESS = 0x04;
    public static final int L4UI_DATA_SyncProgress = 200;

    public interface ConnectReslutCB{
        abstract public void OnConnectReslut(boolean connected, BluetoothDevice device);
        abstract public void OnNewDev(String tag, String Tip);
    }

    public static final int REQUEST_ENABLE = 1;

    /**
     * Constants 1 to 16 are distinct powers of two, but CONNECT_TMO is 20 (16 + 4). States should
     * therefore be compared with ==, as Try_Connect and Connect do, not tested as bit masks.
     */
    public static final int L4CONN_STATE_IDLE = 1;
    public static final int L4CONN_STATE_CONNECTING = 2;
    public static final int L4CONN_STATE_CONNECTED = 4;
    public static final int L4CONN_STATE_DISCONNECTING = 8;
    public static final int L4CONN_STATE_CLOSED = 16;
    public static final int L4CONN_STATE_CONNECT_TMO = 20;

    /**
     * UpdateUiDo passes the event type and message to UpdateUi unchanged, so a subclass only
     * implements UpdateUi.
     */
    public static abstract class UpdateUiListenerImpl extends UiListenerRegistry.UpdateUiListener {
        public abstract void UpdateUi(int nType, String Msg);
        @Override
        public void UpdateUiDo(int eventType, String msg) {
            UpdateUi(eventType, msg);
        }
    }

    public static void SetUpdateUiListener(String tag, UpdateUiListenerImpl cb) {
        UiListenerRegistry.register(tag, cb);
    }

    public static void SetUpdateUiListener(String tag, UpdateUiListenerImpl cb, int nNeedProgressCB) {
        UiListenerRegistry.register(tag, cb, nNeedProgressCB);
    }

    public static void EnUpdateUiListener(UpdateUiListenerImpl cb, int enable) {
        UiListenerRegistry.enable(cb, enable);
    }

    public static boolean IsSynInfo() {
        return DeviceSupport.isSynInfo();
    }

    public static boolean IsSupportFunc(int nFunc) {
        return DeviceSupport.isSupported(nFunc);
    }

    /**
     * Sets the shared static fields BtSessionManager.linkUp and pendingStep to 0, which affects
     * every reader of them.
     */
    public static void ResetSyn() {
        BtSessionManager.linkUp = 0;
        BtSessionManager.pendingStep = 0;
    }

    /**
     * 检查某项功能是否存在（对应bit为0: 存在，1: 不存在）
     */
    public static boolean IsFunction(int func_id){
        // Only the second byte of the reserve code (characters 2–3) is read, and a 0 entry means
        // the feature exists. func_id 1, 2, 4, 5, 6, 7 and 8 map to bit indexes 7, 6, 4, 3, 2, 1
        // and 0. Any other id, including 3, returns false, as do unsynced info, a type code
        // shorter than 8, a non-matching vendor prefix, or a reserve code shorter than 4. Non-hex
        // characters make parseInt throw NumberFormatException.
        if(IsSynInfo()){
            String SrcCode1 =  get_TypeCode();
            if(SrcCode1.length() >= 8){
                String SubString1 = SrcCode1.substring(0, 2);
                if(SubString1.equals(BaseContents.DEV_VendorCode_PHY)){
                    String SrcCode = get_DevTypeReserveCode();
                    if(SrcCode.length() >= 4){
                        // The cast keeps the low 8 bits: "F5" parses to 245 and becomes byte -11
                        // with the same bit pattern.
                        byte Value = (byte)Integer.parseInt(SrcCode.substring(2, 4), 16);
                        byte[] byteValue = ByteToBits.toBits(Value);

                        if(func_id == 1){
                            if(byteValue[7] == 0){
                                return true;
                            }
                        }else if(func_id == 2){
                            if(byteValue[6] == 0){
                                return true;
                            }
                        }else if(func_id == 4){
                            if(byteValue[4] == 0){
                                return true;
                            }
                        }
                        else if(func_id == 5){
                            if(byteValue[3] == 0){
                                return true;
                            }
                        }
                        else if(func_id == 6){
                            if(byteValue[2] == 0){
                                return true;
                            }
                        }
                        else if(func_id == 7){
                            if(byteValue[1] == 0){
                                return true;
                            }
                        }
                        else if(func_id == 8){
                            if(byteValue[0] == 0){
                                return true;
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    /***
     * 检测计步、睡眠功能分支，对应位为1则表示该分支进行转化。
     * @param func_id  1 计步  2 睡眠
     * @return
     */
    public static boolean IsFunction_Branch(int func_id){
        // Unlike IsFunction, a 1 entry means the branch applies, and the source is
        // L4M.GetFunDiscern() rather than the reserve code. func_id 1 reads index 7 and func_id 2
        // reads index 6; anything else returns false.
        if(IsSynInfo()){
            String SrcCode1 =  get_TypeCode();
            if(SrcCode1.length() >= 8){
                String SubString1 = SrcCode1.substring(0, 2);
                if(SubString1.equals(BaseContents.DEV_VendorCode_PHY)){
                    String SrcCode = L4M.GetFunDiscern();

                    if(!TextUtils.isEmpty(SrcCode)) {
                        // A single hex digit is left-padded, so "5" becomes "05". Longer strings
                        // are parsed whole and the byte cast keeps only the low 8 bits, so "1F3"
                        // becomes 0xF3.
                        if (SrcCode.length() < 2) {
                            SrcCode = "0" + SrcCode;
                        }
                        byte Value = (byte) Integer.parseInt(SrcCode, 16);
                        byte[] byteValue = ByteToBits.toBits(Value);

                        if (func_id == 1) {
                            if (byteValue[7] == 1) {
                                return true;
                            }
                        } else if (func_id == 2) {
                            if (byteValue[6] == 1) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * All four bytes are parsed, but only the last one is tested: true when all three bits of 0x1C
     * are set. For example, a last byte of 1C or FC gives true, while 0C gives false. The code
     * must have at least eight characters, because substring(6, 8) throws on a shorter non-empty
     * string.
     */
    public static boolean IsWallCircle(){
        boolean is18 = false;
        byte proId [] = new byte[4];
        if(Dev.IsSynInfo()){
            String Code = Dev.get_TypeCode();
            if(!TextUtils.isEmpty(Code)){
                proId[0] = (byte)Integer.parseInt(Code.substring(0, 2), 16);
                proId[1] = (byte)Integer.parseInt(Code.substring(2, 4), 16);
                proId[2] = (byte)Integer.parseInt(Code.substring(4, 6), 16);
                proId[3] = (byte)Integer.parseInt(Code.substring(6, 8), 16);
                if((proId[3]&0x1C) == 0x1C){
                    is18 = true;
                }
            }
        }
        return is18;
    }

    /***
     *  仅P1屏设备：检查某项功能是否存在（对应bit为0: 存在）
     */
    public static boolean IsFunction_Type0(int func_id){
        // Same bit mapping as IsFunction, but only for type codes starting with
        // DEV_VendorCode_PHY_Wall_P1 and only for func_id 1, 2 and 4. Every other type code
        // returns false.
        if(IsSynInfo()){
            String SrcCode1 =  get_TypeCode();
            if(SrcCode1.length() >= 8){
                String SubString1 = SrcCode1.substring(0, 2);
                if(SubString1.equals(BaseContents.DEV_VendorCode_PHY)){
                    String SrcCode = get_DevTypeReserveCode();
                    if(SrcCode.length() >= 4){
                        byte Value = (byte)Integer.parseInt(SrcCode.substring(2, 4), 16);
                        byte[] byteValue = ByteToBits.toBits(Value);
                        if(SrcCode1.substring(0, 4).equals(BaseContents.DEV_VendorCode_PHY_Wall_P1)){
                            if(func_id == 1){
                                if(byteValue[7] == 0){
                                    return true;
                                }
                            }else if(func_id == 2){
                                if(byteValue[6] == 0){
                                    return true;
                                }
                            }else if(func_id == 4){
                                if(byteValue[4] == 0){
                                    return true;
                                }
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * The complement of IsFunction_Type0: P1 type codes always return false. Other codes with the
     * same vendor prefix use the func_id 1, 2 and 4 mapping, with 0 meaning present.
     */
    public static boolean IsFunction_Type1(int func_id){
        if(IsSynInfo()){
            String SrcCode1 =  get_TypeCode();
            if(SrcCode1.length() >= 8){
                String SubString1 = SrcCode1.substring(0, 2);
                if(SubString1.equals(BaseContents.DEV_VendorCode_PHY)){
                    String SrcCode = get_DevTypeReserveCode();
                    if(SrcCode.length() >= 4){
                        byte Value = (byte)Integer.parseInt(SrcCode.substring(2, 4), 16);
                        byte[] byteValue = ByteToBits.toBits(Value);
                        if(SrcCode1.substring(0, 4).equals(BaseContents.DEV_VendorCode_PHY_Wall_P1)){
                            return false;
                        }else{
                            if(func_id == 1){
                                if(byteValue[7] == 0){
                                    return true;
                                }
                            }else if(func_id == 2){
                                if(byteValue[6] == 0){
                                    return true;
                                }
                            }else if(func_id == 4){
                                if(byteValue[4] == 0){
                                    return true;
                                }
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when info is synced, the type code has at least eight characters, and its first
     * two equal DEV_VendorCode_TELINK.
     */
    public static boolean IsTelink(){
        if(IsSynInfo()){
            String SrcCode1 =  get_TypeCode();
            if(SrcCode1.length() >= 8){
                String SubString1 = SrcCode1.substring(0, 2);
                if(SubString1.equals(BaseContents.DEV_VendorCode_TELINK)){
                    return true;
                }
            }
        }
        return false;
    }

    public static interface BTScanCB extends com.evdeno.tjdmain.devices.btv2.LeBTMod.LeBTModScanCB {//蓝牙扫描设备时的回调
    }

    /**
     * Returns whatever int LeBTMod.requestEnable gives; this facade does not interpret it.
     */
    public static int BTCheckOn_AskResult(Activity act){
        return com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().requestEnable(act);
    }

    public static BluetoothAdapter FastCheckAdapter(Context ctx){
        return com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().getAdapterIfLeSupported(ctx);
    }

    public static void SetScanFilterLi(int filterType, String[] filterValues){
        com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().addFilters(filterType,  filterValues);
    }

    public static void SetScanFilter(int filterType, String filterValue){
        com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().setDataFilter(filterType,  filterValue);
    }

    public static void SetScanFilter_GetInfo(int offset, int length, int format){
        com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().setDataFormat(offset, length, format);
    }

    public static boolean StartScan(final BTScanCB cb){
        return com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().startScanWithCallback(cb);
    }

    public static boolean StartScan(Context context, final BTScanCB cb, int delay){
        return com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().startTimedScan(context, cb, delay);
    }

    public static void StopScan(){
        com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().stopScan();
    }

    public static boolean isScanning(){
        return com.evdeno.tjdmain.devices.btv2.LeBTMod.getInstance().isScanning();
    }

    /**
     * Returns null whenever BTManager has no connection object, so callers must null-check.
     */
    public static BluetoothDevice getRemoteBTDev(){
        if(BTManager.getInstance().connection != null){
            return BTManager.getInstance().connection.getDevice();
        }else{
            return null;
        }
    }

    //BTManager处于处于active状态
    public static boolean RemoteLeAEDevExists(){
        if(BTManager.getInstance().connection != null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Both setters forward fixed parameter pairs to the connection and do nothing when no remote device
     * exists yet.
     */
    public static void setNotilS(){
        if(BTManager.getInstance().connection != null){
            BTManager.getInstance().connection.setSendTiming(80, 1000);
        }
    }
    public  static  void setNotice(){
        if(BTManager.getInstance().connection != null){
            BTManager.getInstance().connection.setSendTiming(100, 0);
        }
    }

    /**
     * These three accessors dereference the connection without a check, so call RemoteLeAEDevExists()
     * first or a NullPointerException results.
     */
    public static boolean RemoteDev_isConnected(){
        return BTManager.getInstance().connection.isConnected();
    }

    public static int getRemoteDev_ConnectSt(){
        return BTManager.getInstance().connection.getConnState();
    }

    public static void RemoteDev_CloseManual(){
        BTManager.getInstance().connection.disconnectByUser();
    }


    /**
     * Created when Dev is first loaded, so it binds to that thread's Looper. Dev must first be
     * touched on a thread that has one, such as the main thread.
     */
    private static Handler mHandler = new Handler();
    private static ConnectReslutCB mConnectReslutCB = null;

    @SuppressLint("MissingPermission")
    public static boolean Try_Connect(BluetoothDevice device, String type, ConnectReslutCB connectReslutCB){
        Log.w(TAG, "Try_Connect :" + device.getName() + "--" + device.getAddress() + "--" + type);
        // The callback lives in one static field and each call replaces it. The BTManager callback
        // reads the field when it fires, so OnNewDev always reaches the most recently passed
        // callback.
        mConnectReslutCB = connectReslutCB;
        BTManager.setConnectResultCallback(new BTManager.ConnectResultCallback() {
            @Override
            public void ConnectResult(String tag, String Tip) {
                if(mConnectReslutCB != null) {
                    mConnectReslutCB.OnNewDev(tag, Tip);
                }
            }
        });
        // If a link is already up or in progress, the caller gets connected=true and false is
        // returned without starting a new attempt.
        if (BTManager.getInstance().connection != null &&
                (BTManager.getInstance().connection.isConnected() || BTManager.getInstance().connection.getConnState() == L4CONN_STATE_CONNECTING)){
            if(mConnectReslutCB != null) {
                mConnectReslutCB.OnConnectReslut(true, device);
            }
            return false;
        }else{
            // This branch runs only when the state is not CONNECTING, so the Connect call below
            // always proceeds, and true is returned after the caller has been told
            // connected=false.
            if(mConnectReslutCB != null) {
                mConnectReslutCB.OnConnectReslut(false, device);
            }
            Connect(device, type);
        }
        return true;
    }

    public static boolean Try_Connect(BluetoothDevice device, ConnectReslutCB connectReslutCB){
        return Try_Connect(device, "", connectReslutCB);
    }

    @SuppressLint("MissingPermission")
    public static boolean Cache_Connect(BluetoothDevice device, String type){
        Log.w(TAG, "Cache_Connect timeTo:" + device.getName() + " " + device.getAddress() + " " + type);
        // The device is only staged in BTManager's static keys here, and nothing is saved yet.
        BTManager.setKeys(device.getName(), device.getAddress());
        BTManager.setKeysWithToken(device.getName(), device.getAddress(), type);
        // Cancels any earlier delayed connect from this class, so only the latest posted one runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // userId, appKey and token are read when the runnable runs, 3000 ms later, not
                // when it was posted. Another setKeys call in that window changes what gets saved
                // and connected.
                BTManager.saveDevice(BTManager.userId);  //保存mac
                BTManager.saveDeviceName(BTManager.appKey); //保存设备名
                BTManager.saveDeviceType(BTManager.token);

                BTManager.getInstance().connect(BTManager.userId);
            }
        }, 3000);
        return true;
    }

    public static boolean Cache_Connect(BluetoothDevice device){
        return Cache_Connect(device, "");
    }

    @SuppressLint("MissingPermission")
    public static boolean Connect(BluetoothDevice device, String type){
        // Skipped while a connection is in progress. Otherwise it cancels any delayed
        // connect and persists MAC, name and type before connecting, so the stored device always
        // matches the attempted one.
        if(BTManager.getInstance().connection == null || BTManager.getInstance().connection.getConnState() != L4CONN_STATE_CONNECTING){
            Log.w(TAG, "Connect clean and do:" + device.getName() + " " + device.getAddress() + " " + type);
            // Cancels any delayed connect from Cache_Connect or Connect(mac, name), so it cannot
            // later overwrite the device saved here.
            mHandler.removeCallbacksAndMessages(null);
            BTManager.saveDevice(device.getAddress());  //保存mac
            BTManager.saveDeviceName(device.getName()); //保存设备名
            BTManager.saveDeviceType(type);
            BTManager.getInstance().connect(device.getAddress());
            return true;
        }else{
            Log.w(TAG, "Connect ignore:" + device.getName() + " " + device.getAddress() + " " + type);
            return false;
        }
    }

    /**
     * String-based twin of Connect(device, type) with the same CONNECTING check, cancellation and
     * save order.
     */
    public static boolean Connect(String mac, String devName, String devType){
        if(BTManager.getInstance().connection == null || BTManager.getInstance().connection.getConnState() != L4CONN_STATE_CONNECTING){
            Log.w(TAG, "Connect clean and do:" + devName + " " + mac + " " + devType);
            mHandler.removeCallbacksAndMessages(null);
            BTManager.saveDevice(mac);  //保存mac
            BTManager.saveDeviceName(devName); //保存设备名
            BTManager.saveDeviceType(devType);
            BTManager.getInstance().connect(mac);
            return true;
        }else{
            Log.w(TAG, "Connect ignore:" + devName + " " + mac + " " + devType);
            return false;
        }
    }

    //call to clear connected memory
    public static boolean ClearConnectedDevice(){
        // Saves empty strings for MAC, name and type but does not cancel pending Handler posts. A
        // delayed connect already posted can still save and connect a device after this returns,
        // and the method always returns true.
        BTManager.saveDevice("");  //保存mac
        BTManager.saveDeviceName(""); //保存设备名
        BTManager.saveDeviceType("");
        return true;
    }

    /**
     * There is no CONNECTING check. After 2000 ms it saves the MAC, connects, then saves the name;
     * the device type is left unchanged.
     */
    public static void Connect(final String mac, final String name){
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BTManager.saveDevice(mac);  //保存mac
                BTManager.getInstance().connect(mac);
                BTManager.saveDeviceName(name); //保存设备名
            }
        }, 2000);
    }

    public static BluetoothDevice GetRemoteDevice(String address){
        // A null or empty address returns null. Otherwise getDefaultAdapter returns null on
        // hardware without Bluetooth, and getRemoteDevice throws IllegalArgumentException for a
        // malformed MAC string.
        if (!TextUtils.isEmpty(address)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter.getRemoteDevice(address);
        }
        return null;
    }
}
