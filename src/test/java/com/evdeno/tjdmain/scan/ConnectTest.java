/*
 * Exercises connecting to a bracelet through the Dev and L4M facades under Robolectric, checking
 * the connect flag, the stored address, name and type, and the number of GATT attempts the shadow
 * device records. Each test links through TestLink, then idles the main looper so posted connects,
 * retries and timeouts run. A shared callback appends what it hears to one list, so the order of
 * connection results and new- or same-device notices is compared as a single string. Attempts are
 * counted from the shadow device's GATT list, so each connect, retries included, adds one.
 */
package com.evdeno.tjdmain.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.devices.btv2.BleGattDevice;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.Dev;
import com.melroRen.tjdmain.L4M;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Entries in call order: "connected address" for results, "tag tip" for device notices; tests
     * compare its toString.
     */
    private final List<String> heard = new ArrayList<>();
    private final Dev.ConnectReslutCB cb = new Dev.ConnectReslutCB() {
        public void OnConnectReslut(boolean connected, BluetoothDevice device) { heard.add(connected + " " + device.getAddress()); }
        public void OnNewDev(String tag, String tip) { heard.add(tag + " " + tip); }
    };

    /**
     * Joins the saved address, name and type with "|"; the tests expect "||" while nothing is
     * stored.
     */
    private static String stored() {
        return AddressStore.getAddress() + "|" + AddressStore.getName() + "|" + AddressStore.getType();
    }

    /**
     * Counts connect attempts as the GATT objects the shadow device has handed out; a refused
     * attempt still counts, so retries show up here.
     */
    private static int attempts(BraceletStandIn b) {
        return shadowOf(b.device).getBluetoothGatts().size();
    }

    @Test
    public void tryConnectBringsLinkUpAndASecondTryStartsNoAttempt() {
        // Attaches the SDK without connecting, so no remote device exists before the first try.
        TestLink.attach();
        BraceletStandIn bracelet = new BraceletStandIn(TestLink.MAC, "BRACELET", new byte[0]);
        assertFalse(Dev.RemoteLeAEDevExists());
        // Try_Connect returns true when it starts an attempt; the link comes up only once the main
        // looper is idled.
        assertTrue(Dev.Try_Connect(bracelet.device, "1", cb));
        ShadowLooper.idleMainLooper();
        // Flag 2 is the connected value; the other tests show 1 while connecting and 0 once down.
        assertEquals(2, L4M.Get_Connect_flag());
        assertEquals(TestLink.MAC, L4M.GetConnectedMAC());
        // The type passed to Try_Connect, "1", is stored beside the address and name.
        assertEquals(TestLink.MAC + "|BRACELET|1", stored());
        assertTrue(Dev.RemoteLeAEDevExists() && Dev.RemoteDev_isConnected());
        assertEquals(Dev.L4CONN_STATE_CONNECTED, Dev.getRemoteDev_ConnectSt());
        assertSame(bracelet.device, Dev.getRemoteBTDev());
        assertTrue(bracelet.isConnected());

        // Kept to prove the second try reuses the live connection.
        BleGattDevice first = BTManager.getInstance().connection;
        // A try to the device already connected returns false and opens no second GATT, so
        // attempts stays 1.
        assertFalse(Dev.Try_Connect(bracelet.device, "1", cb));
        ShadowLooper.idleMainLooper();
        assertSame(first, BTManager.getInstance().connection);
        assertEquals(1, attempts(bracelet));
        // The first try's order: a false result, the NewDevice notice, then true once connected.
        assertEquals("[false " + TestLink.MAC + ", NewDevice " + TestLink.MAC + ", true " + TestLink.MAC + "]", heard.toString());

        // The same device again, after the link went down by hand, is "SameDevice".
        Dev.RemoteDev_CloseManual();
        ShadowLooper.idleMainLooper();
        heard.clear();
        // The result and SameDevice notice arrive before any idling, so they come straight from
        // Try_Connect.
        Dev.Try_Connect(Dev.GetRemoteDevice(TestLink.MAC), "1", cb);
        assertEquals("[false " + TestLink.MAC + ", SameDevice " + TestLink.MAC + "]", heard.toString());
    }

    @Test
    public void remoteDropIsRetriedUpToTheLimitManualCloseIsNot() {
        // TestLink.connect leaves one attempt; a drop while the bracelet accepts is reconnected at
        // once, making two.
        BraceletStandIn bracelet = TestLink.connect();
        bracelet.dropLink();
        ShadowLooper.idleMainLooper();
        assertEquals(2, attempts(bracelet));
        assertEquals(2, L4M.Get_Connect_flag());

        // No answer any more: each attempt times out and is retried, MAX_RETRY times in all.
        bracelet.setAccepting(false);
        bracelet.dropLink();
        ShadowLooper.idleMainLooper();
        // Right after the drop the flag is 1 and the state connecting, since a retry is in flight.
        assertEquals(1, L4M.Get_Connect_flag());
        assertEquals(Dev.L4CONN_STATE_CONNECTING, Dev.getRemoteDev_ConnectSt());
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        // Two earlier attempts plus MAX_RETRY retries; after the last the connection is cleared
        // and the flag is 0.
        assertEquals(2 + BTManager.ConnectConstants.MAX_RETRY, attempts(bracelet));
        assertNull(BTManager.getInstance().connection);
        assertEquals(0, L4M.Get_Connect_flag());

        bracelet.setAccepting(true);
        // The three-argument Connect links by address, name and type.
        Dev.Connect(TestLink.MAC, "BRACELET", "1");
        ShadowLooper.idleMainLooper();
        assertTrue(Dev.RemoteDev_isConnected());
        int before = attempts(bracelet);
        // A manual close is not retried: attempts stays the same through five minutes of looper
        // time and the state ends idle.
        Dev.RemoteDev_CloseManual();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(before, attempts(bracelet));
        assertFalse(bracelet.isConnected());
        assertEquals(0, L4M.Get_Connect_flag());
        assertEquals(Dev.L4CONN_STATE_IDLE, Dev.getRemoteDev_ConnectSt());
    }

    @Test
    public void manualCloseAndACancelledAttemptReachTheGattCallback() {
        BraceletStandIn bracelet = TestLink.connect();
        List<String> told = new ArrayList<>();
        // Installs a GATT callback on the BTManager singleton; the finally block removes it so it
        // does not outlive this test.
        BTManager.getInstance().setGattCallback(new BTManager.BTMGattCallback() {
            public void onStartConnect() { told.add("start"); }
            public void onServices(BleGattDevice c, String su) { }
            public void onConnectErr(int code) { }
            public void onConnectSuccess(BleGattDevice b, BluetoothGatt bg, int code) { }
            public void onDisConnected(boolean manual, BleGattDevice d, int code) { told.add("down manual=" + manual); }
        });
        try {
            Dev.RemoteDev_CloseManual();
            ShadowLooper.idleMainLooper();
            assertFalse(bracelet.isConnected());
            // Only the disconnect is heard, flagged manual, because the callback was set after the
            // link came up.
            assertEquals("[down manual=true]", told.toString());

            // An attempt in progress is cancelled: the callback hears it and the device may connect again.
            bracelet.setAccepting(false);
            // With the bracelet refusing, Connect leaves the connection in the connecting state
            // without idling the looper.
            Dev.Connect(TestLink.MAC, "BRACELET", "1");
            BleGattDevice c = BTManager.getInstance().connection;
            assertEquals(Dev.L4CONN_STATE_CONNECTING, c.getConnState());
            // Disconnecting during an attempt reports onDisConnected with manual=false and returns
            // the connection to idle at once.
            c.disconnect();
            assertEquals(Dev.L4CONN_STATE_IDLE, c.getConnState());
            assertEquals("[down manual=true, start, down manual=false]", told.toString());
            int before = attempts(bracelet);
            // Connecting the same BleGattDevice again opens exactly one new GATT, showing the
            // cancelled attempt left it reusable.
            c.connect(TestLink.app());
            assertEquals(before + 1, attempts(bracelet));
        } finally {
            BTManager.getInstance().setGattCallback(null);
        }
    }

    @Test
    public void delayedConnectsRunLaterAndTheLastOneCancelsTheEarlier() {
        TestLink.attach();
        BraceletStandIn bracelet = new BraceletStandIn(TestLink.MAC, "BRACELET", new byte[0]);
        // Cache_Connect posts the connect for three seconds later: at 2900 ms nothing is attempted
        // or stored, at 3000 ms the link is up.
        Dev.Cache_Connect(bracelet.device, "2");
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(0, attempts(bracelet));
        assertEquals("||", stored());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(Dev.RemoteDev_isConnected());
        assertEquals(TestLink.MAC + "|BRACELET|2", stored());
        // ClearConnectedDevice empties the stored address, name and type.
        Dev.ClearConnectedDevice();
        assertEquals("||", stored());

        Dev.RemoteDev_CloseManual();
        // A cached connect then a direct Connect: the direct one links within two seconds and the
        // pending cached one never runs, so five seconds on there are only two attempts in all.
        Dev.Cache_Connect(bracelet.device, "3");
        Dev.Connect(TestLink.MAC, "NEW");
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(Dev.RemoteDev_isConnected());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, attempts(bracelet));
        // The two-argument Connect stores the name "NEW" with an empty type.
        assertEquals(TestLink.MAC + "|NEW|", stored());
    }
}
