package com.evdeno.tjdmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.icentre.AppHolder;
import com.melroRen.tjdmain.L4M;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appIsAppHolderAndAttachedManagerHearsConnecting() {
        AppHolder app = (AppHolder) RuntimeEnvironment.getApplication();
        assertTrue(AppHolder.getApplication() == app);
        BTManager.ConnectState.connectFlag = 0;
        assertEquals(0, L4M.Get_Connect_flag());
        BTManager.getInstance().attachApplication(app);
        Intent intent = new Intent("tjdsmart.ACT_MSG");
        intent.setPackage(app.getPackageName());
        intent.putExtra("Act_MsgSeg0", "Connecting");
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(1, L4M.Get_Connect_flag());
    }
}
