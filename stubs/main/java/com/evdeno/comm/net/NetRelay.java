// Stand-in: the real NetRelay relays the BLE traffic to a network peer that no file names.
// This one keeps the device address and the listener; with no peer, traffic goes nowhere.
package com.evdeno.comm.net;

public class NetRelay {
    public interface Listener {
        void onData(String evt, byte[] data, int count);
    }

    private static String deviceAddress;
    private static Listener listener;

    public static void setDeviceAddress(String mac) {
        deviceAddress = mac;
    }

    public static void onSent(byte[] bytes) {
        // no peer: bytes written to the device are not relayed
    }

    public static void onReceived(byte[] bytes) {
        // no peer: bytes read from the device are not relayed
    }

    public static void setListener(Listener l) {
        listener = l;
    }
}
