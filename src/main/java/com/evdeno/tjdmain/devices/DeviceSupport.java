package com.evdeno.tjdmain.devices;

/**
 * What the device-info frame told about the bound device.
 */
public class DeviceSupport {

    public static boolean isSynInfo() {
        // Only the exact text "SynOk" counts. An unset state reads as "" and gives false.
        return "SynOk".equals(AddressStore.getSyncState());
    }

    /**
     * nFunc is a BaseContents.DEV_SUPPORT_* bit; the support mask is the first two bytes of the
     * stored extra info (hex), big-endian.
     */
    public static boolean isSupported(int nFunc) {
        String extra = AddressStore.getExtraInfo();
        // Fewer than four hex digits, including an unset value, means nothing is supported.
        if (extra.length() < 4) {
            return false;
        }
        int mask = Integer.parseInt(extra.substring(0, 4), 16);
        return (mask & nFunc) != 0;
    }
}
