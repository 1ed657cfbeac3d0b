/*
 * Checks three SDK paths under Robolectric: an attached BTManager turning an ACT_MSG "Connecting"
 * broadcast into connect flag 1, a single device-info frame passed through
 * BtSessionManager.handleRaw filling the Dev and L4M answers, and DisEnergy's distance and energy
 * following the stored profile in metric units, imperial units and a German locale.
 */
package com.evdeno.tjdmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.evdeno.tjdmain.devices.btv1.BtSessionManager;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.icentre.AppHolder;
import com.evdeno.tjdmain.icentre.UserProfile;
import com.melroRen.tjdmain.BaseContents;
import com.melroRen.tjdmain.Dev;
import com.melroRen.tjdmain.L4M;
import com.melroRen.tjdmain.ctrls.DisEnergy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    // vendor 50, type 31, model 00 1C (flag byte 0x1C), hardware 00000102, two dates, support mask 0102
    static final String DEVICE_INFO = "AB12005031001C000001020A140B150102C4";

    @Test
    public void appIsAppHolderAndAttachedManagerHearsConnecting() {
        AppHolder app = TestLink.app();
        assertSame(app, AppHolder.getApplication());
        // Static SDK state survives earlier tests in the same run, so it is cleared before the
        // flag is checked for 0.
        TestLink.resetSdk();
        assertEquals(0, L4M.Get_Connect_flag());
        BTManager.getInstance().attachApplication(app);
        Intent intent = new Intent("tjdsmart.ACT_MSG");
        intent.setPackage(app.getPackageName());
        intent.putExtra("Act_MsgSeg0", "Connecting");
        app.sendBroadcast(intent);
        // The broadcast is delivered only when the main looper runs, so the flag is read after
        // idling it: 0 before, 1 after.
        ShadowLooper.idleMainLooper();
        assertEquals(1, L4M.Get_Connect_flag());
    }

    @Test
    public void deviceInfoFrameAnswersTheDeviceChecks() {
        TestLink.resetSdk();
        assertFalse(Dev.IsSynInfo());
        assertFalse(Dev.IsFunction(1));
        assertFalse(Dev.IsSupportFunc(BaseContents.DEV_SUPPORT_Pedo));
        assertEquals(0, L4M.GetRemoteVer());

        // This one frame, handed in as hex as a notification would be, is enough to set the synced
        // flag and every value checked below.
        BtSessionManager.handleRaw(DEVICE_INFO);

        assertTrue(Dev.IsSynInfo());
        // The expected type code is the frame with its first three bytes and its last byte
        // dropped.
        assertEquals("5031001C000001020A140B150102", Dev.get_TypeCode());
        assertEquals("001C", Dev.get_DevTypeReserveCode());
        assertEquals("00000102", Dev.get_HWVerCode());
        // GetRemoteVer parses the stored hardware text "00000102" as hex, giving 0x102, which is
        // 258.
        assertEquals(0x102, L4M.GetRemoteVer());
        // flag byte 0x1C: bits 0 and 1 clear (functions 1, 2 there), bits 2..4 set (4, 5 absent)
        assertTrue(Dev.IsFunction(1));
        assertTrue(Dev.IsFunction(2));
        assertFalse(Dev.IsFunction(4));
        assertFalse(Dev.IsFunction(5));
        // "5031" is the wall P1 type: Type0 answers, Type1 does not
        assertTrue(Dev.IsFunction_Type0(1));
        assertFalse(Dev.IsFunction_Type1(1));
        assertTrue(Dev.IsWallCircle());
        assertFalse(Dev.IsTelink());
        // support mask 0x0102: pedometer and find-device
        assertTrue(Dev.IsSupportFunc(BaseContents.DEV_SUPPORT_Pedo));
        assertTrue(Dev.IsSupportFunc(BaseContents.DEV_SUPPORT_FindDev));
        assertFalse(Dev.IsSupportFunc(BaseContents.DEV_SUPPORT_HeartRate));
    }

    /**
     * Writes the three profile strings with commit, not apply, so they are stored before DisEnergy
     * reads them.
     */
    private static void profile(String unit, String height, String weight) {
        PreferenceManager.getDefaultSharedPreferences(TestLink.app()).edit()
                .putString(UserProfile.KEY_UNIT, unit)
                .putString(UserProfile.KEY_HEIGHT, height)
                .putString(UserProfile.KEY_WEIGHT, weight).commit();
    }

    @Test
    public void distanceAndEnergyFollowTheStoredProfile() {
        // 180 cm gives 66 cm a step; 1000 steps are 660 m, 70 kg * 6 * 660 / 10 = 27720 cal
        profile("CM KG", "180CM", "70KG");
        // With a metric unit string the call returns 1; the imperial profile below makes it return
        // 0.
        assertEquals(1, DisEnergy.Calculate_Distance_energy("1000"));
        assertEquals("660.0", DisEnergy.get_Calc_Distance_m());
        assertEquals("660.0", DisEnergy.get_Calc_Distance());
        assertEquals("27720.0", DisEnergy.get_Calc_energy_cal());
        assertEquals("27.72", DisEnergy.get_Calc_energy_kcal());
        assertEquals("660.0", DisEnergy.Calc_Distance_change());
        assertEquals("0", DisEnergy.get_Distance_change_unitStr());
        // the metric height and weight: 660 m are 0.410 mi
        assertEquals("0.410", DisEnergy.getDistance("1000"));
        assertEquals("27.72", DisEnergy.getKcal("1000"));
        // another locale keeps its default and the figures keep their "." form
        Locale before = Locale.getDefault();
        // German formatting writes decimals with a comma, so this checks that the figures do not
        // follow the default locale and that the call leaves the default as it found it.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1, DisEnergy.Calculate_Distance_energy("1000"));
            assertEquals(Locale.GERMANY, Locale.getDefault());
            assertEquals("660.0", DisEnergy.get_Calc_Distance_m());
            assertEquals("27.72", DisEnergy.get_Calc_energy_kcal());
        } finally {
            // Restored in finally so that a failing assertion can't leak the German locale into
            // later tests.
            Locale.setDefault(before);
        }

        // 5'11" is 180 cm, 154 LB is 69 kg; 2000 steps are 1320 m
        profile("IN LB", "5'11\"ft-in", "154LB");
        assertEquals(0, DisEnergy.Calculate_Distance_energy("2000"));
        // Imperial distance comes out in feet: 1320 m / 0.3048 = 4330.71.
        assertEquals("4330.71", DisEnergy.get_Calc_Distance());
        // 69 kg * 6 * 1320 / 10 = 54648 cal.
        assertEquals("54648.0", DisEnergy.get_Calc_energy_cal());
        // 1320 m / 1609.344 = 0.8202 mi, shown here with two decimals and by getDistance below
        // with three.
        assertEquals("0.82", DisEnergy.Calc_Distance_change());
        assertEquals("3", DisEnergy.get_Distance_change_unitStr());
        assertEquals("0.820", DisEnergy.getDistance("2000"));
        // 54648 cal is 54.648 kcal, shown as 54.64, so the last digit is cut rather than rounded.
        assertEquals("54.64", DisEnergy.getKcal("2000"));
    }
}
