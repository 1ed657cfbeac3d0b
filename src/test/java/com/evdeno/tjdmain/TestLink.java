package com.evdeno.tjdmain;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.devices.btv1.BtSessionManager;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.devices.btv2.LeBTMod;
import com.evdeno.tjdmain.icentre.AppHolder;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.Dev;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** Test helper: the app's part of bringing a bracelet stand-in up, as an app does it. */
public final class TestLink {
    /**
     * The bracelet's address; DevBtLinkTest also saves it as the app's stored address.
     */
    public static final String MAC = "AA:BB:CC:DD:EE:01";

    private TestLink() {
    }

    public static AppHolder app() {
        // Robolectric builds the manifest's Application, which must be AppHolder for this cast to
        // work.
        return (AppHolder) RuntimeEnvironment.getApplication();
    }

    /** Clears the SDK's static link state left by an earlier test of the same run. */
    public static void resetSdk() {
        try {
            // LeBTMod keeps the adapter of the first test's host; each test has its own.
            Field instance = LeBTMod.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // A look request left pending by an earlier test's retries would start a scan at the next bind.
            Field pending = BTManager.class.getDeclaredField("pendingConnect");
            pending.setAccessible(true);
            pending.setInt(BTManager.getInstance(), 0);
        } catch (ReflectiveOperationException e) {
            // A renamed or retyped field fails the test loudly instead of leaving stale state
            // behind.
            throw new AssertionError(e);
        }
        BTManager m = BTManager.getInstance();
        m.connection = null;
        m.device = null;
        // The singleton survives between tests, so its connection and device must be dropped by
        // hand.
        m.lookService = null;
        // The tests drive BtSessionManager.tick() themselves instead of BTManager's tick thread.
        BTManager.tickRunning = true;
        // Every static is set to a fixed value, so a test's outcome does not depend on the tests
        // run before it.
        BTManager.ConnectState.connectCount = 0;
        BTManager.ConnectState.connectFlag = 0;
        BTManager.ConnectState.step = 0;
        BtSessionManager.linkUp = 0;
        BtSessionManager.linkState = 0;
        BtSessionManager.state = 0;
        BtSessionManager.pendingStep = 0;
        BtSessionManager.linkFailCount = 0;
        BtSessionManager.heartbeatMiss = 0;
        BtSessionManager.brltEnabled = 0;
        BtSessionManager.transport = 1;
        BtSessionManager.initMode = 0;
        BtSessionManager.current = null;
        BtSessionManager.listener = null;
        BtSessionManager.txCtrl = new Btv1Protocol.CommandSpec();
        BtSessionManager.AutoTick.idleTicks = 0;
        BtSessionManager.AutoTick.timeTicks = 0;
        BtSessionManager.AutoTick.timeoutSent = 0;
        Btv1Protocol.setExtSaveMode(0);
        Btv1Protocol.setDataListener(null);
        Btv1Protocol.syncStart = 0;
        Btv1Protocol.syncEnd = 0;
        Btv1Protocol.syncFlag = 0;
    }

    /** Attaches the SDK to the app with the adapter on, as an app's start does. */
    public static void attach() {
        // Set before attaching, so the SDK finds BLE present and the adapter on.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        resetSdk();
        BTManager.getInstance().attachApplication(app());
    }

    /** Attaches, connects the stand-in through Dev.Connect and lets the link come up. */
    public static BraceletStandIn connect() {
        attach();
        BraceletStandIn bracelet = new BraceletStandIn(MAC, "BRACELET", new byte[0]);
        Dev.Connect(bracelet.device, "1");
        // Delivers the main-looper callbacks and broadcasts that the connect posts.
        ShadowLooper.idleMainLooper();
        return bracelet;
    }

    /** Connects and hands the stand-in a device-info frame, so the session is linked and synced. */
    public static BraceletStandIn connectAndSync(String deviceInfoHex) {
        BraceletStandIn bracelet = connect();
        reply(bracelet, deviceInfoHex);
        return bracelet;
    }

    /** The stand-in sends a frame given in hex; the broadcasts it causes are delivered. */
    public static void reply(BraceletStandIn bracelet, String hex) {
        // The hex becomes raw bytes, e.g. "AB12" is the two bytes 0xAB and 0x12.
        bracelet.notifyFrame(PhoneNumberFormatter.hexStringToBytes(hex));
        ShadowLooper.idleMainLooper();
    }

    /** The last frame the stand-in received, in hex. */
    public static String lastWritten(BraceletStandIn bracelet) {
        // Throws IndexOutOfBoundsException when the bracelet has received nothing yet.
        return PhoneNumberFormatter.bytesToHex(bracelet.received.get(bracelet.received.size() - 1));
    }
}
