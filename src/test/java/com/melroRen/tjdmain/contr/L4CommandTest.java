package com.melroRen.tjdmain.contr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.devices.btv1.BtSessionManager;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.icentre.StatusNotifier;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.Dev;
import com.melroRen.tjdmain.L4M;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** L4Command's settings, requests and events, with results through L4M. */
@RunWith(RobolectricTestRunner.class)
public class L4CommandTest {
    /** Device info of a PHY ("50") bracelet. */
    private static final String INFO = "AB1000500000010203040506070809EA";
    /**
     * Each reply or error is recorded as code and value, joined by a space; the third argument is
     * ignored.
     */
    private final List<String> results = new ArrayList<>();
    private final L4M.BTResultListenr listener = (c, v, d) -> results.add(c + " " + v);

    @After
    public void dropDataCallback() {
        // BTManager is a singleton: ResultData's callback must not outlive this test.
        BTManager.getInstance().setDataCallback(0, null, null);
    }

    /** Connected, synced, and the start sync session run to its end, as the tick thread does. */
    private static BraceletStandIn synced() {
        BraceletStandIn b = TestLink.connectAndSync(INFO);
        // Ticks until no step is pending and the state is back at 0. The cap of 300 turns a stuck
        // session into a failed assertion instead of an endless loop.
        for (int i = 0; i < 300 && (BtSessionManager.pendingStep == 1 || BtSessionManager.state != 0); i++) {
            BtSessionManager.tick();
        }
        assertEquals(0, BtSessionManager.state);
        return b;
    }

    /** The frame header L4Command.Head as it stands (private; read, never decoded). */
    private static String head() throws Exception {
        // Reflection is used because the field is private; its value is only copied into expected
        // frames.
        Field f = L4Command.class.getDeclaredField("Head");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** body plus its XOR checksum byte. */
    private static String framed(String body) {
        // Worked: for AB0409, 0xAB ^ 0x04 ^ 0x09 = 0xA6, giving AB0409A6, the FindDev frame below.
        // body must hold an even number of hex digits.
        int x = 0;
        for (int i = 0; i < body.length(); i += 2) {
            x ^= Integer.parseInt(body.substring(i, i + 2), 16);
        }
        return body + String.format("%02X", x);
    }

    @Test
    public void sendPacketSetterWritesItsFrameAndTheReplyReachesTheListener() {
        BraceletStandIn b = synced();
        L4M.SetResultListener(listener);
        AlarmClock.AlarmClockData a = new AlarmClock.AlarmClockData();
        a.clockId_int = 2;
        a.clock_switch = 1;
        a.weeks = new byte[]{0, 1, 1, 1, 1, 1, 0, 0};
        a.hours = 7;
        a.minutes = 30;
        // Worked: weeks 0,1,1,1,1,1,0,0 read as bits give 0x7C, hour 7 gives 07 and minute 30
        // gives 1E. The frame is checked without idling the looper, because the default transport
        // writes at once.
        assertEquals("OK", L4Command.AlarmClockSet(a));
        // AB, length 12, command 05, sub 01, id, switch, 1, interval, weeks, hour, minute, XOR.
        assertEquals("AB0C0501020101007C071EC4", TestLink.lastWritten(b));
        TestLink.reply(b, "AB05050001AA");
        // The bracelet's reply reaches the listener with code Reply and the raw frame as its
        // value.
        assertEquals("[Reply AB05050001AA]", results.toString());
        // Transport 0: through the "tjdsmart.BT_SendDATA" broadcast to the connection.
        BtSessionManager.setTransport(0);
        assertEquals("OK", L4Command.DrinkSet(new BractletDrinkSet.DrinkSetData()));
        // Transport 0 needs this: the broadcast is only delivered once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("AB060C0100A0", TestLink.lastWritten(b));
    }

    @Test
    public void sendPacketsSettersWriteTheirFramesOverBothTransports() throws Exception {
        BraceletStandIn b = synced();
        L4M.SetResultListener(listener);
        BracltDisturbSet.DisturbSetData d = new BracltDisturbSet.DisturbSetData();
        d.mRw = 1;
        d.mSw = 1;
        d.mStartMinute = 1320;
        d.mEndMinute = 420;
        assertEquals("OK", L4Command.DisturbSet(d));
        // Worked: a start of 1320 minutes is 0x0528 and an end of 420 is 0x01A4, each written as
        // two bytes, high byte first.
        assertEquals("AB0A2D0101052801A404", TestLink.lastWritten(b));
        TestLink.reply(b, "AB052D0183");
        assertEquals("[Reply AB052D0183]", results.toString());

        // PowerModeGet's key "30" makes a frame that goes out.
        assertEquals(0, L4Command.PowerModeGet(null));
        assertEquals(framed(head() + "053000"), TestLink.lastWritten(b));
        // The reply clears the pending request, so TargetSteps can send next.
        TestLink.reply(b, "AB053000");
        // TargetSteps: key 25 as the command, so the length byte (8) counts the frame's bytes.
        L4Command.TargetSteps(100);
        assertEquals(framed(head() + "0825" + "010101" + "64"), TestLink.lastWritten(b));
        TestLink.reply(b, "AB052501");

        BtSessionManager.setTransport(0);
        int before = b.received.size();
        assertEquals("OK", L4Command.SleepTimeSet("2230", "0700"));
        // Under transport 0 nothing is written before the looper runs. Afterwards, 2230 and 0700
        // appear as the byte pairs 16 1E and 07 00.
        assertEquals(before, b.received.size());
        ShadowLooper.idleMainLooper();
        assertEquals("AB093601161E07009A", TestLink.lastWritten(b));
    }

    /**
     * The values 3, 30, 20, 25 and 27 appear as 03 1E 14 19 1B in the first weather frame.
     */
    private static BracltWeatherSet.WeatherSetData weather() {
        BracltWeatherSet.WeatherSetData w = new BracltWeatherSet.WeatherSetData();
        w.wType = 3;
        w.wMegathermal = 30;
        w.wHypothermia = 20;
        w.wAverage = 25;
        w.wCurrent = 27;
        w.wCityName = "Guangzhou City";
        return w;
    }

    @Test
    public void multiFrameWeatherGoesOutFrameByFrameInOrder() throws Exception {
        BraceletStandIn b = synced();
        int before = b.received.size();
        assertEquals("OK", L4Command.SynWeatherSet(weather()));
        // Five seconds of looper time let every queued frame go out, one after another.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        List<String> sent = new ArrayList<>();
        for (int i = before; i < b.received.size(); i++) {
            sent.add(PhoneNumberFormatter.bytesToHex(b.received.get(i)));
        }
        String h = head();
        String city = "4775616E677A686F752043697479";
        // The city's 28 hex digits (14 bytes) are split 12 then 2, into frames numbered 01 and 02.
        // Each length byte counts its whole frame: 0A, 13 and 09.
        assertEquals("[" + framed(h + "0A3701031E14191B") + ", "
                + framed(h + "13370002" + "01" + city.substring(0, 24)) + ", "
                + framed(h + "09370002" + "02" + city.substring(24)) + "]", sent.toString());
    }

    @Test
    public void aSingleFrameSentWhileFramesAreQueuedGoesOutAfterThem() {
        BraceletStandIn b = synced();
        BtSessionManager.setTransport(0);
        int before = b.received.size();
        assertEquals("OK", L4Command.SynWeatherSet(weather()));
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, b.received.size()); // two frames still queued
        // Echoing the sent frame serves as its reply and lets the next queued frame go.
        TestLink.reply(b, TestLink.lastWritten(b));
        assertEquals(0, L4Command.FindDev());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // FindDev was accepted with 0 while frames were waiting, yet goes out last: the three
        // weather frames come first, four frames in all.
        assertEquals(before + 4, b.received.size());
        assertEquals("AB0409A6", TestLink.lastWritten(b));
    }

    @Test
    public void userInfoReplyReachesResultDataAndSavesTheFunctionCode() {
        BraceletStandIn b = synced();
        List<String> heads = new ArrayList<>();
        // The callback receives the length, command and sub bytes of each reply, here 0A0600.
        L4Command.ResultData(heads::add);
        assertEquals(0, L4Command.Brlt_UserParaGet(listener));
        assertEquals("AB050600A8", TestLink.lastWritten(b));
        TestLink.reply(b, "AB0A0600014A4A0001A7");
        assertEquals("[0A0600]", heads.toString());
        assertEquals("[Reply AB0A0600014A4A0001A7]", results.toString());
        // A ten-byte user-info reply stores function code 01, which Dev.IsFunction_Branch then
        // tests against branch numbers.
        assertEquals("01", L4M.GetFunDiscern());
        assertTrue(Dev.IsFunction_Branch(1));
        assertFalse(Dev.IsFunction_Branch(2));
        // A user-info reply of another length clears the code.
        TestLink.reply(b, "AB080600014A4A00A4");
        assertEquals("", L4M.GetFunDiscern());
        assertFalse(Dev.IsFunction_Branch(1));
    }

    @Test
    public void sendWhileNotConnectedGivesWrongConnection() {
        TestLink.attach();
        // Without a connection, the string setters give WrongConnection and the int getters give
        // -3.
        assertEquals("WrongConnection", L4Command.DrinkSet(new BractletDrinkSet.DrinkSetData()));
        assertEquals(-3, L4Command.BatLevel(null));
    }

    @Test
    public void sendWhileNotLinkedOrAReplyIsPendingGivesItsCode() {
        BraceletStandIn b = TestLink.connect();
        // Not linked: the sendPackets setters are refused; the sendPacket setters skip the link check.
        assertEquals("AreSynchronized", L4Command.DisturbSet(new BracltDisturbSet.DisturbSetData()));
        // The int getters give -2 when not linked.
        assertEquals(-2, L4Command.DialInfoGet(null));
        int before = b.received.size();
        assertEquals("OK", L4Command.DrinkSet(new BractletDrinkSet.DrinkSetData()));
        assertEquals(before + 1, b.received.size());
        // Its reply is pending.
        assertEquals("ConnectLater", L4Command.BractletSetUI(new BractletUISet.UISetData()));
        // While a reply is pending, the int getters give -1, and neither call writes a frame.
        assertEquals(-1, L4Command.DrinkGet(null));
        assertEquals(before + 1, b.received.size());
        TestLink.reply(b, "AB050801A7");
        assertEquals(0, L4Command.DrinkGet(null));
    }

    @Test
    public void replyTimeoutReachesTheListener() {
        synced();
        assertEquals(0, L4Command.AlarmClockGet(listener));
        // Two ticks are not enough; the timeout is reported on the third tick, as code ERROR with
        // value TIMEOUT.
        BtSessionManager.tick();
        BtSessionManager.tick();
        assertTrue(results.isEmpty());
        BtSessionManager.tick();
        assertEquals("[ERROR TIMEOUT]", results.toString());
        // After the timeout nothing is pending, so a new request is accepted.
        assertEquals(0, L4Command.AlarmClockGet(listener));
    }

    @Test
    public void braceletEventsReachTheAppAndSetTheirKeys() {
        BraceletStandIn b = synced();
        List<String> rings = new ArrayList<>();
        // Collects the ToUi_d1 extra of each StatusNotifier broadcast caused by the bracelet's
        // frames.
        TestLink.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rings.add(intent.getStringExtra("ToUi_d1"));
            }
        }, new IntentFilter(StatusNotifier.ACTION), Context.RECEIVER_NOT_EXPORTED);
        TestLink.reply(b, "AB040AA5");
        assertEquals("[FindPhone_Ring]", rings.toString());
        assertEquals(Btv1Protocol.findPhoneRingKey, Btv1Protocol.getLastKey("", ""));
        TestLink.reply(b, "AB040EA1");
        // Keys read as command@sub; a four-byte frame has no sub byte, so its key ends in @00.
        assertEquals("0E@00", Btv1Protocol.getLastKey("", ""));
        TestLink.reply(b, "AB0409A6");
        assertEquals("09@00", Btv1Protocol.getLastKey("", ""));
    }

    @Test
    public void cameraAndFindDeviceSendTheirFrames() throws Exception {
        BraceletStandIn b = synced();
        assertEquals(0, L4Command.CameraCap_Respone());
        assertEquals("AB050E01A1", TestLink.lastWritten(b));
        // CameraOn is accepted with no reply in between, so the capture response leaves no reply
        // pending. CameraOn and CameraOff each need their reply before the next call.
        assertEquals(0, L4Command.CameraOn(null));
        assertEquals("AB050D01A2", TestLink.lastWritten(b));
        TestLink.reply(b, "AB050D01A2");
        assertEquals(0, L4Command.CameraOff());
        assertEquals("AB050D00A3", TestLink.lastWritten(b));
        TestLink.reply(b, "AB050D00A3");
        assertEquals(0, L4Command.FindDev());
        assertEquals("AB0409A6", TestLink.lastWritten(b));
        TestLink.reply(b, "AB0409A6");
        assertEquals(0, L4Command.FindDevStop());
        assertEquals(framed(head() + "0422"), TestLink.lastWritten(b));
    }

}
