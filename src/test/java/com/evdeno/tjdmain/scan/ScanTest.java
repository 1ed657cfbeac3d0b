/*
 * Checks scanning through Dev: name and record filters, a timed scan that extracts data from the
 * advertising record, a refused start, and the lower-level LeBTMod scanner. Peers advertise
 * straight into the running scan, so each test compares the callback's list of events right after
 * stopping. setUp attaches the SDK and requires FastCheckAdapter to return an adapter before any
 * scan starts.
 */
package com.evdeno.tjdmain.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.provider.Settings;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.devices.btv2.LeBTMod;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.Dev;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** What the app's scan callback heard: "start", "stop", and "name|scanInfo" per reported device. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each method appends one entry, so the list keeps start, results and stop in delivery order;
     * errors appear as "err" plus the code.
     */
    private final Dev.BTScanCB cb = new Dev.BTScanCB() {
        public void onStartedScan() { heard.add("start"); }
        public void onStoppedScan() { heard.add("stop"); }
        public void onLeScan(BluetoothDevice d, int rssi, byte[] rec, String info) { heard.add(d.getName() + "|" + info); }
        public void onScanErr(int errCode) { heard.add("err" + errCode); }
    };

    @Before
    public void setUp() {
        TestLink.attach();
        assertNotNull(Dev.FastCheckAdapter(TestLink.app()));
    }

    /**
     * Builds a peer advertising the record given as hex text.
     */
    private static BraceletStandIn peer(String mac, String name, String recordHex) {
        return new BraceletStandIn(mac, name, PhoneNumberFormatter.hexStringToBytes(recordHex));
    }

    @Test
    public void nameAndBroadcastFiltersPassOneDeviceEachAndStopScanEndsIt() {
        // Filter 0 passes names in the list; filter 1 passes records holding the given bytes,
        // written as spaced hex.
        Dev.SetScanFilterLi(0, new String[]{"BRACELET"});
        Dev.SetScanFilter(1, "54 4A 44");
        assertTrue(Dev.StartScan(cb));
        assertTrue(Dev.isScanning());
        // The first peer passes by name, the second by its record; the third passes neither and is
        // never reported.
        peer("AA:BB:CC:DD:EE:01", "BRACELET", "0201060303F018").advertise(-50);
        peer("AA:BB:CC:DD:EE:02", "OTHER", "0201060503544A4400").advertise(-50);
        peer("AA:BB:CC:DD:EE:03", "STRANGER", "0201060503544A0000").advertise(-50);
        Dev.StopScan();
        assertFalse(Dev.isScanning());
        assertEquals("[start, BRACELET|, OTHER|, stop]", heard.toString());
    }

    @Test
    public void timedScanWithFixedPlaceFilterExtractsDataAndStopsItself() {
        // Bytes 27 and 28 are compared (as text, two zero bytes after them); the data is read
        // from 27 + 3, four bytes, as text (format 0).
        String head = "0201061BFF" + "00000000000000000000000000000000000000000000";
        // Filter 2 compares at a fixed place; SetScanFilter_GetInfo(3, 4, 0) makes the reported
        // info four bytes read three past it, as text.
        Dev.SetScanFilter(2, "TJ\0\0");
        Dev.SetScanFilter_GetInfo(3, 4, 0);
        // This StartScan overload stops itself after 5000 ms; idling the looper that long yields
        // the "stop" event.
        assertTrue(Dev.StartScan(TestLink.app(), cb, 5000));
        peer("AA:BB:CC:DD:EE:01", "BRACELET", head + "544A00" + "31323334").advertise(-50);
        // This record differs at the compared place, so OTHER is not reported.
        peer("AA:BB:CC:DD:EE:02", "OTHER", head + "544B00" + "31323334").advertise(-50);
        assertTrue(Dev.isScanning());
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertFalse(Dev.isScanning());
        assertEquals("[start, BRACELET|1234, stop]", heard.toString());
    }

    @Test
    public void aRefusedStartIsReportedAndTheNextStartScansButNoneStartsWithBluetoothOff() {
        // Airplane mode: the adapter is on but refuses the LE scan once.
        Settings.Global.putInt(TestLink.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // The refused start reports err4 through onScanErr and no start event.
        Dev.StartScan(cb);
        Settings.Global.putInt(TestLink.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // With airplane mode off again the next start succeeds.
        assertTrue(Dev.StartScan(cb));
        assertTrue(Dev.isScanning());
        peer("AA:BB:CC:DD:EE:01", "BRACELET", "0201060303F018").advertise(-50);
        Dev.StopScan();
        assertEquals("[err4, start, BRACELET|, stop]", heard.toString());

        // With the adapter disabled the timed start returns false and nothing is scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(Dev.StartScan(TestLink.app(), cb, 5000));
        assertFalse(Dev.isScanning());
    }

    @Test
    public void theScannerCallbackOfApiOneReceivesTheScan() {
        // Drives LeBTMod directly, registering the callback under the value 1.
        LeBTMod mod = LeBTMod.getInstance();
        mod.setScanCallback(1, cb);
        assertTrue(mod.startScan());
        BraceletStandIn bracelet = peer("AA:BB:CC:DD:EE:01", "BRACELET", "0201060303F018");
        bracelet.advertise(-50);
        mod.stopScan();
        // An advertisement after stopScan reaches no one, so the list ends at "stop".
        bracelet.advertise(-50);
        assertEquals("[start, BRACELET|, stop]", heard.toString());
    }
}
