package com.evdeno.tjdmain.icentre;

import android.content.Context;
import android.content.Intent;

/**
 * In-package broadcasts to the app: link status and device events on ACTION, and outgoing packets
 * on "tjdsmart.BT_SendDATA", which BleGattDevice and DevBt_Service write to the device.
 * The status goes on its own action, not on "tjdsmart.ACT_MSG": BTManager and DevBt_Mgr answer an
 * ACT_MSG "Connecting" by notifying "Connecting" again, which would loop.
 */
public class StatusNotifier {
    public static final String ACTION = "tjdsmart.ToUi_MSG";
    public static final String KEY_STATUS = "ToUi_d0";

    /**
     * Before API 33 a receiver is kept to this app by this signature permission, which the
     * manifest declares and uses; from API 33 it is registered not exported.
     */
    public static String permission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    public static void notify(String status) {
        notify(KEY_STATUS, status);
    }

    /**
     * Sends the same broadcast as notify(String); both put the status under KEY_STATUS.
     */
    public static void notifyStatus(String status) {
        notify(KEY_STATUS, status);
    }

    public static void notify(String key, String value) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(key, value);
        broadcast(intent);
    }

    public static void send(String to, String[] packets) {
        Intent intent = new Intent("tjdsmart.BT_SendDATA");
        // All packets travel in this one intent, as a single String array extra.
        intent.putExtra("BtSendDat_d0", packets);
        broadcast(intent);
    }

    private static void broadcast(Intent intent) {
        Context context = AppHolder.getContext();
        if (context == null) {
            // Before AppHolder.onCreate there is no context, and the intent is dropped without any
            // error.
            return;
        }
        // Limits delivery to this app's own receivers; DevBtLinkTest checks that every broadcast
        // carries this package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
