package com.evdeno.tjdmain.devices.btv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.a.StoreDb;
import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.devices.DeviceSupport;
import com.evdeno.tjdmain.devices.UiListenerRegistry;
import com.evdeno.tjdmain.icentre.StatusNotifier;
import com.evdeno.tjdmain.standin.BraceletStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The text-protocol link: DevBt_Mgr binds DevBt_Service, which talks "$LHBT" text to a stand-in of service 000018B0. */
@RunWith(RobolectricTestRunner.class)
public class DevBtLinkTest {
    private static final String MAC = TestLink.MAC;
    private static final String TEXT = "000018B0";
    private static final String CHAR = "00002b01";
    private BraceletStandIn bracelet;
    private DevBt_Mgr mgr;
    /**
     * Captured when the test object is built, before any test changes the zone, and put back after
     * each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The app saves the address and connects; the stand-in of the given service answers. */
    private void link(String service, String write, String notify) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestLink.resetSdk();
        // DevBt_Mgr and its connect state are static, so each field a previous test may have moved
        // is set back by hand before connecting.
        BtSessionManager.enabled = 1;
        DevBt_Mgr.ConnectState.connectStep = 0;
        DevBt_Mgr.ConnectState.retryCount = 0;
        DevBt_Mgr.manualDisconnect = false;
        DevBt_Mgr.started = true; // the test drives the ticks itself
        DevBt_Mgr.instance = null;
        AddressStore.setAddress(MAC);
        bracelet = new BraceletStandIn(MAC, "BRACELET", new byte[0], service, write, notify);
        DevBt_Service svc = Robolectric.buildService(DevBt_Service.class).create().get();
        shadowOf(TestLink.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestLink.app(), DevBt_Service.class), svc.onBind(null));
        mgr = DevBt_Mgr.getInstance();
        mgr.connect(null);
        // Binding and connecting finish on the main looper, so it is idled before the link is
        // checked; step 2 marks a finished connect.
        ShadowLooper.idleMainLooper();
        assertTrue(bracelet.isConnected());
        assertEquals(2, DevBt_Mgr.ConnectState.connectStep);
    }

    /** One second of DevBt_Mgr's tick thread once connected. */
    private static void tick() {
        if (BtSessionManager.isLinked()) {
            BtSessionManager.tick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The n-th frame the bracelet received, as text (the service writes on its own thread). */
    private String frame(int n) {
        // Polls for up to ten seconds, yielding between checks; n counts from 1, and the assertion
        // names the missing frame if the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (bracelet.received.size() < n && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue("frame " + n + " written", bracelet.received.size() >= n);
        return new String(bracelet.received.get(n - 1));
    }

    /**
     * Each part becomes its own notification and the looper is idled once after all of them, so
     * split replies arrive as a device would send them.
     */
    private void reply(String... parts) {
        for (String part : parts) {
            bracelet.notifyFrame(part.getBytes());
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Binds MAC as the only parameter, so each query passed must have exactly one '?'; yields the
     * first column of the first row, or null when no row matches.
     */
    private static String row(String sql) {
        try (Cursor c = StoreDb.db().rawQuery(sql, new String[]{MAC})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Keeps, in send order, the status extra of each broadcast on StatusNotifier.ACTION that
     * Robolectric recorded, ignoring the outgoing-packet broadcasts.
     */
    private List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(TestLink.app()).getBroadcastIntents()) {
            if (StatusNotifier.ACTION.equals(i.getAction())) {
                out.add(i.getStringExtra(StatusNotifier.KEY_STATUS));
            }
        }
        return out;
    }

    @Test
    public void linkAndSessionSendTextCommandsInOrderAndTodayIsSavedAndAcknowledged() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles")); // PST, 8 hours west of GMT
        link(TEXT, CHAR, CHAR);
        assertEquals(0, DevBt_Mgr.ConnectState.btType);
        // Every frame is this header, the command's length in characters, a space, the command and
        // '#': "X1,LINK" has 7 characters and "X0,GET,1" has 8.
        String head = "$LHBT TJD_APP TJD_Dev 0 ";
        // Not linked yet: every fifth tick asks "X1,LINK".
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals(head + "7 X1,LINK#", frame(1));
        reply("$LHBT TJD_Dev TJD_APP 0 7 X1,LINK#");
        // replies[i] answers sent[i]; LANG gets no reply at index 3, yet the next tick still sends
        // GET,0, so that step does not wait for one.
        String[] replies = {"X1,LINK#", "X0,PS,GET,Bob|170|60#", "X1,PRSET,DATETIME#", null, "X0,GET,0,BRACELET#"};
        String[] sent = {"X1,LINK#", "X0,PS,GET#", "X1,PRSET,DATETIME,", "X1,PRSET,LANG,", "X0,GET,0#"};
        for (int i = 0; i < sent.length; i++) {
            tick();
            String f = frame(2 + i);
            assertTrue(f, f.startsWith(head) && f.contains(" " + sent[i]) && f.endsWith("#"));
            if (i == 2) {
                // the zone's signed hour offset; the length counts the command's text
                String command = f.substring(f.indexOf("X1,"), f.length() - 1);
                assertTrue(command, command.endsWith(",-08"));
                assertEquals(head + command.length() + " " + command + "#", f);
            }
            if (replies[i] != null) {
                reply("$LHBT TJD_Dev TJD_APP 0 9 " + replies[i]);
            }
        }
        tick();
        assertEquals(head + "8 X0,GET,1#", frame(7));
        // The reply comes in two notifications; the service joins them up to the '#'.
        reply("$LHBT TJD_Dev TJD_APP 0 99 X0,GET,1,0|2024-5-3|1234|900|56,",
                "1|2024-5-3 23:10:00|420|5|2,3|2024-5-3 12:30:00|72#");
        // Once the '#' arrives the app acknowledges with RET and the same index, and the three
        // records of the joined reply are stored.
        assertEquals(head + "8 X0,RET,1#", frame(8));
        // The device's "2024-5-3" is stored zero-padded as "2024-05-03", in dates and start times
        // alike.
        assertEquals("1234", row("SELECT mStep FROM PedoDay WHERE mAE_DevCode=? AND mDate='2024-05-03'"));
        assertEquals("420", row("SELECT mAllTimLen FROM SleepDay WHERE mAE_DevCode=? AND mStartTime='2024-05-03 23:10:00'"));
        assertEquals("72", row("SELECT mHrtRate FROM HeartRate WHERE mAE_DevCode=? AND mMsrTime='2024-05-03 12:30:00'"));
        // Bob comes from the PS,GET reply and BRACELET from the GET,0 reply, each saved under the
        // device's MAC.
        assertEquals("Bob", row("SELECT name FROM DeviceState WHERE address=?"));
        assertEquals("BRACELET", row("SELECT name FROM DeviceInfo WHERE mac=?"));
        tick();
        assertEquals(head + "8 X0,GET,2#", frame(9));
        reply("$LHBT TJD_Dev TJD_APP 0 8 X0,GET,2#");
        assertEquals(head + "8 X0,RET,2#", frame(10));
        tick();
        assertEquals(head + "8 X0,GET,3#", frame(11));
        reply("$LHBT TJD_Dev TJD_APP 0 8 X0,GET,3#");
        assertEquals(head + "8 X0,RET,3#", frame(12));
        tick(); // the plan is used up: the session ends
        assertEquals(0, BtSessionManager.state);
        // Idle: today's data is asked for again after 60 ticks without a reply.
        for (int i = 0; i < 61; i++) {
            tick();
        }
        assertEquals(head + "8 X0,GET,1#", frame(13));
    }

    @Test
    public void theByteFormWritesBytesAndReadsRepliesAsHex() {
        // Service 000018D0 with separate write and notify characteristics selects the byte form,
        // btType 1, where the text service gave 0.
        link("000018D0", "00002D01", "00002D00");
        assertEquals(1, DevBt_Mgr.ConnectState.btType);
        for (int i = 0; i < 5; i++) {
            tick();
        }
        // Not linked: the bracelet form of "X1,LINK" is the time frame 04@01, written as bytes.
        assertTrue(hex(1), hex(1).startsWith("AB0B0401"));
        // A device-info frame fed as raw bytes; the service reads it as hex and marks the device
        // synced.
        bracelet.notifyFrame(PhoneNumberFormatter.hexStringToBytes("AB1000544A44000102030405060708090A0B0C0D"));
        ShadowLooper.idleMainLooper();
        assertTrue(DeviceSupport.isSynInfo());
        tick(); // the device info links: session "2_Brlt" starts with the time frame
        assertTrue(hex(2), hex(2).startsWith("AB0B0401"));
        assertTrue(BtSessionManager.current == BtSessionManager.getSession("2_Brlt"));
    }

    private String hex(int n) {
        frame(n);
        return PhoneNumberFormatter.bytesToHex(bracelet.received.get(n - 1));
    }

    @Test
    public void liveHeartRateAndBloodPressureAreSavedAndTheirPagesTold() {
        link(TEXT, CHAR, CHAR);
        List<String> told = new ArrayList<>();
        for (String page : new String[]{"Ui_PageData_Heartrate", "Ui_PageData_Bloodpress"}) {
            UiListenerRegistry.register(page, new UiListenerRegistry.UpdateUiListener() {
                @Override
                public void UpdateUiDo(int eventType, String msg) {
                    told.add(page + eventType);
                }
            });
        }
        // A reading of 0 is not saved, so the row query still finds nothing.
        reply("$LHBT TJD_Dev TJD_APP 0 16 X1,GET,HrvDat,0#");
        assertEquals(null, row("SELECT mHrtRate FROM HeartRate WHERE mAE_DevCode=?"));
        reply("$LHBT TJD_Dev TJD_APP 0 17 X1,GET,HrvDat,75#");
        reply("$LHBT TJD_Dev TJD_APP 0 22 X1,GET,BldPrDat,121,79#");
        assertEquals("75", row("SELECT mHrtRate FROM HeartRate WHERE mAE_DevCode=?"));
        // The reply's two values land in mHPress and mLPress, read back here joined as 121/79.
        assertEquals("121/79", row("SELECT mHPress || '/' || mLPress FROM BpRecord WHERE mAE_DevCode=?"));
        assertTrue(told.toString(), told.contains("Ui_PageData_Heartrate1") && told.contains("Ui_PageData_Bloodpress1"));
        // the service's broadcasts stay in this app
        for (Intent i : shadowOf(TestLink.app()).getBroadcastIntents()) {
            // Each recorded broadcast must carry the app's package name; the action serves as the
            // failure message.
            assertEquals(i.getAction(), TestLink.app().getPackageName(), i.getPackage());
        }
    }

    @Test
    public void aLinkLeftDownAfterTheRetriesRefusesSends() {
        link(TEXT, CHAR, CHAR);
        // 5 stands for spent retries, so the drop below is not followed by another attempt.
        DevBt_Mgr.ConnectState.retryCount = 5; // the retries are used up
        bracelet.dropLink();
        ShadowLooper.idleMainLooper();
        assertEquals(254, DevBt_Mgr.ConnectState.connectStep);
        // sendCommandsNow refuses with -3, which L4M.ChangeSendResult reports as
        // "WrongConnection".
        assertEquals(-3, BtSessionManager.sendCommandsNow(1, "", new String[]{"$LHBT TJD_APP TJD_Dev 0 7 X1,LINK#"}));
    }

    @Test
    public void aDroppedLinkIsConnectedAgainButAManualDisconnectIsNot() {
        link(TEXT, CHAR, CHAR);
        bracelet.dropLink();
        ShadowLooper.idleMainLooper();
        assertTrue("reconnected", bracelet.isConnected());
        assertEquals(2, DevBt_Mgr.ConnectState.connectStep);
        assertEquals(0, DevBt_Mgr.ConnectState.retryCount);
        List<String> s = statuses();
        // The status list must contain "Disconn" and end with "BT_BLE_Connected", the statuses of
        // the drop and of the reconnect.
        assertEquals("BT_BLE_Connected", s.get(s.size() - 1));
        assertTrue(s.toString(), s.contains("Disconn"));
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals("$LHBT TJD_APP TJD_Dev 0 7 X1,LINK#", frame(1)); // written over the new connection

        // With the manual flag set the same drop ends the link: there is no reconnect, and the
        // step returns to 0.
        mgr.setManualDisconnect(true);
        bracelet.dropLink();
        ShadowLooper.idleMainLooper();
        assertFalse(bracelet.isConnected());
        assertEquals(0, DevBt_Mgr.ConnectState.connectStep);
    }
}
