package com.melroRen.tjdmain.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.evdeno.tjdmain.TestLink;
import com.evdeno.tjdmain.standin.BraceletStandIn;
import com.melroRen.tjdmain.contr.L4Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotiLServiceTest {
    /** Device info whose reserve code is "4400": vendor code 00, the state frame plus text frames. */
    static final String INFO = "AB1000544A44000102030405060708090A0B0C0D";
    /**
     * The only number the contacts provider resolves to a name ("Ann"); it is also the default SMS
     * sender and the ringing caller.
     */
    static final String NUMBER = "13800138000";

    /**
     * All three are set by start(); before excludes the frames written during linking and syncing,
     * so tests compare only their own output.
     */
    BraceletStandIn bracelet;
    NotiLService service;
    int before;
    /** The sender of the SMS rows. */
    static String smsFrom;

    /** The host's contacts and SMS providers: one contact; two unread SMS from smsFrom, in date order unless asked "date desc". */
    public static class Providers extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // SMS rows come back whatever the selection. "see you" is the newer body under either
            // order: first row with "date desc", last row otherwise. The tests therefore expect it
            // whichever sort the service asks for.
            if ("sms".equals(uri.getAuthority())) {
                MatrixCursor c = new MatrixCursor(new String[]{"address", "person", "body"});
                boolean desc = "date desc".equals(sort);
                c.addRow(new Object[]{smsFrom, null, desc ? "see you" : "older"});
                c.addRow(new Object[]{smsFrom, null, desc ? "older" : "see you"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"display_name"});
            // Any number other than NUMBER gets an empty cursor, which is how the tests cover the
            // fallback to the raw number.
            if (NUMBER.equals(uri.getLastPathSegment())) {
                c.addRow(new Object[]{"Ann"});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Switches are stored as int 1 before the service is created, and both providers exist before
     * it too. The looper is idled so work queued at creation is done before before is taken.
     */
    void start(String info, String... switchesOn) {
        smsFrom = NUMBER;
        bracelet = TestLink.connectAndSync(info);
        for (String key : switchesOn) {
            PreferenceManager.getDefaultSharedPreferences(TestLink.app()).edit().putInt(key, 1).commit();
        }
        Robolectric.buildContentProvider(Providers.class).create("com.android.contacts");
        Robolectric.buildContentProvider(Providers.class).create("sms");
        service = Robolectric.buildService(NotiLService.class).create().get();
        ShadowLooper.idleMainLooper();
        before = bracelet.received.size();
    }

    /**
     * Title and text go into the "android.title" and "android.text" extras; the package is used as
     * both package and op package, with id 1.
     */
    static StatusBarNotification posted(String pkg, String title, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence("android.title", title);
        n.extras.putCharSequence("android.text", text);
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    /** Frames the stand-in received since start(), in hex; the queue is let out first. */
    List<String> sent() {
        // Ten seconds of looper time lets delayed sends run, such as the SMS delay and frame
        // spacing, so the list is complete.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        List<String> out = new ArrayList<>();
        for (byte[] b : bracelet.received.subList(before, bracelet.received.size())) {
            out.add(hex(b));
        }
        return out;
    }

    /**
     * Head is private and static, so reflection is used; expected frames then follow whatever
     * value L4Command holds.
     */
    static String head() throws Exception {
        java.lang.reflect.Field f = L4Command.class.getDeclaredField("Head");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    static String hex(String text) {
        return hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A frame: flag, length byte (all bytes), body, XOR of all bytes before the checksum. */
    static String frame(String flag, String body) {
        // Worked example: flag "AB" and body "16080101" give a length of (2+8)/2+2 = 7 bytes.
        // These are AB, a placeholder 00, the four body bytes, then the checksum.
        byte[] b = new byte[(flag.length() + body.length()) / 2 + 2];
        String all = flag + "00" + body;
        int x = 0;
        for (int i = 0; i < b.length - 1; i++) {
            b[i] = (byte) Integer.parseInt(all.substring(i * 2, i * 2 + 2), 16);
        }
        // The placeholder is overwritten with the total count, 07 in the example. The XOR of the
        // first six bytes (AB 07 16 08 01 01) is B2.
        b[1] = (byte) b.length;
        for (int i = 0; i < b.length - 1; i++) {
            x ^= b[i];
        }
        b[b.length - 1] = (byte) x;
        return hex(b);
    }

    @Test
    public void facebookNotificationGoesOutAsStateFrameThenTrimmedTextFrames() throws Exception {
        start(INFO, "pushMsg_FaceBook");
        service.onNotificationPosted(posted("com.facebook.katana", "Ann", "see you at the station tomorrow morning at nine"));
        // Switch 3: mask bit 4 (08), "01", app type 01; text cut to 45 bytes and "...".
        String text = hex("Ann:see you at the station tomorrow morning a...");
        List<String> want = new ArrayList<>();
        want.add(frame("AB", "16" + "080101"));
        // The text is 45 bytes plus "..." = 48 bytes, sent as 4 frames of 12 bytes (24 hex
        // digits). After 17 and the mask come the frame count 04, the 1-based index and app type
        // 01. "040" + index only works for single-digit indexes.
        for (int i = 0; i < 4; i++) {
            want.add(frame(head(), "17" + "08" + "040" + (i + 1) + "01" + text.substring(i * 24, i * 24 + 24)));
        }
        assertEquals(want, sent());
    }

    @Test
    public void cancelCommandReceiverIsNotExported() {
        start(INFO);
        int found = 0;
        // Counts the receivers whose filter has the service's action; exactly one must be
        // registered, and it must carry RECEIVER_NOT_EXPORTED.
        for (ShadowApplication.Wrapper w : shadowOf(TestLink.app()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.melroRen.tjdmain.services.NotiLService")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
                found++;
            }
        }
        assertEquals(1, found);
    }

    @Test
    public void switchOffOtherAppOrRemovedNotificationSendNothing() {
        start(INFO, "pushMsg_QQ");
        // Three cases: Facebook with only the QQ switch on, a package the service does not map,
        // and the removal of a QQ notification. All three must write nothing.
        service.onNotificationPosted(posted("com.facebook.katana", "Ann", "hello"));
        service.onNotificationPosted(posted("com.example.chat", "Ann", "hello"));
        service.onNotificationRemoved(posted("com.tencent.mobileqq", "Ann", "hello"));
        assertEquals(Arrays.asList(), sent());
    }

    /**
     * The shadow call state is set before the broadcast, so the receiver reads the new state along
     * with incoming_number.
     */
    void call(int state, String number) {
        TelephonyManager tm = (TelephonyManager) TestLink.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
        Intent i = new Intent("android.intent.action.PHONE_STATE");
        i.putExtra("incoming_number", number);
        TestLink.app().sendBroadcast(i);
    }

    @Test
    public void ringingCallSendsTheContactName() throws Exception {
        start(INFO, "pushMsg_call");
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // One frame (count 01, index 01) with mask 80 carries the contact's name, not the number.
        assertEquals(Arrays.asList(frame(head(), "17" + "80" + "0101" + hex("Ann"))), sent());
    }

    @Test
    public void unansweredCallFromUnknownNumberSendsTheNumberOnlyWithSwitchOn() throws Exception {
        start(INFO);
        // With the call switch off, ringing sends nothing. After the switch is on, going idle
        // sends the unknown number as it stands.
        call(TelephonyManager.CALL_STATE_RINGING, "10086");
        assertEquals(Arrays.asList(), sent());
        PreferenceManager.getDefaultSharedPreferences(TestLink.app()).edit().putInt("pushMsg_call", 1).commit();
        call(TelephonyManager.CALL_STATE_IDLE, "10086");
        assertEquals(Arrays.asList(frame(head(), "17" + "80" + "0101" + hex("10086"))), sent());
    }

    @Test
    public void sendCallInstructionSendsTheNumber() throws Exception {
        start(INFO);
        L4Command.SendCallInstruction("10086");
        assertEquals(Arrays.asList(frame(head(), "17" + "80" + "0101" + hex("10086"))), sent());
    }

    /** The first frame goes at once, the second ms after the first write completed. */
    void assertSpacing(int ms) {
        // The first idle sends the first frame. At ms-1 later only that frame is there, and one
        // more millisecond brings the second. This needs a message of at least two frames.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(ms - 1, TimeUnit.MILLISECONDS);
        assertEquals(before + 1, bracelet.received.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(before + 2, bracelet.received.size());
    }

    @Test
    public void vendor01SendsQqTextFramesOnly80msApart() throws Exception {
        start("AB1000544A0001" + "02030405060708090A0B0C0D", "pushMsg_QQ");
        service.onNotificationPosted(posted("com.tencent.mobileqq", "Bob", "are you coming today"));
        assertSpacing(80);
        // Switch 1: mask bit 2 (20); no state frame, no app type byte.
        String text = hex("Bob:are you coming today");
        // "Bob:are you coming today" is 24 bytes, so it splits into two 12-byte frames, 0201 and
        // 0202.
        assertEquals(Arrays.asList(frame(head(), "17" + "20" + "0201" + text.substring(0, 24)),
                frame(head(), "17" + "20" + "0202" + text.substring(24))), sent());
    }

    @Test
    public void vendor01EmptyQqBodySendsNothingAndHoldsUpNoLaterPush() throws Exception {
        start("AB1000544A0001" + "02030405060708090A0B0C0D", "pushMsg_QQ");
        // The empty body comes first; "Bob:hi" (6 bytes) must still go out as a single frame 0101.
        service.onNotificationPosted(posted("com.tencent.mobileqq", "Bob", ""));
        service.onNotificationPosted(posted("com.tencent.mobileqq", "Bob", "hi"));
        assertEquals(Arrays.asList(frame(head(), "17" + "20" + "0101" + hex("Bob:hi"))), sent());
    }

    @Test
    public void vendor02SendsWechatTextFramesOnlyTrimmedTo93Bytes100msApart() throws Exception {
        start("AB1000544A0002" + "02030405060708090A0B0C0D", "pushMsg_Wx");
        service.onNotificationPosted(posted("com.tencent.mm", "Bob", "a".repeat(100)));
        // 96 bytes in 12-byte frames give 8 frames; the count 08 and index run through "080" + (i
        // + 1).
        assertSpacing(100);
        // Switch 2: mask bit 3 (10); "Bob:" and 89 "a" and "...", 96 bytes in 8 frames.
        String text = hex("Bob:" + "a".repeat(89) + "...");
        List<String> want = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            want.add(frame(head(), "17" + "10" + "080" + (i + 1) + text.substring(i * 24, i * 24 + 24)));
        }
        assertEquals(want, sent());
    }

    @Test
    public void receivedSmsGoesOutWithSenderNameTwoSecondsLater() throws Exception {
        start(INFO, "pushMsg_Sms");
        TestLink.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // At 1900 ms nothing has been written; the frame appears only once the full 2000 ms has
        // passed.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(before, bracelet.received.size());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(frame(head(), "17" + "40" + "0101" + hex("Ann:see you"))), sent());
    }

    @Test
    public void smsFromANumberNotInContactsGoesOutWithTheNumber() throws Exception {
        start(INFO, "pushMsg_Sms");
        // Set after start() so the provider returns this sender. The contact lookup is then empty,
        // and "10086:see you" (13 bytes) splits into 12 + 1.
        smsFrom = "10086";
        TestLink.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        String text = hex("10086:see you");
        assertEquals(Arrays.asList(frame(head(), "17" + "40" + "0201" + text.substring(0, 24)),
                frame(head(), "17" + "40" + "0202" + text.substring(24))), sent());
    }
}
