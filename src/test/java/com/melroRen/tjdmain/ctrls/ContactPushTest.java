package com.melroRen.tjdmain.ctrls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.contr.BracltPerson;
import com.melroRen.tjdmain.contr.L4Command;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactPushTest {
    static BracltPerson person(String name, String tel) {
        BracltPerson p = new BracltPerson();
        p.setmName(name);
        p.setmTelPhone(tel);
        return p;
    }

    @After
    public void dropPushCallback() {
        // The push registers a state callback on the BTManager singleton; clearing it here keeps
        // it from reaching later tests.
        BTManager.getInstance().setStateCallback(0, null, null);
    }

    @Test
    public void twoPersonsGoOutAsTheContactBufferInBlocks() {
        BraceletStandIn b = DialPushTest.link();
        List<BracltPerson> list = Arrays.asList(person("Ann", "138 0013"), person("Bob", "12345"));
        byte[] buf = L4Command.BrltPerson(list);
        int size = L4Command.BrltPersonNum(list);
        // Each person adds a two-byte marker, an index byte (0, then 1), the name, a separator,
        // and the number with its spaces removed. Worked: 4 + 19 + 13 + 4 = 36 bytes.
        byte[] want = "{*$#[@\0Ann%&1380013[@\1Bob%&12345#$*}".getBytes(StandardCharsets.US_ASCII);
        assertEquals(want.length, size);
        assertArrayEquals(want, Arrays.copyOf(buf, size));

        int start = b.received.size();
        DialPushTest.Rec r = new DialPushTest.Rec();
        ContactPersionPushManager m = new ContactPersionPushManager(TestLink.app());
        m.startContactPush(buf, size, r);
        // Running the looper lets the push start; the reply below tells it the bracelet can
        // receive.
        ShadowLooper.idleMainLooper();
        TestLink.reply(b, "AB052F0180"); // "052F01": can receive
        // 36 bytes: 3 packets announced, then the three blocks
        assertEquals(Arrays.asList("AB072F00030181", DialPushTest.block("AB30", buf, 0),
                DialPushTest.block("AB30", buf, 1), DialPushTest.block("AB30", buf, 2)), DialPushTest.written(b, start));
        // Each progress event gives the block count first, and one more progress event follows
        // success.
        assertEquals(Arrays.asList("Start StartCan", "Prog 3/2", "Prog 3/3", "Succ Succe", "Prog 3/3"), r.ev);

        // A second push on the same manager starts from block 0; 32 bytes are exactly 2 blocks.
        start = b.received.size();
        r.ev.clear();
        m.startContactPush(buf, 32, r);
        ShadowLooper.idleMainLooper();
        TestLink.reply(b, "AB052F0180");
        assertEquals(Arrays.asList("AB072F00020180", DialPushTest.block("AB30", buf, 0),
                DialPushTest.block("AB30", buf, 1)), DialPushTest.written(b, start));
        assertEquals(Arrays.asList("Start StartCan", "Prog 2/2", "Succ Succe", "Prog 2/2"), r.ev);

        // the push's callback stays registered: the next link's descriptor write (no data) reaches it
        assertTrue(TestLink.connectAndSync(DialPushTest.INFO).isConnected());
    }
}
