package com.evdeno.tjdmain.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.devices.btv2.BTLookService;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.icentre.AppHolder;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.BaseContents;
import com.melroRen.tjdmain.Dev;
import com.melroRen.tjdmain.L4M;
import com.melroRen.tjdmain.contr.L4Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's part, run under Robolectric against the bracelet's stand-in, printing what happens.
 * Not a test (its name matches no surefire pattern); run it with
 * mvn -q test -Dtest=ReadmeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    @Test
    public void run() {
        // The host: a phone with BLE, Bluetooth on. AppHolder is the app (the manifest names it).
        AppHolder app = (AppHolder) RuntimeEnvironment.getApplication();
        // The feature and the enabled adapter are set before the SDK is attached or a scan starts,
        // so both see a BLE phone with Bluetooth on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric binds a service only when told which binder answers.
        BTLookService look = Robolectric.buildService(BTLookService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTLookService.class), look.onBind(null));
        // The example sends one command by hand; BTManager's one-second tick thread is not started.
        BTManager.tickRunning = true;

        // 1. The app attaches the SDK and binds the look service.
        BTManager.getInstance().attachApplication(app);
        BTManager.getInstance().bindLookService();
        // The bind completes on the main looper, so lookService is read only after the looper has
        // idled.
        ShadowLooper.idleMainLooper();
        System.out.println("attached, look service bound: " + (BTManager.getInstance().lookService != null));

        // 2. It scans; the stand-in advertises.
        BraceletStandIn bracelet = new BraceletStandIn("AA:BB:CC:DD:EE:01", "BRACELET",
                PhoneNumberFormatter.hexStringToBytes("0201060303F018"));
        // A one-element array, because the anonymous callback can only capture an effectively
        // final local.
        final BluetoothDevice[] found = new BluetoothDevice[1];
        Dev.FastCheckAdapter(app);
        Dev.SetScanFilterLi(0, new String[]{"BRACELET"});
        Dev.StartScan(new Dev.BTScanCB() {
            public void onStartedScan() { System.out.println("scan started"); }
            public void onStoppedScan() { System.out.println("scan stopped"); }
            public void onScanErr(int errCode) { System.out.println("scan error " + errCode); }
            public void onLeScan(BluetoothDevice device, int rssi, byte[] record, String info) {
                System.out.println("found " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
                found[0] = device;
            }
        });
        // The advertisement reaches onLeScan without idling the looper, so found[0] is set before
        // the scan stops.
        bracelet.advertise(-48);
        Dev.StopScan();

        // 3. It connects; the link comes up.
        Dev.Connect(found[0], "1");
        // Connection events are posted to the main looper, so the flag and MAC are read only after
        // idling.
        ShadowLooper.idleMainLooper();
        System.out.println("connect flag " + L4M.Get_Connect_flag() + ", connected to " + L4M.GetConnectedMAC());

        // 4. The stand-in sends its device-info frame (command 00).
        bracelet.notifyFrame(PhoneNumberFormatter.hexStringToBytes("AB1000544A44000102030405060708090A0B0C0D"));
        ShadowLooper.idleMainLooper();
        System.out.println("type code " + Dev.get_TypeCode());
        System.out.println("info synced " + Dev.IsSynInfo());
        System.out.println("supports pedometer " + Dev.IsSupportFunc(BaseContents.DEV_SUPPORT_Pedo)
                + ", heart rate " + Dev.IsSupportFunc(BaseContents.DEV_SUPPORT_HeartRate));

        // 5. One command: ask for the temperature.
        int sent = L4Command.GetTempt(1);
        ShadowLooper.idleMainLooper();
        System.out.println("GetTempt(1) returned " + sent + " (" + L4M.ChangeSendResult(sent) + ")");
        System.out.println("stand-in received " + PhoneNumberFormatter.bytesToHex(bracelet.received.get(0)));
    }
}
