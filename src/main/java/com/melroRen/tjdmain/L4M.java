package com.melroRen.tjdmain;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.devices.btv2.BleGattDevice;
import com.evdeno.tjdmain.icentre.AppHolder;

/**
 * Facade of the link for the measurement and command code: the result listener, the connection's
 * address, mode and flag, and the device's stored version and function code.
 */
public class L4M {
    /** Kept in the default preferences beside AddressStore's device data. */
    private static final String KEY_FUN_DISCERN = "dev_fun_discern";

    public interface BTResultListenr {
        void On_Result(String mClass, String mVal, Object data);
    }

    /**
     * There is only one listener: setting a new one replaces the old, and null silences every
     * result.
     */
    private static BTResultListenr resultListener = null;

    /**
     * The one listener of the device's answers: each reply arrives as ("Reply", raw frame, null),
     * a reply timeout as ("ERROR", "TIMEOUT", null).
     */
    public static void SetResultListener(BTResultListenr l) {
        resultListener = l;
        // Registers the same progressListener object every time; results reach whichever listener
        // resultListener holds when they are delivered.
        BTManager.getInstance().setProgressListener(progressListener);
    }

    private static final Btv1Protocol.ProgressListener progressListener = new Btv1Protocol.ProgressListener() {
        @Override
        public void Pro(int mode, int progress, String desc) {
            // Read once, so a concurrent SetResultListener(null) cannot null the listener between
            // the check and the call.
            BTResultListenr l = resultListener;
            if (l == null) {
                return;
            }
            if (mode == Btv1Protocol.sysReply) {
                l.On_Result("Reply", desc, null);
            } else if ("TimerOut".equals(desc)) {
                l.On_Result("ERROR", "TIMEOUT", null);
            }
        }
    };

    public static String GetConnectedMAC() {
        BleGattDevice connection = BTManager.getInstance().connection;
        if (connection != null && connection.isConnected()) {
            return connection.getAddress();
        }
        // Both a missing connection and one that is not connected give null.
        return null;
    }

    public static int GetRemoteType() {
        return BTManager.getInstance().getConnectState();
    }

    /** The stored hardware version (hex text) as a number; 0 before device info arrived. */
    public static int GetRemoteVer() {
        String hw = AddressStore.getHwVerCode();
        if (TextUtils.isEmpty(hw)) {
            return 0;
        }
        // E.g. "00000102" gives 0x102 = 258. Text above 7FFFFFFF wraps negative in the int cast,
        // and non-hex text throws.
        return (int) Long.parseLong(hw, 16);
    }

    public static int Get_Connect_flag() {
        return BTManager.getInstance().getConnectFlag();
    }

    public static void SaveFunDiscern(String s) {
        PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext()).edit()
                .putString(KEY_FUN_DISCERN, s).apply();
    }

    public static String GetFunDiscern() {
        return PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext())
                .getString(KEY_FUN_DISCERN, "");
    }

    public static String ChangeSendResult(int code) {
        if (code == 0) {
            return "OK";
        } else if (code == -1) {
            return "ConnectLater";
        } else if (code == -2) {
            return "AreSynchronized";
        } else if (code == -3 || code == -4) {
            return "WrongConnection";
        }
        // -3 and -4 share one name; any other code comes back as its decimal text, e.g. "-5".
        return String.valueOf(code);
    }
}
