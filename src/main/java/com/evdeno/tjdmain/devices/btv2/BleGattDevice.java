/*
 * Wraps one Android BluetoothDevice as a GATT client. connect() opens the link, and the inner
 * GattCallback moves mConnState from 2 to 4, starts service discovery, resolves the write and
 * notify characteristics and enables notifications; on loss it closes the client and returns the
 * state to 1. Outgoing commands arrive as direct calls, local broadcasts or NetRelay "toDev" data,
 * and are written either at once or through CommandQueue, which advances on the successful-write
 * event from onCharacteristicWrite. Incoming reads and notifications go to NetRelay and then the
 * DeviceListener; whatever the listener does not claim is hex-encoded or reassembled and
 * rebroadcast. A 15-second handler timer flags connections that never reach service discovery.
 */
package com.evdeno.tjdmain.devices.btv2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.evdeno.comm.net.NetRelay;
import com.evdeno.comm.utils.Logger;
import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.icentre.StatusNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE GATT device.
 * Responsible for low-level BluetoothGatt operations and data buffering.
 */
public class BleGattDevice {

    /* 基本数据 */
    /** 蓝牙设备 */
    protected BluetoothDevice device;
    /** 蓝牙GATT对象 */
    protected BluetoothGatt gatt;
    /** 设备名称 */
    protected String name;
    /** 设备MAC地址 */
    protected String address;
    /** 设备RSSI信号强度 */
    protected int rssi;
    /** GATT连接回调 */
    private GattCallback gattCallback = new GattCallback();
    /** 已发现的GATT服务列表 */
    protected List<BluetoothGattService> services;
    /** 最后接收数据 */
    protected byte[] lastData;
    /** 接收数据缓冲 */
    String receivedText = "";
    /** 设备类型 */
    protected int deviceType;
    /** 异步事件监听代理 */
    private DeviceListener listener;

    /*------连接状态-------------*/
    /* 设备连接状态 */
    private int mConnState = 1;
    /**
     * 获取设备连接状态
     * @return 1未连接, 2连接中, 4已连接, 8断开中, 16已关闭
     */
    public int getConnState() { return mConnState; }

    /**
     * Reads the state under stateLock, the same lock that connect, disconnect and the connection
     * callbacks hold while changing it. Only state 4 counts, so a device that is connecting (2) or
     * disconnecting (8) reports false.
     */
    public boolean isConnected() {
        synchronized (stateLock) {
            return mConnState == 4;
        }
    }

    /*------常量/选项--------------*/
    private final Object stateLock = new Object();
    private final Object connectLock = new Object();
    /**
     * 设备 UUID 配置 (可调用 setUuidSuffixes() 修改服务C及特征D/E).
     */
    private static String uuidServiceA    = "000018B0-0000-1000-8000-00805f9b34fb";
    private static String uuidCharB       = "00002b01-0000-1000-8000-00805f9b34fb";
    /**
     * Service C and characteristics D and E are static, so setUuidSuffixes changes them for every
     * instance. Characteristics already cached in mCharacter or mNotifyCharC keep their earlier
     * lookup.
     */
    private static String uuidServiceC    = "000018F0-0000-1000-8000-00805f9b34fb";
    private static String uuidCharD       = "00002F00-0000-1000-8000-00805f9b34fb";
    private static String uuidCharE       = "00002F01-0000-1000-8000-00805f9b34fb";

    /**
     * 设置蓝牙设备 UUID 后缀 (用于适配新设备).
     * @param serviceCC 服务C UUID (4字符hex)
     * @param charDD   蓝牙特征D UUID (4字符hex)
     * @param charEE   蓝牙特征E UUID (4字符hex)
     */
    public static void setUuidSuffixes(String serviceCC, String charDD, String charEE) {
        // Each argument becomes bits 16–31 of a 128-bit UUID built on the Bluetooth base UUID. For
        // example, "2F01" gives "00002F01-0000-1000-8000-00805f9b34fb". No length or hex check is
        // made here.
        uuidServiceC = "0000" + serviceCC + "-0000-1000-8000-00805f9b34fb";
        uuidCharD    = "0000" + charDD    + "-0000-1000-8000-00805f9b34fb";
        uuidCharE    = "0000" + charEE    + "-0000-1000-8000-00805f9b34fb";
    }
    /** 通讯模式 */
    private int serviceMode = 0; /* 1=按发现的服务设置 mode */
    /**
     * Starts at 1 and is reassigned only in getDataCharacteristic, and only when serviceMode is 1.
     * It decides how sendString encodes text, which characteristic enableNotifications subscribes
     * to, and how notifications are decoded.
     */
    private int mode = 1; /* 0=服务A特征写并通知, 1=服务C特征写+特征D通知 */

    /*-Notifylist---*/
    BluetoothGattService myService;
    /**
     * Filled by the first successful lookup in getNotifyCharacteristic and getDataCharacteristic,
     * and reused after that. myService holds whichever service was looked up last.
     */
    BluetoothGattCharacteristic mNotifyCharC;
    BluetoothGattCharacteristic mCharacter;

    /*-发START------------*/
    /** 待发送文本缓冲 */
    private String pendingText = "";

    /** 待发送消息列表 */
    private List<String> pendingMessages = new ArrayList<>();

    // --- 发送控制开关 ---
    /** 逐条发送延迟 (ms) — 传给 commandQueue */
    int sendDelayMs = 300;
    /** 队列发送超时 (ms) — 传给 commandQueue */
    int sendTimeoutMs = 3000;

    /*-发END----------------*/

    /*-RssiMonitor----------*/
    /** Rssi监控线程对象 */
    Thread loopRssiThread;
    /** Rssi采样间隔秒数 (2秒) */
    int loopRssiSec = 2;
    /** Rssi监控循环开关 */
    boolean loopRssiMonitor = false;

    /*-connectOK timeout----*/
    private Handler mHandler = new Handler();
    /**
     * Set to true only by connectingWaiter. Starting or cancelling the timer sets it back to
     * false.
     */
    private boolean connOKTimeout = false;

    /*-Broadcast------------*/
    private Context mContext = null;
    /**
     * Every outgoing broadcast also requires mContext to be non-null. Both values are set by
     * startReceiving and cleared by stopReceiving, so before startReceiving, status and data
     * broadcasts are silently dropped.
     */
    private boolean bt2MsgSend = false;
    /** 手动断开标志 */
    public boolean manualDisconnect = false;

    /** 发送命令队列 */
    private CommandQueue commandQueue = new CommandQueue();

    /**
     * Name, address and type are copied once here. reset() later nulls device but keeps these
     * copies.
     */
    public BleGattDevice(BluetoothDevice device) {
        this.device = device;
        lastData = null;
        rssi = 0;
        this.name = device.getName();
        this.address = device.getAddress();
        this.deviceType = device.getType();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** 获取通讯模式: 0=服务A特征, 1=服务C特征 */
    public int getMode() { return mode; }

    /** 设置异步事件监听器 */
    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * 连接GATT服务器。
     * @param context 应用上下文，用于connectGatt
     */
    public void connect(Context context) {
        // Only a device in state 1 starts a connection, so repeated calls while connecting or
        // connected do nothing. autoConnect is false, so Android makes a direct connection
        // attempt.
        synchronized (stateLock) {
            if (mConnState == 1 && device != null) {
                Logger.info("LeAEDevice", "connect " + getName() + " -- " + getAddress());
                mConnState = 2;
                gatt = device.connectGatt(context, false, gattCallback);
                // With the state at 2 and gatt null, disconnect() only runs subclass cleanup and
                // sets state 1. onDisconnected then clears the queue and tells the listener of the
                // failure, without any broadcast.
                if (gatt == null) {
                    //connectGatt 失败
                    disconnect();
                    mConnState = 1;
                    onDisconnected();
                    return;
                }
                // Arms the 15 s timeout and attaches commandSender as the queue's sink before the
                // start is broadcast.
                onConnectStarted();      //正常连接.
                broadcastActMsg(null, "start_Connect");
            }
        }
    }

    /** 设备断开连接 */
    public void disconnect() {
        synchronized (stateLock) {
            // Only connecting (2) or connected (4) devices proceed. onDisconnectCleanup is called
            // between the two locked sections rather than inside either.
            if (mConnState != 2 && mConnState != 4) return;
        }
        Logger.info("LeAEDevice", "disconnect " + getName() + " -- " + getAddress());
        onDisconnectCleanup();  // 子类清理
        synchronized (stateLock) {
            if (gatt != null) {
                // From state 4 the link is only asked to disconnect and left in state 8; the
                // STATE_DISCONNECTED callback later closes gatt and reports to the listener. From
                // state 2 the client is disconnected and closed here, the state returns to 1 and
                // the listener is told at once.
                if (mConnState == 4) { gatt.disconnect(); mConnState = 8; }
                else { gatt.disconnect(); gatt.close(); mConnState = 1; onDisconnected(); }
            } else { mConnState = 1; }
        }
    }

    /** 断开并关闭 Client */
    public void close() {
        // Unlike disconnect, this skips the state check, the lock and onDisconnected. It leaves
        // the state at 16, which connect() does not accept.
        if (gatt == null) {
            Logger.debug("LeAEDevice","close_Client Error");
            return;
        }
        gatt.disconnect();
        gatt.close();
        mConnState = 16;
        broadcastActMsg(null, "close");
    }

    /** 用户主动断开连接 */
    public void disconnectByUser() {
        // The flag is read when STATE_DISCONNECTED arrives: it selects "ManualDisconn" instead of
        // "Disconn" and is passed to listener.onDisconnected. The next STATE_CONNECTED clears it.
        this.manualDisconnect = true;
        disconnect();  // 断开回调中 close, 并报告 ManualDisconn
    }

    /** 关闭GATT连接 */
    public void closeGatt() {
        if (gatt == null) return;
        gatt.disconnect();
        gatt.close();
        mConnState = 16;
    }

    /** 断开连接前的子类清理 — 子类重写 */
    public void onDisconnectCleanup() { }

    /**
     * 重置所有状态.
     */
    public void reset() {
        // Drops device and gatt without disconnecting or closing the client, and clears queued
        // commands. The stored name and address remain.
        commandQueue.clear();
        mConnState = 1;
        device = null;
        gatt = null;
        stopRssiMonitor();
    }

    /** 向BluetoothGattCharacteristic 写数据 . */
    public void writeCharacteristic(BluetoothGattCharacteristic c) {
        // Writes only while the state is 4; otherwise the attempt is only logged. The result of
        // gatt.writeCharacteristic is not passed back to the caller.
        if(gatt != null && mConnState == 4)
            gatt.writeCharacteristic(c);
        else
            Logger.verbose("LeAEDevice", "wirte_Characteristic fail mConnState:" + mConnState);
    }

    /**
     * 启用或关闭特征通知, 成功时写入所有描述符的通知使能或关闭值.
     * @return 是否设置成功.
     */
    public boolean setNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enable) {

        if (bluetoothGattCharacteristic == null) {
            return false;
        }

        // setCharacteristicNotification only changes local delivery; the descriptor writes are
        // what inform the peripheral. Every descriptor of the characteristic receives the value.
        // The returned result reflects only the local call, since descriptor outcomes arrive later
        // in onDescriptorWrite.
        if(gatt != null && mConnState == 4) {
            Logger.info("LeAEDevice", "En_CharacteristicNotification mConnState:" + mConnState);
            boolean result = gatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable);
            Logger.info("LeAEDevice", "En_CharacteristicNotification Reuslt:" + result);

            if (result) {
                List<BluetoothGattDescriptor> descriptors = bluetoothGattCharacteristic.getDescriptors();
                if (descriptors != null && descriptors.size() > 0) {
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
            return result;
        } else {
            Logger.info("LeAEDevice", "read_Characteristic fail mConnState:" + mConnState);
            return false;
        }
    }

    /** 请求Rssi读取. 读取结果在 GattCallback.onReadRemoteRssi() 中回调 */
    public boolean readRssi() {
        if(gatt == null) return false;
        return gatt.readRemoteRssi();
    }

    /** 停止读取信号 */
    public void stopRssiMonitor() {
        Logger.warn("LeAEDevice", "Loop_RssiMonitor_Thread off");
        // Only clears the flag. RssiPollTask notices it after its current sleep, then sets
        // loopRssiThread to null.
        loopRssiMonitor = false;
    }

    /** 连接超时定时器. 开始 */
    private void startConnectTimeout() {
        connOKTimeout = false;
        // Removing any pending waiter first keeps a single 15000 ms timer, so a new start restarts
        // the countdown instead of adding a second one.
        mHandler.removeCallbacks(connectingWaiter);
        mHandler.postDelayed(connectingWaiter, 15000);
        Logger.warn("LeAEDevice", "------StartWait_ConnectOK");
    }
    /** 连接超时定时器. 结束 */
    private void cancelConnectTimeout() {
        connOKTimeout = false;
        mHandler.removeCallbacks(connectingWaiter);
        Logger.warn("LeAEDevice", "------EndWait_ConnectOK");
    }
    /**
     * Runs on the Looper of the thread that constructed this object, since mHandler uses the
     * no-argument Handler constructor. It only raises the flag and broadcasts "ConnectTimeOut"; it
     * does not disconnect or change mConnState.
     */
    private Runnable connectingWaiter = new Runnable() {
        public void run() {
            connOKTimeout = true;
            broadcastActMsg(null, "ConnectTimeOut");
        }
    };
    /** 连接是否超时 */
    public boolean isConnectTimedOut() { return connOKTimeout; }

    /** 获取常用数据特性 */
    public BluetoothGattCharacteristic getDataCharacteristic() {
        // Resolves once and caches the result: characteristic B of service A is preferred, and
        // characteristic E of service C is used only when service A is absent. If the lookup
        // yields null, nothing is cached, so a later call (for example after discovery) tries
        // again.
        if (gatt == null) return null;
        if (mCharacter == null) {
            myService = gatt.getService(UUID.fromString(uuidServiceA));
            if (myService != null) {
                //1.服务A存在 <mode=0>
                if (serviceMode == 1) mode = 0;
                mCharacter = myService.getCharacteristic(UUID.fromString(uuidCharB));

            } else {
                //2.使用服务C <mode=1, 特征E写, 特征D通知>
                if (serviceMode == 1) mode = 1;
                myService = gatt.getService(UUID.fromString(uuidServiceC));
                if (myService == null) return null;

                mCharacter = myService.getCharacteristic(UUID.fromString(uuidCharE));
            }
        }
        return mCharacter;
    }

    /** 获取通知特性 */
    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        if (gatt == null) return null;
        // Always looks up characteristic D in service C, whichever service the data lookup chose,
        // and overwrites myService.
        if (mNotifyCharC == null) {
            myService = gatt.getService(UUID.fromString(uuidServiceC));
            if (myService == null) return null;
            mNotifyCharC = myService.getCharacteristic(UUID.fromString(uuidCharD));
        }
        return mNotifyCharC;
    }

    /** 启用GATT通知 */
    public boolean enableNotifications() {
        // The first call resolves the data characteristic so that, when serviceMode is 1, mode is
        // settled before the branch reads it. The method returns false when the chosen
        // characteristic is missing or the state is not 4, and onServicesDiscovered then
        // disconnects.
        getDataCharacteristic();
        if (mode == 0) {
            return setNotification(getDataCharacteristic(), true);
        } else {
            return setNotification(getNotifyCharacteristic(), true);
        }
    }

    /* == GATT 数据传输 == */

    /**
     * 发送字节数据 — 直接写入 GATT Characteristic。
     * @param data 待发送的字节数据
     */
    public void sendBytes(byte[] data) {
        try {
            Logger.debug("LeAEDevice", "send_dataBytes: "+data.toString());
            Logger.debug("LeAEDevice", "send_dataBytes: "+ PhoneNumberFormatter.bytesToHex(data));
            // Bytes are written unchanged in both modes onto the cached mCharacter, so
            // getDataCharacteristic must already have run; enableNotifications does this during
            // discovery. Runtime exceptions are printed and swallowed, so the caller gets no
            // error.
            if(mode == 0){
                if (mCharacter != null) {
                    mCharacter.setValue(data);
                }
            } else {  //1
                mCharacter.setValue(data);
            }
            if(mCharacter != null) writeCharacteristic(mCharacter);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送单条字符串命令 — mode 0 直接写字符串, mode 1 转换为字节后写入 GATT Characteristic。
     * @param msg 待发送的字符串命令
     */
    public void sendString(String msg) {
        try {
            Logger.debug("LeAEDevice", "send_dataStr: "+msg);
            // In mode 0 the string is stored as text with setValue(String). In mode 1 its
            // characters go to hexToBytes and the resulting bytes are written.
            if(mode == 0){
                if (mCharacter != null) {
                    mCharacter.setValue(msg);
                }
            } else {  //1
                mCharacter.setValue(PhoneNumberFormatter.hexToBytes(msg.toCharArray()));
            }
            if(mCharacter != null) writeCharacteristic(mCharacter);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置发送时序控制.
     * @param delayMs  逐条发送延迟 (毫秒).
     * @param timeoutMs 队列发送超时 (毫秒).
     */
    public void setSendTiming(int delayMs, int timeoutMs) {
        // Affects only commands enqueued afterwards, because each enqueue call receives the values
        // current at that moment.
        this.sendDelayMs = delayMs;
        this.sendTimeoutMs = timeoutMs;
    }

    /**
     * 发送命令列表 — 单条且队列为空时直接发送, 否则逐条加入 commandQueue.
     * @param msgs 待发送的命令数组
     * @return msgs 为 null 返回 -1, 直接发送 1, 入队发送 2, 其他 0
     */
    public int sendMessages(String[] msgs) {
        if (msgs == null) return -1;

        // A single command is sent directly only when the queue is empty, so it cannot overtake
        // queued commands. For example, {"A"} with an empty queue returns 1, {"A"} behind pending
        // commands is enqueued and returns 2, and an empty array returns 0.
        if (msgs.length == 1 && commandQueue.pendingCount() == 0) {
            sendString(msgs[0]);
            return 1;
        }
        if (msgs.length > 0) {
            Logger.info("LeAEDevice", "send_MultiMsgs_direct delay:" + sendDelayMs + " timeout : " + sendTimeoutMs);
            for (int i = 0; i < msgs.length; i++) {
                commandQueue.enqueue(msgs[i], sendDelayMs, sendTimeoutMs);
            }
            return 2;
        }
        return 0;
    }

    /**获取接收到的数据缓冲长度 */
    public int getReceivedLength() {
        // Non-zero only while mode-0 fragments wait for a "#"; every other receive path empties
        // the buffer right after broadcasting.
        return receivedText.length();
    }

    /**
     * 开始接收广播数据
     * @param context 应用上下文
     * @param msgSend 是否广播发送
     */
    public void startReceiving(Context context, boolean msgSend) {
        // msgSend controls only whether status and data broadcasts go out. Once the receiver is
        // registered, incoming send requests are accepted either way.
        if (context == null) return;
        mContext = context;
        bt2MsgSend = msgSend;
        registerReceiver(context);
    }

    /** 停止接收广播数据 */
    public void stopReceiving() {
        // Unregisters from the context saved by startReceiving, and any exception from
        // unregistering is ignored.
        if (mContext == null) return;
        unregisterReceiver(mContext);
        mContext = null;
        bt2MsgSend = false;
    }

    /** 广播连接状态消息 */
    private void broadcastActMsg(String devID, String state) {
        // devID is not put in the intent; only the state string travels, and setPackage limits
        // delivery to this app's own package.
        if (mContext != null && bt2MsgSend) {
            Intent ACT_Intent = new Intent("tjdsmart.ACT_MSG");
            ACT_Intent.setPackage(mContext.getPackageName());
            ACT_Intent .putExtra("Act_MsgSeg0", state);
            mContext.sendBroadcast(ACT_Intent );
        }
    }

    /** 广播接收数据 */
    private void broadcastInData(String ID, String data) {
        // ID is likewise unused. data is either hex text or the reassembled mode-0 text.
        if (mContext != null && bt2MsgSend) {
            Intent ACT_Intent = new Intent("tjdsmart.BT_InDATA");
            ACT_Intent.setPackage(mContext.getPackageName());
            ACT_Intent .putExtra("BtIndat_d0", data);
            mContext.sendBroadcast(ACT_Intent);
        }
    }

    /** 注册广播数据接收器 */
    private void registerReceiver(Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tjdsmart.BT_SendDATA");
        // On API 33 and above the receiver is registered as not exported. Older versions instead
        // require senders to hold the permission returned by StatusNotifier.permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter, StatusNotifier.permission(ctx), null);
        }
    }
    /** 取消注册广播数据接收器 */
    private void unregisterReceiver(Context ctx) {
        try {
            ctx.unregisterReceiver(receiver);
        } catch (Exception localException) {
        }
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String[] msgs = intent .getStringArrayExtra("BtSendDat_d0");
            if (msgs == null) return;
            // Follows the same direct-or-queue rule as sendMessages, without a return code. A
            // missing string-array extra is ignored.
            if (msgs.length == 1 && commandQueue.pendingCount() == 0) {
                sendString(msgs[0]);
            } else if (msgs.length > 0) {
                Logger.info("LeAEDevice", "send Receiver delay:" + sendDelayMs + " timeout : " + sendTimeoutMs);
                for (int i = 0; i < msgs.length; i++) {
                    commandQueue.enqueue(msgs[i], sendDelayMs, sendTimeoutMs);
                }
            }
        }
    };

    /* == 异步事件回调 == */

    /** 客户端侧异步事件监听器 —— 所有方法均为空回调，按需重写. */
    public static abstract class DeviceListener {
        /** 设备GATT开始连接 */
        void onConnectStarted(BleGattDevice device) {}
        /** 设备已连接并开始发现服务 */
        void onGattConnected(BleGattDevice device) {}
        /** 设备已断开 */
        void onDisconnected(BleGattDevice device, boolean manual) {}
        /** GATT服务已发现 */
        void onServicesFound(BleGattDevice device, List<BluetoothGattService> services) {}
        /** GATT特性数据事件 — 返回 true 表示已处理 */
        boolean onGattEvent(BleGattDevice device, String opType, int action,
                             byte[] data) { return false; }
        /** Characteristic 原始变更事件 — 返回 true 表示已处理 (跳过默认解码) */
        boolean onCharacteristicEvent(String type, UUID svc, UUID chr,
                                      byte[] data) { return false; }
        /** RSSI变化 */
        void onRssiChanged(BleGattDevice device, int rssi) {}
    }

    /* == 基础回调 — onConnectStarted / onServicesFound / onGattConnected / onDisconnected == */

    protected void onConnectStarted() {
        startConnectTimeout();
        commandQueue.setSink(commandSender);
        if (listener != null) listener.onConnectStarted(this);
    }
    protected void onGattConnected() {
        if (listener != null) listener.onGattConnected(this);
        NetRelay.setDeviceAddress(address);
    }
    /**
     * Cancels the timeout and clears the queue, so commands still pending at disconnect are
     * discarded rather than sent on a later connection.
     */
    protected void onDisconnected() {
        cancelConnectTimeout();
        commandQueue.clear();
        if (listener != null) listener.onDisconnected(this, manualDisconnect);
    }
    /**
     * Reaching discovery counts as a completed connection for the timeout, even if enabling
     * notifications then fails.
     */
    protected void onServicesFound(List<BluetoothGattService> svc) {
        cancelConnectTimeout();
        if (listener != null) listener.onServicesFound(this, svc);
    }
    /* onGattEvent / onCharacteristicEvent / onRssiChanged — 转发给 listener */

    /** GATT 操作事件回调 — 转发网络数据后交给 listener 处理 */
    protected boolean onGattEvent(String opType, int action, byte[] data, Object param) {
        // Installs a new NetRelay listener bound to this device on every GATT event. The queue
        // advances only on action 2 of a write; a failed write (-1) relays nothing. The callbacks
        // use action 1 before the result, 2 for success with data, -1 for failure and 4 at the
        // end.
        registerNetListener();

        if (opType.equals("onCharacteristicWrite") && action == 2) {
            NetRelay.onSent(data);
            commandQueue.onWriteComplete();
        }
        if ((opType.equals("onCharacteristicChanged" ) && action == 2) ||
                (opType.equals("onCharacteristicRead") && action == 2)) {
            NetRelay.onReceived(data);
        }

        // The listener's return value tells callers whether to skip onCharacteristicEvent and the
        // default decoding.
        if (listener != null) return listener.onGattEvent(this, opType, action, data);
        return false;
    }
    /** Characteristic 原始事件回调 — 交给 listener 处理 */
    protected boolean onCharacteristicEvent(String type, UUID svc, UUID chr, byte[] data, Object param) {
        if (listener != null) return listener.onCharacteristicEvent(type, svc, chr, data);
        return false;
    }
    /** RSSI 变化 */
    protected void onRssiChanged(int currentRssi) {
        if (listener != null) listener.onRssiChanged(this, currentRssi);
    }

    /** 注册网络数据监听: toDev 写入设备, toApp 按接收数据处理. */
    void registerNetListener() {
        // "toDev" bytes are written raw through sendBytes. "toApp" bytes go through the same chain
        // as a notification, and because onGattEvent relays action-2 onCharacteristicChanged data,
        // they also reach NetRelay.onReceived.
        NetRelay.setListener(new NetRelay.Listener() {
            @Override
            public void onData(String evt, byte[] data, int count) {

                if(evt.equals("toDev")) {
                    sendBytes(data); //发送到Gatt.

                } else if (evt.equals("toApp")){
                    boolean handled = onGattEvent("onCharacteristicChanged", 2, data, null);
                    if (!handled) {
                        handled = onCharacteristicEvent("onCharacteristicChanged", null, null, data, null);
                    }
                    if (!handled) {

                        receivedText = PhoneNumberFormatter.bytesToHex(data);
                        Logger.info("LeAEDevice", "---Net onCharacteristicRead received<<"
                                + receivedText);
                        broadcastInData(null, receivedText);
                        receivedText = "";
                    }
                }

            }
        });
    }

    /* == CommandQueue.CommandSink 实现 — 直接调用 sendString 发送 == */

    private CommandQueue.CommandSink commandSender = new CommandQueue.CommandSink() {
        // Always returns 0. Write completion reaches the queue separately, through onWriteComplete
        // in onGattEvent.
        @Override
        public int send(String command) {
            sendString(command);
            return 0;
        }
    };

    /* == GATT Callback — onConnectionStateChange → onServicesDiscovered → onCharacteristicRead/Write.... == */

    /** 管理 GATT 生命周期与数据回调. */
    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.info("LeAEDevice", "onConnectionStateChange  status :"+status+" state : "+newState);

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                broadcastActMsg(null, "Connecting");

            } else if (newState == BluetoothProfile.STATE_CONNECTED) {    //2
                Logger.info("LeAEDevice", "onConnectionStateChange Connected to LeAEDevice");
                Logger.info("LeAEDevice", "onConnectionStateChange Attempting to start service discovery");

                // State 4 is set before discoverServices so that setNotification and
                // writeCharacteristic, which both require 4, work once services arrive. If
                // discovery cannot start, disconnect from state 4 leaves the state at 8 until
                // STATE_DISCONNECTED arrives.
                synchronized (stateLock) { mConnState = 4; }   //连接成功 状态 = 4
                if(BleGattDevice.this.gatt != null && BleGattDevice.this.gatt.discoverServices()) {
                    Logger.debug("LeAEDevice", "onConnectionStateChange remote service discovery status = " + newState);
                    onGattConnected();

                } else {
                    Logger.debug("LeAEDevice", "onConnectionStateChange remote service discovery mBtGatt= " + BleGattDevice.this.gatt);
                    Logger.debug("LeAEDevice", "onConnectionStateChange remote service discovery has been stopped status = " + newState);
                    disconnect();
                }
                // Cleared on each connect, so an earlier manual disconnect does not mark the next
                // loss as manual.
                manualDisconnect = false;

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {   //0
                Logger.info("LeAEDevice", " onConnectionStateChange disconnected");
                if(manualDisconnect) {
                    broadcastActMsg(null, "ManualDisconn");
                    Logger.info("LeAEDevice", " onConnectionStateChange Manual Disconnected");
                } else {
                    broadcastActMsg(null, "Disconn");
                    Logger.info("LeAEDevice", " onConnectionStateChange disconnected");
                }
                // Each disconnect closes the client, and the state passes through 16 to 1, so
                // connect() can run again and creates a new BluetoothGatt. Subclass cleanup and
                // listener.onDisconnected run while stateLock is held.
                synchronized (stateLock) {
                    if(BleGattDevice.this.gatt != null) {
                        BleGattDevice.this.gatt.close();
                        mConnState = 16;
                        Logger.info("LeAEDevice", " onConnectionStateChange end do close");
                    }
                    onDisconnectCleanup();  // 子类清理
                    mConnState = 1;
                    onDisconnected();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {   //3
                broadcastActMsg(null, "disconnecting");

            } else {
                Logger.info("LeAEDevice", " onConnectionStateChange else .......");
            }
        }

        /** 管理设备服务并启用notif. */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) { //status 0=成功
            // Notifications are enabled before the listener hears about the services, so mode is
            // settled by then. The listener is notified even when enabling fails, just before the
            // disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info("LeAEDevice", "onServicesDiscovered sucess: " + status);
                services = gatt.getServices();

                boolean enResult = enableNotifications();
                onServicesFound(services);  //服务初始化
                if(enResult == true)
                    broadcastActMsg(null, "BLE_Gatt_OnOk");
                else
                    disconnect();   //释放Client

            } else {
                Logger.info("LeAEDevice", "onServicesDiscovered failed:" + status);
                disconnect();   //释放Client
            }
        }

        /** Characteristic 读回调 */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {    //status 0=成功
            super.onCharacteristicRead(gatt, characteristic, status);
            // Each read is bracketed for onGattEvent: action 1 first, then 2 with the value or -1
            // on failure, then 4.
            onGattEvent("onCharacteristicRead", 1, null, null);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID svcUuid = characteristic.getService().getUuid();
                UUID chrUuid = characteristic.getUuid();
                byte[] value = characteristic.getValue();

                boolean handled = onGattEvent("onCharacteristicRead",  2, value, null);
                if (!handled) {
                    handled = onCharacteristicEvent("onCharacteristicRead", svcUuid, chrUuid, value, null);
                }

                // Unclaimed read values are hex-encoded and broadcast whatever the mode is, with
                // no reassembly.
                if (!handled) {
                    receivedText = PhoneNumberFormatter.bytesToHex(characteristic.getValue());
                    Logger.info("LeAEDevice", "onCharacteristicRead received<<" + status
                            + " UUID: " + characteristic.getUuid().toString() + " Data: " + receivedText);

                    broadcastInData(null, receivedText);
                    receivedText = "";
                }
            } else {
                onGattEvent("onCharacteristicRead", -1, null, null);
            }
            onGattEvent("onCharacteristicRead", 4, null, null);
            Logger.info("LeAEDevice", "onCharacteristicRead status : " + status);
        }

        /** Characteristic 写入回调 */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status) {    //status 0=成功
            super.onCharacteristicWrite(gatt, characteristic, status);
            onGattEvent("onCharacteristicWrite", 1, null, null);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                byte[] value = characteristic.getValue();
                // Action 2 carries the written value, which lets onGattEvent relay it to NetRelay
                // and release the next queued command.
                onGattEvent("onCharacteristicWrite", 2, value, null);

                if(mode == 0){
                    String msgStr = new String(value);
                    Logger.info("LeAEDevice", "onCharacteristicWrite >>" + status + "  Data: " + msgStr);
                } else {
                    Logger.info("LeAEDevice","onCharacteristicWrite >>" + status
                            + "  Data: " + PhoneNumberFormatter.bytesToHex(value));
                }

            } else {
                onGattEvent("onCharacteristicWrite", -1, null, null);
            }
            onGattEvent("onCharacteristicWrite", 4, null, null);
            Logger.debug("LeAEDevice", "onCharacteristicWrite status : " + status);
        }

        /** Characteristic 变化通知回调 */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            UUID svcUuid = characteristic.getService().getUuid();
            UUID chrUuid = characteristic.getUuid();
            byte[] data  = characteristic.getValue();

            // Notifications get only the action-2 event, without the 1/4 bracket used for reads
            // and writes.
            boolean handled = onGattEvent("onCharacteristicChanged", 2, data, null);
            if (!handled) {
                handled = onCharacteristicEvent("onCharacteristicChanged", svcUuid, chrUuid, data, null);
            }
            if (data != null && !handled) {
                if(mode == 0) {
                    String msgStr = new String(data);
                    Logger.info("LeAEDevice", "onCharacteristicChanged <<" + msgStr);
                    // 分包到达时累积, 收到 "#" 后整体发出
                    receivedText += msgStr;
                    // Mode-0 fragments accumulate until the buffer contains "#" anywhere, and then
                    // the whole buffer is broadcast. For example, "AB" followed by "C#" broadcasts
                    // "ABC#". A buffer exactly equal to either of the two fixed strings is
                    // discarded without a broadcast.
                    if(receivedText.contains("#")){

                        Logger.error("", "onCharacteristicChanged data <<" + receivedText +"");
                        broadcastInData(null, receivedText);
                        receivedText = "";
                    } else if(receivedText.equals("NULL")) {
                        receivedText = "";
                    } else if(receivedText.equals("$LHBT TJD_Dev TJD_AP")) {
                        receivedText = "";
                    }
                } else {    //1
                    // Mode 1 broadcasts each notification as hex as soon as it arrives.
                    receivedText = PhoneNumberFormatter.bytesToHex(characteristic.getValue());
                    Logger.error("", "onCharacteristicChanged data <<" + receivedText +"");

                    broadcastInData(null, receivedText);
                    receivedText = "";
                }

            }
        }

        /** Descriptor 写入回调 */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {   //status 0=成功
            super.onDescriptorWrite(gatt, descriptor, status);
            onGattEvent("onDescriptorWrite", 1, null, null);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The descriptor writes issued by setNotification surface only as these events;
                // nothing checks their outcome.
                onGattEvent("onDescriptorWrite", 2, null, null);
            } else {
                onGattEvent("onDescriptorWrite", -1, null, null);
            }
            onGattEvent("onDescriptorWrite", 4, null, null);
        }

        /** Descriptor 读回调 */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            onGattEvent("onDescriptorRead", 1, null, null);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = descriptor.getValue();
                onGattEvent("onDescriptorRead", 2, data, null);
            } else {
                onGattEvent("onDescriptorRead", -1, null, null);
            }
            onGattEvent("onDescriptorRead", 4, null, null);
        }

        /** RSSI 读回调 */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {    //status 0=成功
            super.onReadRemoteRssi(gatt, rssi, status);

            // Only a successful reading that differs from the stored value updates it and
            // notifies. Starting from 0, readings -60, -60, -62 produce two callbacks.
            if (status == BluetoothGatt.GATT_SUCCESS && rssi != BleGattDevice.this.rssi) {
                BleGattDevice.this.rssi = rssi;
                onRssiChanged(BleGattDevice.this.rssi);
            }
        }

        /** MTU 协商变化回调 */
        @Override
        @SuppressLint("NewApi")
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // MTU and reliable-write results are passed to the superclass and otherwise not acted
            // on.
            super.onMtuChanged(gatt, mtu, status);
        }

        /** 可靠写入完成回调 */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    }

}
