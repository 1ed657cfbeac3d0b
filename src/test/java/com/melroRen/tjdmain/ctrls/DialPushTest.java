package com.melroRen.tjdmain.ctrls;

import static org.junit.Assert.assertEquals;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.contr.L4Command;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialPushTest {
    static final String INFO = "AB1000544A44000102030405060708090A0B0C0D";

    /** Records a push listener's calls (both push listeners have the same calls). */
    static class Rec implements DialPushManager.OnDialPushListener, ContactPersionPushManager.OnContactPushListener {
        final List<String> ev = new ArrayList<>();
        public void OnErr(String e, String m) { ev.add("Err " + e + " " + m); }
        public void OnStart(String c) { ev.add("Start " + c); }
        public void OnProgress(int max, int p) { ev.add("Prog " + max + "/" + p); }
        public void OnFail(String m) { ev.add("Fail " + m); }
        public void OnSucc(String m) { ev.add("Succ " + m); }
    }

    /** A push's state callback stays on the BTManager singleton; none is left to other tests. */
    @After
    public void dropPushCallback() {
        BTManager.getInstance().setStateCallback(0, null, null);
    }

    /** Linked and synced, with write completions coming from the looper as a radio's do. */
    static BraceletStandIn link() {
        // Cleared before connecting as well, so this link's frames reach no push callback left by
        // an earlier test.
        BTManager.getInstance().setStateCallback(0, null, null);
        BraceletStandIn b = TestLink.connectAndSync(INFO);
        // Set only after the sync, so the sync's writes complete inside the write call and only
        // the push sees completions from the looper.
        b.setWritesDeferred(true);
        return b;
    }

    /** Frames written from index from on, in hex. */
    static List<String> written(BraceletStandIn b, int from) {
        List<String> out = new ArrayList<>();
        // Frames before from, such as the link's sync frames, are left out; from equal to the size
        // gives an empty list.
        for (int i = from; i < b.received.size(); i++) out.add(PhoneNumberFormatter.bytesToHex(b.received.get(i)));
        return out;
    }

    /** Block frame: command header, block number, then the block's 16 bytes (zero past the end). */
    static String block(String head, byte[] data, int n) {
        // Example: 40 bytes and n 2 copy bytes 32 to 47, of which 40 to 47 lie past the end and
        // come out as zero; the number reads 0002.
        return head + String.format("%04X", n) + PhoneNumberFormatter.bytesToHex(Arrays.copyOfRange(data, n * 16, n * 16 + 16));
    }

    static String dialFile(byte[] data) throws Exception {
        // Every call writes the same dial.bin, so a second push reads over the first push's file.
        File f = new File(TestLink.app().getFilesDir(), "dial.bin");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f.getPath();
    }

    @Test
    public void dialFileGoesOutInBlocksOnePerWriteCompletion() throws Exception {
        BraceletStandIn b = link();
        // 40 bytes make 3 blocks of 16, the last holding 8 data bytes and 8 zero bytes.
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i + 1);
        int start = b.received.size();
        Rec r = new Rec();
        DialPushManager m = new DialPushManager(TestLink.app());
        m.startDialPush(dialFile(data), r);
        // Runs the announce's write completion; the empty event list shows it raises no callback.
        ShadowLooper.idleMainLooper();
        // 40 bytes: 3 packets announced; the announce's own completion is no answer
        assertEquals(Arrays.asList("AB072800030186"), written(b, start));
        assertEquals(Arrays.asList(), r.ev);

        b.notifyFrame(PhoneNumberFormatter.hexStringToBytes("AB05280187")); // "2801": can receive
        assertEquals(Arrays.asList("Start StartCan"), r.ev);
        assertEquals(2, b.received.size() - start); // the count and block 0, until block 0's write completes
        // Each further block goes out only once the previous block's completion has run on the
        // looper.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("AB072800030186", block("AB29", data, 0), block("AB29", data, 1),
                block("AB29", data, 2)), written(b, start));
        // The order is asserted exactly, with Succ falling between two Prog 3/3 events.
        assertEquals(Arrays.asList("Start StartCan", "Prog 3/2", "Prog 3/3", "Succ Succe", "Prog 3/3"), r.ev);

        // A second push on the same manager starts from block 0; 32 bytes are exactly 2 blocks.
        byte[] two = Arrays.copyOf(data, 32);
        start = b.received.size();
        r.ev.clear();
        m.startDialPush(dialFile(two), r);
        ShadowLooper.idleMainLooper();
        TestLink.reply(b, "AB05280187");
        // 32 bytes fill 2 blocks exactly, so no zero padding and the announced count is 2.
        assertEquals(Arrays.asList("AB072800020187", block("AB29", two, 0), block("AB29", two, 1)), written(b, start));
        assertEquals(Arrays.asList("Start StartCan", "Prog 2/2", "Succ Succe", "Prog 2/2"), r.ev);
    }

    @Test
    public void dialRefusalsAndErrors() throws Exception {
        Rec r = new Rec();
        TestLink.attach(); // no link: the count cannot be sent
        new DialPushManager(TestLink.app()).startDialPush(dialFile(new byte[20]), r);
        // Asserted before the looper runs, so the error is reported within the startDialPush call.
        assertEquals(Arrays.asList("Err Connect WrongConnection"), r.ev);

        BraceletStandIn b = link();
        int start = b.received.size();
        r.ev.clear();
        new DialPushManager(TestLink.app()).startDialPush(new File(TestLink.app().getFilesDir(), "none.bin").getPath(), r);
        ShadowLooper.idleMainLooper();
        assertEquals(start, b.received.size()); // a missing file sends nothing
        // Nor does it raise any callback, not even OnErr.
        assertEquals(Arrays.asList(), r.ev);

        // r.ev is still empty here, so the refusal is the only event recorded.
        new DialPushManager(TestLink.app()).startDialPush(dialFile(new byte[20]), r);
        ShadowLooper.idleMainLooper();
        TestLink.reply(b, "AB05280086"); // "2800": cannot receive now
        assertEquals(Arrays.asList("Start StartNo"), r.ev);
        assertEquals(Arrays.asList("AB072800020187"), written(b, start)); // the count, no block
    }

    @Test
    public void wallpaperFramesCarryTheirOwnCommandBytes() {
        BraceletStandIn b = link();
        int start = b.received.size();
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (0xA0 + i);
        assertEquals(0, L4Command.BrltTotalWallpaperPush(0x0102));
        ShadowLooper.idleMainLooper();
        // Block 1 of 20 bytes is bytes 16 to 19 and then 12 zero bytes, numbered 0001 under the
        // wallpaper header AB2C.
        L4Command.BrltWallpaperPush(data, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("AB072B01020185", block("AB2C", data, 1)), written(b, start));
    }
}
