package com.evdeno.tjdmain.a;

import com.evdeno.tjdmain.icentre.ConnectInfo;

/**
 * The device state (address and the name the device reported), one row per address.
 */
public class StringStore {

    /**
     * address is the key, so saving the same address again replaces the row.
     */
    public void save(ConnectInfo.DeviceInfo state) {
        StoreDb.save("DeviceState", "address", state.address, "macAddress", state.macAddress,
                "deviceCode", state.deviceCode, "name", state.name);
    }
}
