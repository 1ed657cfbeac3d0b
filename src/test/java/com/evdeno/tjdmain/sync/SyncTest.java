/*
 * Drives the bracelet's sync plan over a linked bracelet one tick at a time, checking what is
 * sent, what UI listeners hear and what is saved. linkAndStart links, registers listeners and
 * answers the link request with the device-info frame; runPlan then replies to each item,
 * substituting data frames at some positions, and each reply sends the next item. Without an
 * external listener data frames land in StoreDb tables; with look mode 1 and a DataListener they
 * go to the listener and no rows are saved.
 */
package com.evdeno.tjdmain.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.a.StoreDb;
import com.evdeno.tjdmain.devices.btv1.BtSessionManager;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.Dev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String DEVICE_INFO = "AB1000544A44000102030405060708090A0B0C0D";
    // 2024-05-03: 4000 steps, distance 12, calories 12345
    static final String PEDO_DAY = Btv1Protocol.buildFrame("AB", "12", "00", "180503" + "00000FA0" + "0000000C" + "00003039");
    // heart history, amount 1 and count 1 (the last record), 2024-05-03 08:30:15, rate 72
    static final String HEART = Btv1Protocol.buildFrame("AB", "11", "01", "0101" + "180503081E0F" + "48");
    // sleep records 1 of 1 at 23:10 level 3 and at 23:40 level 1
    static final String SLEEP_3 = Btv1Protocol.buildFrame("AB", "15", "00", "00010001" + "180503170A" + "03");
    static final String SLEEP_1 = Btv1Protocol.buildFrame("AB", "15", "00", "00010001" + "1805031728" + "01");
    // live heart rate 75
    static final String LIVE_HEART = Btv1Protocol.buildFrame("AB", "10", "01", "4B");
    // the bracelet plan "2_Brlt" (initMode 0): command code of each item, day page for 12..15
    static final String[] PLAN = {"04", "06", "00", "11", "11", "12", "14", "13", "15", "12", "14", "13", "15",
            "12", "14", "13", "15"};

    /**
     * Sync progress messages from the main page listener, in order.
     */
    final List<String> progress = new ArrayList<>();
    /**
     * Every "type:msg" the heart rate page listener receives.
     */
    final List<String> heartPage = new ArrayList<>();

    /** One run of the tick thread's loop body. */
    static void tick() {
        // Like the tick thread, it ticks the session only while linked; idling then runs whatever
        // the tick posted.
        if (BtSessionManager.isLinked()) {
            BtSessionManager.tick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Links, lets the device info start the plan and returns once the first item went out. */
    BraceletStandIn linkAndStart(Btv1Protocol.DataListener external) {
        BraceletStandIn b = TestLink.connect();
        if (external != null) {
            // Look mode 1 with a listener routes data frames to it instead of the database.
            BTManager.getInstance().setLookMode(1);
            BTManager.getInstance().setDataListener(external);
        }
        // Registered with a trailing 1; only sync progress messages are recorded.
        Dev.SetUpdateUiListener("Ui_PageData_Main", new Dev.UpdateUiListenerImpl() {
            @Override
            public void UpdateUi(int type, String msg) {
                if (type == Dev.L4UI_DATA_SyncProgress) {
                    progress.add(msg);
                }
            }
        }, 1);
        Dev.SetUpdateUiListener("Ui_PageData_Heartrate", new Dev.UpdateUiListenerImpl() {
            @Override
            public void UpdateUi(int type, String msg) {
                heartPage.add(type + ":" + msg);
            }
        });
        // The first tick sends the link request, whose command byte, characters 4 to 6 of the hex,
        // is 04.
        tick();
        // the link request
        assertEquals(1, b.received.size());
        assertEquals("04", TestLink.lastWritten(b).substring(4, 6));
        // The device-info reply lets the next tick send the first plan item.
        TestLink.reply(b, DEVICE_INFO);
        tick();
        assertEquals(2, b.received.size());
        return b;
    }

    /** Answers every plan item, with data frames for some; each reply sends the next item. */
    void runPlan(BraceletStandIn b) {
        for (int i = 0; i < PLAN.length; i++) {
            String sent = TestLink.lastWritten(b);
            // Two frames precede the plan, then one per item, so item i is frame i + 2.
            assertEquals(i + 2, b.received.size());
            assertEquals("item " + i, PLAN[i], sent.substring(4, 6));
            // From index 5 the next byte is a day page: (i - 5) / 4 gives 0 for items 5 to 8, 1
            // for 9 to 12, 2 for 13 to 16.
            if (i >= 5) {
                assertEquals("0" + (i - 5) / 4, sent.substring(6, 8));
            }
            // Echoing the sent frame acknowledges an item; item 3 gets the heart history, 5 the
            // pedometer day, 8 and 12 the two sleep records.
            TestLink.reply(b, i == 3 ? HEART : i == 5 ? PEDO_DAY : i == 8 ? SLEEP_3 : i == 12 ? SLEEP_1 : sent);
            // After the heart history the heart page has heard type 1 then type 3, and nothing
            // more arrives during item 4.
            if (i == 3 || i == 4) {
                assertEquals(Arrays.asList("1:", "3:"), heartPage);
            }
        }
        // The reply to the last item sends nothing; the live heart frame comes after the plan
        // ends.
        assertEquals(PLAN.length + 1, b.received.size());
        TestLink.reply(b, LIVE_HEART);
    }

    /**
     * Runs a query bound to TestLink.MAC and returns each row's columns joined by commas.
     */
    static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = StoreDb.db().rawQuery(sql, new String[]{TestLink.MAC});
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                s.append(i > 0 ? "," : "").append(c.getString(i));
            }
            out.add(s.toString());
        }
        c.close();
        return out;
    }

    @Test
    public void tickDrivenRunSendsThePlanAndSavesTheFrames() {
        BraceletStandIn b = linkAndStart(null);
        runPlan(b);
        // 1 at the start, the share sent after each item, 100 at the end
        assertEquals(PLAN.length + 2, progress.size());
        assertEquals("1", progress.get(0));
        assertEquals("5", progress.get(1));
        assertEquals("100", progress.get(PLAN.length + 1));
        // Steps are stored as sent, distance 12 as 120 and calories 12345 as 123.
        assertEquals(Arrays.asList("2024-05-03,4000,120,123"),
                rows("SELECT mDate, mStep, mDistance, mCalorie FROM PedoDay WHERE mAE_DevCode = ?"));
        // Sleep levels 3 and 1 in the frames are stored as 2 and 0.
        assertEquals(Arrays.asList("2024-05-03 23:10:00,2", "2024-05-03 23:40:00,0"),
                rows("SELECT mStartTime, mSlpLevel FROM SleepTime WHERE mAE_DevCode = ? ORDER BY mStartTime"));
        // the history record, and the live rate stamped now through ValueRecorder
        List<String> heart = rows("SELECT mMsrTime, mHrtRate FROM HeartRate WHERE mAE_DevCode = ? ORDER BY mMsrTime");
        assertEquals(2, heart.size());
        assertEquals("2024-05-03 08:30:15,72", heart.get(0));
        // The live rate carries the current time, so only its value is checked.
        assertTrue(heart.get(1).endsWith(",75"));
    }

    @Test
    public void aHistoryOfSeveralRecordsIsWaitedForToItsLastRecord() {
        BraceletStandIn b = linkAndStart(null);
        for (int i = 0; i < 3; i++) {
            // Acknowledges the first three items so the heart history item is current.
            TestLink.reply(b, TestLink.lastWritten(b));
        }
        assertEquals(PLAN[3], TestLink.lastWritten(b).substring(4, 6));
        int sent = b.received.size();
        // Records carry amount 3 with counts 1 to 3; only the last lets the next item go out.
        for (int n = 1; n <= 3; n++) {
            // heart history record n of 3
            assertEquals(sent, b.received.size());
            TestLink.reply(b, Btv1Protocol.buildFrame("AB", "11", "01", "030" + n + "180503081E0F" + "48"));
        }
        assertEquals(sent + 1, b.received.size());
        assertEquals(PLAN[4], TestLink.lastWritten(b).substring(4, 6));
    }

    @Test
    public void missingReplyTimesOutAndThePlanMovesOn() {
        BraceletStandIn b = linkAndStart(null);
        // Three ticks without a reply keep waiting; the fourth reports -100 as progress, and the
        // fifth sends the next item.
        for (int i = 0; i < 3; i++) {
            tick();
        }
        assertEquals(Arrays.asList("1", "5"), progress);
        tick();
        assertEquals(Arrays.asList("1", "5", "-100"), progress);
        assertEquals(2, b.received.size());
        tick();
        assertEquals(3, b.received.size());
        assertEquals(PLAN[1], TestLink.lastWritten(b).substring(4, 6));
    }

    @Test
    public void externalSaveModeHandsTheFramesToTheDataListener() {
        final List<String> data = new ArrayList<>();
        // Each data frame yields one DoData then one ProgressData; history records report
        // count/amount as 1/1, single frames 0/0.
        runPlan(linkAndStart(new Btv1Protocol.DataListener() {
            @Override
            public void DoData(int mode, String dataType, String payload) {
                data.add(dataType + "=" + payload);
            }

            @Override
            public void ProgressData(int mode, int progress, int total, String dataType, String payload) {
                data.add(progress + "/" + total);
            }
        }));
        assertEquals(Arrays.asList("HEART_HISTORY=2024-05-03 08:30:15,72", "1/1", "PEDO_DAY=2024-05-03,4000", "0/0",
                "SLEEP_TIME_HISTORY=2024-05-03 23:10:00,2", "1/1", "SLEEP_TIME_HISTORY=2024-05-03 23:40:00,0", "1/1",
                "HEART_NOW=75", "0/0"), data);
        // Sums the device's rows across all three tables; 0 shows nothing was saved.
        assertEquals(Arrays.asList("0"), rows("SELECT (SELECT COUNT(*) FROM PedoDay WHERE mAE_DevCode = ?1)"
                + " + (SELECT COUNT(*) FROM SleepTime WHERE mAE_DevCode = ?1)"
                + " + (SELECT COUNT(*) FROM HeartRate WHERE mAE_DevCode = ?1)"));
    }
}
