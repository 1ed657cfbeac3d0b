/*
 * Checks the function-switch path from the stored FunSett rows to the bracelet. A device's row is
 * read back as five booleans, and sending that data with Brlt_FuncSet produces one settings frame.
 * A device code with no row gets the default switches instead.
 */
package com.melroRen.tjdmain.contr;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.dao.ClockDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FunSwitchTest {
    /**
     * Joins the five flags in the fixed order manage, sed, drink, camera, antilost, so one string
     * comparison checks them all.
     */
    static String bits(Health_FunSwitch.FunSwitchData d) {
        return "" + d.mSW_manage + d.mSW_sed + d.mSW_drink + d.mSW_camera + d.mSW_antilost;
    }

    @Test
    public void storedSwitchesGoToTheBracelet() throws Exception {
        SQLiteDatabase db = HealthDb.open(ClockDao.class, "Clock.db");
        db.execSQL("INSERT INTO FunSett (mAE_DevCode, mSW_manage, mSW_sed, mSW_drink, mSW_camera, mSW_antilost)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"DEV1", "0", "1", "1", "0", "0"});
        db.execSQL("INSERT INTO FunSett (mAE_DevCode, mSW_manage, mSW_sed, mSW_drink, mSW_camera, mSW_antilost)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"DEV2", "1", "1", "1", "1", "1"});
        db.close();
        // Only the DEV1 row is read: its stored "0","1","1","0","0" come back as false, true,
        // true, false, false.
        Health_FunSwitch.FunSwitchData d = Health_FunSwitch.GetSwitchData(TestLink.app(), "DEV1");
        assertEquals("falsetruetruefalsefalse", bits(d));

        BraceletStandIn b = TestLink.connectAndSync(HealthTemptTest.INFO);
        assertEquals("OK", L4Command.Brlt_FuncSet(d));
        ShadowLooper.idleMainLooper();
        // key 08@01, payload 00 and bits manage,sed,drink,camera,0,antilost,0,0 = 0110 0000
        assertEquals("AB0708010060C5", TestLink.lastWritten(b));
    }

    @Test
    public void noStoredRowGivesDefaults() throws Exception {
        // Opening and closing resets the DAO singleton and creates the schema, but inserts no row,
        // so DEV9 has none.
        HealthDb.open(ClockDao.class, "Clock.db").close();
        assertEquals("truefalsefalsefalsetrue", bits(Health_FunSwitch.GetSwitchData(TestLink.app(), "DEV9")));
    }
}
