/*
 * The standard Bluetooth client characteristic configuration descriptor UUID, in text form.
 */
package com.evdeno.tjdmain.devices;

public class BtUuids {
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
