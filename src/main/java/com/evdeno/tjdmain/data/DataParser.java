/*
 * Saves device-info entries into the DeviceInfo table and reads the latest one back by mac or by
 * name. A save replaces the row with the same mac. A lookup always returns a DevListInfoDO, which
 * stays empty when nothing matches.
 */
package com.evdeno.tjdmain.data;

import android.database.Cursor;

import com.evdeno.tjdmain.a.StoreDb;
import com.evdeno.tjdmain.icentre.ConnectInfo;

/**
 * The devices' info as the device-info frames gave it, one row per mac.
 */
public class DataParser {

    public void save(ConnectInfo.DeviceInfo info) {
        StoreDb.save("DeviceInfo", "mac", info.macAddress, "address", info.address,
                "deviceCode", info.deviceCode, "name", info.name);
    }

    public DevListInfoDO findByMac(String mac) {
        return find("mac", mac);
    }

    public DevListInfoDO findByName(String name) {
        return find("name", name);
    }

    // The latest saved row whose column holds the value.
    private DevListInfoDO find(String column, String value) {
        DevListInfoDO result = new DevListInfoDO();
        // column only ever comes from findByMac or findByName, so it is always mac or name, and
        // only the value is bound. Several rows can share a name, and rowid DESC picks the most
        // recently inserted one; because a replace is a fresh insert, a re-saved row counts as
        // newest.
        Cursor cursor = StoreDb.db().rawQuery("SELECT mac, address, deviceCode, name FROM DeviceInfo WHERE "
                + column + " = ? ORDER BY rowid DESC LIMIT 1", new String[]{value});
        try {
            // With no match, result keeps devName as "" and parsed as null.
            if (cursor.moveToFirst()) {
                ConnectInfo.DeviceInfo info = new ConnectInfo.DeviceInfo();
                info.macAddress = cursor.getString(0);
                info.address = cursor.getString(1);
                info.deviceCode = cursor.getString(2);
                info.name = cursor.getString(3);
                result.parsed = info;
                result.devName = info.name;
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
