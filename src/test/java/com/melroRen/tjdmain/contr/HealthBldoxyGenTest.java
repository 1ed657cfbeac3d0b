package com.melroRen.tjdmain.contr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.dao.BldOxyGenDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthBldoxyGenTest {
    static final String INFO = "AB1000544A44000102030405060708090A0B0C0D";
    static final String OPEN = "AB050F04A5";
    final List<String> events = new ArrayList<>();
    final Health_BldoxyGen.BldOxyGenListener listener = new Health_BldoxyGen.BldOxyGenListener() {
        public void OnErr(String code, String msg) { events.add("err " + code + " " + msg); }
        public void OnOpen(String msg) { events.add("open " + msg); }
        public void OnClose(String msg) { events.add("close " + msg); }
        public void OnData(String code, String v) { events.add("data " + code + " " + v); }
    };

    @Before
    public void setUp() {
        // Health_BldoxyGen is used only through static calls, so InitData runs before each test to
        // start every test from the same point.
        Health_BldoxyGen.InitData();
    }

    @Test
    public void measurementOpensAndReportsResult() {
        BraceletStandIn b = TestLink.connectAndSync(INFO);
        Health_BldoxyGen.Get_BldOxyGenMeasureResult(listener);
        ShadowLooper.idleMainLooper();
        assertEquals(OPEN, TestLink.lastWritten(b));
        TestLink.reply(b, OPEN);
        TestLink.reply(b, "AB0610045FE6"); // 10@04, value 0x5F
        // The result byte 0x5F arrives as decimal 95, and a close event follows the data.
        assertEquals("[open OpenStart, open OpenOK, data ResultData 95, close End]", events.toString());
    }

    @Test
    public void beforeDeviceInfoSaysConnectLaterAndOpensNothing() {
        BraceletStandIn b = TestLink.connect();
        Health_BldoxyGen.Get_BldOxyGenMeasureResult(listener);
        ShadowLooper.idleMainLooper();
        assertEquals("[err Connect ConnectLater]", events.toString());
        // The refused request writes nothing at all to the bracelet, not even the open frame.
        assertEquals(0, b.received.size());
    }

    @Test
    public void pageDataOfOneDayNewestFirst() throws Exception {
        SQLiteDatabase db = HealthDb.open(BldOxyGenDao.class, "BldOxyGen.db");
        Object[][] rows = {
                {"2024-05-03", "2024-05-03 08:00:00", "DEV1", "97"},
                {"2024-05-03", "2024-05-03 21:00:00", "DEV1", "95"},
                {"2024-05-04", "2024-05-04 09:00:00", "DEV1", "90"},
                {"2024-05-03", "2024-05-03 12:00:00", "DEV2", "91"}};
        for (Object[] r : rows) {
            db.execSQL("INSERT INTO BldOxyGenData (mDate, mDateTime, mAE_DevCode, mBldOxyGen) VALUES (?, ?, ?, ?)", r);
        }
        db.close();

        // The date is given unpadded as 2024-5-3 yet still matches rows stored as 2024-05-03. The
        // 05-04 row and the DEV2 row are left out.
        Health_BldoxyGen.BldOxyGenPageData p = Health_BldoxyGen.GetBodOxyGenPageData(TestLink.app(), "DEV1", "2024-5-3");
        // The page value is the day's newest reading, 95 at 21:00, not the first one stored.
        assertEquals("95", p.BldOxyGen);
        assertEquals(2, p.mBldOxyGenDiz.size());
        assertEquals("2024-05-03 21:00:00 95 2024-05-03 08:00:00 97",
                p.mBldOxyGenDiz.get(0).mMsrTime + " " + p.mBldOxyGenDiz.get(0).mBldOxyGen + " "
                        + p.mBldOxyGenDiz.get(1).mMsrTime + " " + p.mBldOxyGenDiz.get(1).mBldOxyGen);

        Health_BldoxyGen.BldOxyGenPageData none = Health_BldoxyGen.GetBodOxyGenPageData(TestLink.app(), "DEV1", "2024-05-05");
        // A day with no rows gives "00" as the value and a null list, not an empty one.
        assertEquals("00", none.BldOxyGen);
        assertNull(none.mBldOxyGenDiz);
    }
}
