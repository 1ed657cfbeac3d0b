/*
 * Checks BTManager's recovery after a link drop, and connecting to a saved address, with
 * BTLookService bound. A drop is first answered by immediate reconnects; once the bracelet stops
 * accepting and the retries run out, the look service starts its own LE scan beside the app's,
 * finds the advertising bracelet, connects and stops only its own scan. The second test connects
 * through requestConnect and checks that a Bluetooth-off broadcast tears the connection down.
 */
package com.evdeno.tjdmain.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.devices.btv2.BTLookService;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.Dev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    /**
     * Robolectric binds only to a service whose binder it was given, so the service is built and
     * its binder registered before BTManager binds; idling delivers the binding.
     */
    private static void bindLook() {
        BTLookService service = Robolectric.buildService(BTLookService.class).create().get();
        shadowOf(TestLink.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestLink.app(), BTLookService.class), service.onBind(null));
        BTManager.getInstance().bindLookService();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dropRetriesThenLookScanFindsAndConnectsBesideTheAppsScan() {
        BraceletStandIn bracelet = TestLink.connect();
        bindLook();
        BTManager m = BTManager.getInstance();
        assertTrue(m.connection.isConnected());
        // The app's own scan runs, filtered for another name
        final List<String> appHeard = new ArrayList<>();
        // The app's scan filters for another name, so the bracelet's adverts must never reach
        // appHeard.
        Dev.SetScanFilterLi(0, new String[]{"OTHER"});
        Dev.FastCheckAdapter(TestLink.app());
        assertTrue(Dev.StartScan(new Dev.BTScanCB() {
            public void onStartedScan() { appHeard.add("start"); }
            public void onStoppedScan() { appHeard.add("stop"); }
            public void onLeScan(BluetoothDevice d, int rssi, byte[] rec, String info) { appHeard.add(d.getName()); }
            public void onScanErr(int errCode) { appHeard.add("err" + errCode); }
        }));
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // A drop is answered by a reconnect to the saved address
        bracelet.dropLink();
        ShadowLooper.idleMainLooper();
        assertTrue(m.connection.isConnected());
        // The bracelet stops answering: the retries time out, then the look scan starts
        bracelet.setAccepting(false);
        bracelet.dropLink();
        // Idles one second at a time, at most 200 times, until the shadow adapter holds two LE
        // scan callbacks, the app's and the look's.
        int s = 0;
        while (adapter.getLeScanCallbacks().size() < 2 && s++ < 200) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(2, adapter.getLeScanCallbacks().size());
        // connectCount ends at MAX_RETRY + 1 once the retries are spent.
        assertEquals(BTManager.ConnectConstants.MAX_RETRY + 1, BTManager.ConnectState.connectCount);
        bracelet.setAccepting(true);
        // The look scan hears the advert and connects; one idle brings the link up.
        bracelet.advertise(-50);
        ShadowLooper.idleMainLooper();
        assertTrue(m.connection.isConnected());
        assertTrue(bracelet.isConnected());
        // The look's scan has stopped; the app's scan runs on, with its filter and callback
        assertEquals(1, adapter.getLeScanCallbacks().size());
        assertTrue(Dev.isScanning());
        // The app's callback saw only its start: no stop, and the bracelet's adverts were filtered
        // out.
        assertEquals("[start]", appHeard.toString());
    }

    @Test
    public void requestConnectWithSavedAddressLinksAndBtOffDisconnects() {
        TestLink.attach();
        BraceletStandIn bracelet = new BraceletStandIn(TestLink.MAC, "BRACELET", new byte[0]);
        // saveDevice stores the address that requestConnect then connects to.
        BTManager.saveDevice(TestLink.MAC);
        bindLook();
        BTManager m = BTManager.getInstance();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // requestConnect returns 0 when it starts the connect; once linked it returns 1 and starts
        // no activity.
        assertEquals(0, m.requestConnect(page, Activity.class, 1));
        ShadowLooper.idleMainLooper();
        assertTrue(bracelet.isConnected());
        assertEquals(1, m.requestConnect(page, Activity.class, 1));
        assertNull(shadowOf(page).getNextStartedActivity());
        // Bluetooth turned off: the link is closed
        // (the shadow adapter does not broadcast its state change: the system's broadcast is sent here)
        BluetoothAdapter.getDefaultAdapter().disable();
        TestLink.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        // After STATE_OFF, BTManager holds no connection and its flag is 0.
        assertNull(m.connection);
        assertFalse(bracelet.isConnected());
        assertEquals(0, m.getConnectFlag());
    }
}
