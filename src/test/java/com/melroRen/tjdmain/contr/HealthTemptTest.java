/*
 * Covers temperature measurement and the daily temperature page data. A request writes the open
 * frame, and once the bracelet echoes it, a result frame becomes a data event with the head value
 * and its date, followed by a close. Repeated requests alternate between open and close. A request
 * made while a frame still awaits its reply is reported as an error. Page data reads one device's
 * day from the Tempt database and shows it in Celsius or Fahrenheit, by the unit saved in the
 * default preferences.
 */
package com.melroRen.tjdmain.contr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.icentre.UserProfile;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.dao.TemptDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthTemptTest {
    static final String INFO = "AB1000544A44000102030405060708090A0B0C0D";
    static final String OPEN = "AB0638010195";
    final List<String> events = new ArrayList<>();
    final Health_Tempt.TemptListener listener = new Health_Tempt.TemptListener() {
        public void OnOpen(String msg) { events.add("open " + msg); }
        public void OnErr(String code, String msg) { events.add("err " + code + " " + msg); }
        public void OnClose(String msg) { events.add("close " + msg); }
        public void OnData(String code, String t, String date) { events.add("data " + code + " " + t + " " + date); }
    };

    @Before
    public void setUp() {
        // Each test starts with no measurement running, because a request made while one is open
        // closes it instead.
        Health_Tempt.ForceEnd_TemptMeasure();
    }

    @Test
    public void measurementOpensAndReportsResult() {
        BraceletStandIn b = TestLink.connectAndSync(INFO);
        Health_Tempt.Get_TemptMeasureResult(listener);
        ShadowLooper.idleMainLooper();
        assertEquals(OPEN, TestLink.lastWritten(b));
        TestLink.reply(b, OPEN);
        // 0x24 0x0A: 36*100+10; 24-05-03 08:30:00
        TestLink.reply(b, "AB0D3800240A180503081E00B8");
        assertEquals("[open OpenStart, open OpenOK, data ResultData 3610 2024-05-03 08:30:00, close End]",
                events.toString());
    }

    @Test
    public void secondCallClosesAndSendErrorsAreReported() {
        BraceletStandIn b = TestLink.connectAndSync(INFO);
        Health_Tempt.Get_TemptMeasureResult(listener);
        // Made while the first measurement is open, this call reports close Close instead of
        // opening again.
        Health_Tempt.Get_TemptMeasureResult(listener);
        // the open frame still waits for its reply: the send is refused
        Health_Tempt.Get_TemptMeasureResult(listener);
        assertEquals("[open OpenStart, close Close, open OpenStart, err Connect ConnectLater]", events.toString());
    }

    @Test
    public void noConnectionGivesNothing() {
        // With attach and no connection, the request produces no listener event at all, not even
        // OpenStart.
        TestLink.attach();
        Health_Tempt.Get_TemptMeasureResult(listener);
        assertEquals("[]", events.toString());
    }

    @Test
    public void pageDataOfOneDayInFahrenheit() throws Exception {
        SQLiteDatabase db = HealthDb.open(TemptDao.class, "Tempt.db");
        Object[][] rows = {
                {"2024-05-03 00:00:00", "2024-05-03 08:00:00", "DEV1", "3701", "3490"},
                {"2024-05-03 00:00:00", "2024-05-03 10:00:00", "DEV1", "3657", "3520"},
                {"2024-05-04 00:00:00", "2024-05-04 09:00:00", "DEV1", "3900", "3900"},
                {"2024-05-03 00:00:00", "2024-05-03 09:00:00", "DEV2", "3900", "3900"}};
        for (Object[] r : rows) {
            db.execSQL("INSERT INTO TemptureData (mTemDate, mTemDateTime, mTemAE_DevCode, mHeadTemData, mWristTemData)"
                    + " VALUES (?, ?, ?, ?, ?)", r);
        }
        db.close();
        // Without a saved unit, values stay in Celsius (unit 0) and are cut to one decimal. From
        // the newest row at 10:00, 3657 gives 36.5 and 3520 gives 35.2.
        Health_Tempt.TemptPageData c = Health_Tempt.GetTemptPageData(TestLink.app(), "DEV1", "2024-5-3");
        assertEquals("0 36.5 35.2", c.unit + " " + c.currentTempHead + " " + c.currentTempWrist);
        // The unit string IN LB switches page data to Fahrenheit; commit stores it before the next
        // read.
        PreferenceManager.getDefaultSharedPreferences(TestLink.app()).edit()
                .putString(UserProfile.KEY_UNIT, "IN LB").commit();

        Health_Tempt.TemptPageData p = Health_Tempt.GetTemptPageData(TestLink.app(), "DEV1", "2024-5-3");
        assertEquals(1, p.unit);
        // Worked: 36.57 × 1.8 + 32 = 97.826, shown as 97.8. 35.20 gives 95.36, shown as 95.3, so
        // values are cut, not rounded. 37.01 and 34.90 give 98.6 and 94.8. The max head and max
        // wrist values come from different rows.
        assertEquals(2, p.mTemptDiz.size());
        // newest first: 36.57/35.20 C then 37.01/34.90 C
        assertEquals("97.8 95.3 98.6 94.8 98.6 95.3", p.currentTempHead + " " + p.currentTempWrist + " "
                + p.lastTempHead + " " + p.lastTempWrist + " " + p.maxTempHead + " " + p.maxTempWrist);

        Health_Tempt.TemptPageData none = Health_Tempt.GetTemptPageData(TestLink.app(), "DEV1", "2024-05-05");
        assertNull(none.mTemptDiz);
        // With no rows, all six values are "00" and the list is null.
        assertEquals("00 00 00 00 00 00", none.currentTempHead + " " + none.currentTempWrist + " "
                + none.lastTempHead + " " + none.lastTempWrist + " " + none.maxTempHead + " " + none.maxTempWrist);
    }
}
