/*
 * Holds the bound device's details as strings in the default SharedPreferences of the context
 * AppHolder holds, one key per detail. Setters write with apply(), and getters read the same key
 * back, giving "" for a key that was never written. The name pairs are uneven: for example
 * setDeviceData is read back by getTypeCode and setBtAddress by getDeviceCode. Callers must use
 * the matching getter named in the class comment.
 */
package com.evdeno.tjdmain.devices;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdeno.tjdmain.icentre.AppHolder;

/**
 * The bound device's address, name and the device-info frame's parts, in the app's preferences.
 * Some values are read under other names: getTypeCode is the device data, getDevTypeReserveCode
 * the model, getHwVerCode the hardware version, getSwVerCode the firmware date, getVendorCode the
 * device type and getDeviceCode the BT address.
 */
public class AddressStore {
    /**
     * These key strings are what is stored on disk. Renaming one loses any value saved under the
     * old name.
     */
    private static final String KEY_ADDRESS = "dev_address";
    private static final String KEY_NAME = "dev_name";
    private static final String KEY_TYPE = "dev_type";
    /**
     * DeviceSupport.isSynInfo compares this stored value with "SynOk".
     */
    private static final String KEY_SYNC_STATE = "dev_sync_state";
    private static final String KEY_DEVICE_DATA = "dev_device_data";
    private static final String KEY_DEVICE_TYPE = "dev_device_type";
    private static final String KEY_DEVICE_MODEL = "dev_device_model";
    private static final String KEY_BOUND = "dev_bound";
    private static final String KEY_HARDWARE_VERSION = "dev_hardware_version";
    private static final String KEY_BT_ADDRESS = "dev_bt_address";
    private static final String KEY_FACTORY_DATE = "dev_factory_date";
    private static final String KEY_FIRMWARE_DATE = "dev_firmware_date";
    /**
     * DeviceSupport reads the first four hex digits of this value as its support mask, so a
     * shorter value means no feature is supported.
     */
    private static final String KEY_EXTRA_INFO = "dev_extra_info";

    public static void setAddress(String value) {
        put(KEY_ADDRESS, value);
    }

    public static void setName(String value) {
        put(KEY_NAME, value);
    }

    public static void setType(String value) {
        put(KEY_TYPE, value);
    }

    public static void setSyncState(String value) {
        put(KEY_SYNC_STATE, value);
    }

    public static void setDeviceData(String value) {
        put(KEY_DEVICE_DATA, value);
    }

    public static void setDeviceType(String value) {
        put(KEY_DEVICE_TYPE, value);
    }

    public static void setDeviceModel(String value) {
        put(KEY_DEVICE_MODEL, value);
    }

    public static void setBound(String value) {
        put(KEY_BOUND, value);
    }

    public static void setHardwareVersion(String value) {
        put(KEY_HARDWARE_VERSION, value);
    }

    public static void setBtAddress(String value) {
        put(KEY_BT_ADDRESS, value);
    }

    public static void setFactoryDate(String value) {
        put(KEY_FACTORY_DATE, value);
    }

    public static void setFirmwareDate(String value) {
        put(KEY_FIRMWARE_DATE, value);
    }

    public static void setExtraInfo(String value) {
        put(KEY_EXTRA_INFO, value);
    }

    /**
     * ValueRecorder stamps every saved reading with this address.
     */
    public static String getAddress() {
        return get(KEY_ADDRESS);
    }

    public static String getName() {
        return get(KEY_NAME);
    }

    public static String getType() {
        return get(KEY_TYPE);
    }

    public static String getSyncState() {
        return get(KEY_SYNC_STATE);
    }

    public static String getTypeCode() {
        return get(KEY_DEVICE_DATA);
    }

    public static String getDevTypeReserveCode() {
        return get(KEY_DEVICE_MODEL);
    }

    public static String getHwVerCode() {
        return get(KEY_HARDWARE_VERSION);
    }

    public static String getSwVerCode() {
        return get(KEY_FIRMWARE_DATE);
    }

    public static String getVendorCode() {
        return get(KEY_DEVICE_TYPE);
    }

    public static String getDeviceCode() {
        return get(KEY_BT_ADDRESS);
    }

    public static String getExtraInfo() {
        return get(KEY_EXTRA_INFO);
    }

    private static SharedPreferences prefs() {
        // The preferences are looked up on every call, so values follow whatever context AppHolder
        // holds at that moment.
        return PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext());
    }

    private static void put(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get straight after a put already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    private static String get(String key) {
        // A missing key gives "" and never null, so callers can call String methods on the result
        // without a null check.
        return prefs().getString(key, "");
    }
}
