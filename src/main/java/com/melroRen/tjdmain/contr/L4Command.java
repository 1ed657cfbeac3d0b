/*
 * Builds command frames for a connected wearable and sends them over Bluetooth through the
 * BTManager singleton, and subscribes to the device's notifications. Many commands are hex strings
 * framed with the shared Head prefix by Btv1Protocol: buildFrame makes one frame, while
 * splitHexFrames or splitHexFramesWithHeader make runs of frames for text that spans several.
 * Other commands assemble a raw byte array (leading 0xab, a length byte, a command byte and a
 * trailing Checksum.calculate value) and turn it into lowercase hex with toHexString. Methods that
 * take an L4M.BTResultListenr hand it to L4M after sending and return the raw send code, while
 * many setters pass that code through L4M.ChangeSendResult. Notification pushes read shared Dev
 * and L4M state to choose a vendor-specific text cut and frame sequence, and dial, wallpaper and
 * contact transfers announce a total size before writing fixed 20-byte packets.
 */
package com.melroRen.tjdmain.contr;

import android.text.TextUtils;
import android.util.Log;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.comm.utils.TimeUtils;
import com.evdeno.tjdmain.data.DataParser;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.icentre.ConnectInfo;
import com.melroRen.tjdmain.BaseContents;
import com.melroRen.tjdmain.Dev;
import com.melroRen.tjdmain.L4M;
import com.melroRen.tjdmain.utils.ByteToBits;
import com.melroRen.tjdmain.tools.Checksum;

import java.util.List;

/**
 * Command construction and manipulation Utility class.
 */
public class L4Command {
    /**
     * Log tag for the raw-receive logging inside ResultData.
     */
    private static final String TAG = "L4Command";
    private static final String Tou = "BC";
    /**
     * Frame prefix computed once at class load by passing Tou through ByteToBits.convert; every
     * Btv1Protocol frame built here starts from it, whereas the raw byte-array frames set their
     * own first byte.
     */
    private static final String Head = ByteToBits.convert(Tou);
    /**
     * Shared, publicly reachable parser instance; DevName looks devices up in it, so its contents
     * decide what DevName can find.
     */
    public static DataParser mDevListInfoDO = new DataParser();

    public static String DevName(String strDevName) {
        // Overwrites the process-wide ConnectInfo.curDevInfo with the lookup result before reading
        // its name, so calling this changes which device info all other code sees.
        ConnectInfo.curDevInfo = mDevListInfoDO.findByName(strDevName);
        return ConnectInfo.curDevInfo.devName;
    }

    public static String Get_LDayCount(String dataStr) {
        // Turns a yyyy-MM-dd date into a day offset from today for history requests; a null date
        // skips the lookup and yields offset 0.
        int a=0;
        if(dataStr!=null){
            a = TimeUtils.daysFromToday(dataStr, "yyyy-MM-dd");//0 为当天 1为昨天
            // Offsets are clamped into 0 to 6, so a future date becomes 0 and anything older than
            // six days becomes 6; for example a date ten days back gives 6.
            if(a<0){
                a=0;
            }
            if(a>6){
                a = 6;
            }
        }
        // The clamped value always fits in one byte, so the cast never wraps; its hex form becomes
        // the request's data field.
        return PhoneNumberFormatter.byteToHex((byte) a);
    }

    /**
     * Get today's data from L4 device.
     */
    public static int GetToday() {
        // Requests today's data with the day offset computed from BaseContents.dataStr_Today,
        // passing 2000 as the last send argument.
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.getTodayCommand, Get_LDayCount(BaseContents.dataStr_Today), 2000);
    }

    /**
     * Synchronize date and time of day to L4 device. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int DateTimeSet(L4M.BTResultListenr l) {
        // The date/time command carries the same day-offset byte as GetToday, not the current
        // time. The listener is handed to L4M only after the send call returns, and a null
        // listener means SetResultListener is not called at all.
        int Packterr = BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.dateTimeSetKey, Get_LDayCount(BaseContents.dataStr_Today), 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Get pedometer from L4 device. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param dateStr Date string to get.
     */
    public static int GetPedo(String dateStr) {
        // Takes the day offset from the caller's date and passes -1 as the last argument, whereas
        // GetPedo1 uses BaseContents.dataStr_StepCnt and 2000 for the same command.
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.getPedoHistoryCommand, Get_LDayCount(dateStr), -1);
    }

    public static int GetPedo1() {
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.getPedoHistoryCommand, Get_LDayCount(BaseContents.dataStr_StepCnt), 2000);
    }

    /**
     * Get sleep data from L4 device. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param dateStr Date string to get.
     */
    public static int GetSleep(String dateStr) {
        // Same pattern as GetPedo: the caller's date clamped to 0 to 6 days back and -1 as the
        // last argument; GetSleep1 instead reads BaseContents.dataStr_Sleep and passes 2000.
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.getSleepHistoryCommand, Get_LDayCount(dateStr), -1);
    }

    public static int GetSleep1() {
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.getSleepHistoryCommand, Get_LDayCount(BaseContents.dataStr_Sleep), 2000);
    }

    /**
     * Get HeartBeat data from L4 device. <br>
     * {@link L4M.BTResultListenr}
     */
    public static int GetHeart() {
        // The heart-rate request carries no data; GetHeart1 differs only in passing 2000 instead
        // of -1 as the last argument.
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.getHeartRateCommand, "", -1);
    }

    public static int GetHeart1() {
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.getHeartRateCommand, "", 2000);
    }

    /**
     * Get blood pressure data from L4 device. <br>
     * {@link L4M.BTResultListenr}
     */
    public static int GetBloodPrs() {
        // Blood-pressure history request with an empty data field.
        return BTManager.getInstance().sendPacket(1, 0,
                Btv1Protocol.bpHistoryKey, "", 2000);

    }

    /**
     * Get blood oxygen data from L4 device. <br>
     * {@link L4M.BTResultListenr}
     */
    public static int GetBldOxyGen() {
        // Built by hand rather than from a Btv1Protocol key constant: key "11", an empty second
        // field and data byte 4, sent as a one-element frame array.
        String keyHigh = "11";
        String dataStr = PhoneNumberFormatter.byteToHex((byte) 4);
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dataStr);
        return BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);

    }

    /**
     * Get temperature data from L4 device. <br>
     * {@link L4M.BTResultListenr}
     */
    public static int GetTempt(int ntempttype) {
        // Key "36" is also used by SleepTimeGet, which sends a 0 data byte; here the data byte is
        // the caller's temperature type cast to a byte.
        String keyHigh = "36";
        String dataStr = PhoneNumberFormatter.byteToHex((byte) ntempttype);
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dataStr);
        return BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);

    }

    /**
     * Notify the L4 device to receive the incoming call.
     *
     * @param telnum Incoming number.
     */
    public static void SendCallInstruction(String telnum) {
        // The number is hex-encoded and may span several frames; splitHexFrames returns the frame
        // array that sendPackets sends in order.
        String phonenumhex = PhoneNumberFormatter.stringToHex(telnum);
        // Only the part of pushTextKey before its first '@' is used as the frame key. The flag
        // byte is packed from eight one-bit entries with only the first set; SMS sets the second,
        // and the push switches set the third to fifth.
        String[] h = Btv1Protocol.splitHexFrames(Head, Btv1Protocol.pushTextKey.split("@")[0],
                PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00})), phonenumhex);
        BTManager.getInstance().sendPackets(0, "", h, 2000);

    }

    /**
     * Notify the L4 device to receive the incoming call information.
     */
    public static void SendPhoneInstruction(String phone) {
        // Unlike SendCallInstruction, the phone string goes to splitHexFrames as given, without
        // stringToHex, under the same key and flag byte.
        String[] h = Btv1Protocol.splitHexFrames(Head, Btv1Protocol.pushTextKey.split("@")[0],
                PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00})), phone);

        BTManager.getInstance().sendPackets(0, "", h, 2000);

    }

    /**
     * Notify the L4 device of SMS message.
     *
     * @param address Address (Phone number or  the user's name) sent by the SMS.
     * @param contents Content of the SMS sent.
     */
    public static void SendSMSInstruction(String address, String contents) {
        // Nothing is sent unless L4M reports connect flag 2 and Dev reports its info as
        // synchronised; otherwise the method returns silently.
        if ((L4M.Get_Connect_flag() == 2) && Dev.IsSynInfo()) {
            String DevTypeReserveCode = Dev.get_DevTypeReserveCode();
            if (DevTypeReserveCode != null && DevTypeReserveCode.length() > 0) {
                // Characters 2 and 3 of the reserve code pick the vendor branch, so the code must
                // be at least four characters long; a shorter non-empty code makes substring
                // throw.
                String TjdNameCode = DevTypeReserveCode.substring(2, 4);
                String nname = "";
                // With a sender the text becomes sender, colon, contents; for example "Bo" and
                // "hi" give "Bo:hi". Without a sender only the contents are sent.
                if (!TextUtils.isEmpty(address)) {
                    nname = address + ":" + contents;
                } else {
                    nname = contents;
                }
                // QY2 devices get the longer cut from ReGetNotiBuff01 and all other vendors the
                // shorter ReGetNotiBuff00; the cut is applied before the text is hex-encoded.
                if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                    nname = ReGetNotiBuff01(nname);
                } else {
                    nname = ReGetNotiBuff00(nname);
                }
                String hex = PhoneNumberFormatter.stringToHex(nname);
                // The flag byte has only the second of eight bits set, and the whole text goes out
                // as a run of frames with 3000 as the last send argument.
                String[] sendbuf = Btv1Protocol.splitHexFrames(Head, Btv1Protocol.pushTextKey.split("@")[0],
                        PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00})), hex);
                BTManager.getInstance().sendPackets(0, "", sendbuf, 3000);
            }
        }
    }

    /**
     * Notify the L4 device of message alert.
     *
     * @param switchId The switch number of the message alert, 1 - 11.
     * @param address Address (Phone number or  the user's name) of the sender.
     * @param contents Notification text
     */
    public static void SendPushContent(int switchId, String address, String contents) {
        // Pushes an app notification for switch ids 1 to 11; any other id, like a disconnected or
        // unsynchronised device, results in nothing being sent.
        if ((L4M.Get_Connect_flag() == 2) && Dev.IsSynInfo()) {
            String DevTypeReserveCode = Dev.get_DevTypeReserveCode();
            if (DevTypeReserveCode != null && DevTypeReserveCode.length() > 0) {
                // The vendor code comes from characters 2 and 3 of the reserve code, as in
                // SendSMSInstruction; it chooses both the text cut and which frames are sent.
                String TjdNameCode = DevTypeReserveCode.substring(2, 4);
                String appType;
                String text = "";
                if (TextUtils.isEmpty(TjdNameCode)) {
                    return;
                }
                // Switches 1 and 2 set their own flag bit (the third and fourth of eight), use app
                // type "01" and plain splitHexFrames. Switches 3 to 11 share the fifth bit and
                // tell apps apart by appType in both the state frame and the text frames.
                if (switchId == 1) {
                    appType = "01";
                    // The state frame is built from pushStateKey as the flag byte plus the app
                    // type; only its first element, h[0], is later placed ahead of the text
                    // frames.
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey,
                            PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00,
                                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00})) + appType);
                    String[] KK = null;

                    // The literal string "null" counts as no sender, as does an empty string.
                    if (!address.equals("null") && !TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    // When contents is the literal "null", this switch sends nothing at all,
                    // because the vendor routing below sits inside this check.
                    if (!contents.equals("null")) {
                        if (!TextUtils.isEmpty(contents)) {
                            // Merges sender and body without repeating the sender. If the sender
                            // occurs in the contents, the text is the sender plus whatever follows
                            // its first occurrence; otherwise it is sender, colon, contents. For
                            // example "Ann" with "Ann: hi" gives "Ann: hi", and "Ann" with "hi"
                            // gives "Ann:hi". With no sender, indexOf("") is 0, so the text is
                            // just the contents.
                            int m = contents.indexOf(text);
                            if (m >= 0) {
                                text = text + contents.substring(m + text.length());
                            } else {
                                text = text + ":" + contents;
                            }
                            if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                                text = ReGetNotiBuff01(text);
                            } else {
                                text = ReGetNotiBuff00(text);
                            }
                            String hex = PhoneNumberFormatter.stringToHex(text);
                            // The text frames repeat the same flag byte as the state frame.
                            KK = Btv1Protocol.splitHexFrames(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                    PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00,
                                            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00})), hex);
                            // sendbuf holds the state frame followed by every text frame; for
                            // example, one state frame and three text frames give a four-element
                            // array.
                            String[] sendbuf = new String[KK.length + 1];
                            sendbuf[0] = h[0];
                            for (int t = 1; t <= KK.length; t++) {
                                sendbuf[t] = KK[t - 1];
                            }
                            h = sendbuf;
                        }
                        // QY1 and QY2 devices get only the text frames, after a Dev state call, so
                        // nothing goes out for them when the contents were empty and KK stayed
                        // null. Other vendors get h, which is either the lone state frame in that
                        // case or the state frame followed by the text frames.
                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                            Dev.setNotilS();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            Dev.setNotice();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else {
                            BTManager.getInstance().sendPackets(0, "", h, 3000);
                        }
                    }
                } else if (switchId == 2) {
                    // Same as switch 1 except that the fourth bit of the flag byte is set, in both
                    // the state frame and the text frames.
                    appType = "01";
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey,
                            PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00})) + appType);
                    String[] KK = null;

                    if (!address.equals("null") && !TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!contents.equals("null")) {
                        if (!TextUtils.isEmpty(contents)) {
                            int m = contents.indexOf(text);
                            if (m >= 0) {
                                text = text + contents.substring(m + text.length());
                            } else {
                                text = text + ":" + contents;
                            }

                            if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                                text = ReGetNotiBuff01(text);
                            } else {
                                text = ReGetNotiBuff00(text);
                            }
                            String hex = PhoneNumberFormatter.stringToHex(text);
                            KK = Btv1Protocol.splitHexFrames(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                    PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                                            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00})), hex);
                            String[] sendbuf = new String[KK.length + 1];
                            sendbuf[0] = h[0];
                            for (int t = 1; t <= KK.length; t++) {
                                sendbuf[t] = KK[t - 1];
                            }
                            h = sendbuf;
                        }
                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                            Dev.setNotilS();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            Dev.setNotice();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else {
                            BTManager.getInstance().sendPackets(0, "", h, 3000);
                        }
                    }
                } else if (switchId == 3) {
                    // From switch 3 onward the mask bit is fixed and the type is carried as "01"
                    // plus appType inside the state frame. splitHexFramesWithHeader also receives
                    // mask and appType.
                    appType = "01";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    // Emptiness is tested before the "null" comparison, so a null sender or body
                    // is treated as absent instead of failing on equals.
                    if (!TextUtils.isEmpty(address) && !address.equals("null")) {
                        text = address;
                    } else {
                        text = "";
                    }
                    // Unlike switches 1, 2 and 8 to 11, the vendor routing below runs even when
                    // the contents are absent, so non-QY vendors still receive the bare state
                    // frame.
                    if (!TextUtils.isEmpty(contents) && !contents.equals("null")) {
                        int m = contents.indexOf(text);
                        if (m >= 0) {
                            text = text + contents.substring(m + text.length());
                        } else {
                            text = text + ":" + contents;
                        }

                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            text = ReGetNotiBuff01(text);
                        } else {
                            text = ReGetNotiBuff00(text);
                        }
                        String hex = PhoneNumberFormatter.stringToHex(text);
                        KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                mask, appType, hex);
                        String[] sendbuf = new String[KK.length + 1];
                        sendbuf[0] = h[0];
                        for (int t = 1; t <= KK.length; t++) {
                            sendbuf[t] = KK[t - 1];
                        }
                        h = sendbuf;
                    }
                    if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                        Dev.setNotilS();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                        Dev.setNotice();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else {
                        BTManager.getInstance().sendPackets(0, "", h, 3000);
                    }
                } else if (switchId == 4) {
                    // App type "02". Across switches 3 to 11, switch n uses app type n − 2 written
                    // as two digits, ending with "09" for switch 11.
                    appType = "02";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    // Switches 4 to 7 test only for emptiness, so a null sender or body counts as
                    // absent and the literal text "null" is kept as ordinary content.
                    if (!TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!TextUtils.isEmpty(contents)) {
                        int m = contents.indexOf(text);
                        if (m >= 0) {
                            text = text + contents.substring(m + text.length());
                        } else {
                            text = text + ":" + contents;
                        }

                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            text = ReGetNotiBuff01(text);
                        } else {
                            text = ReGetNotiBuff00(text);
                        }
                        String hex = PhoneNumberFormatter.stringToHex(text);
                        KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                mask, appType, hex);
                        String[] sendbuf = new String[KK.length + 1];
                        sendbuf[0] = h[0];
                        for (int t = 1; t <= KK.length; t++) {
                            sendbuf[t] = KK[t - 1];
                        }
                        h = sendbuf;
                    }
                    if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                        Dev.setNotilS();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                        Dev.setNotice();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else {
                        BTManager.getInstance().sendPackets(0, "", h, 3000);
                    }
                } else if (switchId == 5) {
                    // App type "03"; the rest of the branch is identical to switch 4.
                    appType = "03";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    if (!TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!TextUtils.isEmpty(contents)) {
                        int m = contents.indexOf(text);
                        if (m >= 0) {
                            text = text + contents.substring(m + text.length());
                        } else {
                            text = text + ":" + contents;
                        }

                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            text = ReGetNotiBuff01(text);
                        } else {
                            text = ReGetNotiBuff00(text);
                        }
                        String hex = PhoneNumberFormatter.stringToHex(text);
                        KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                mask, appType, hex);
                        String[] sendbuf = new String[KK.length + 1];
                        sendbuf[0] = h[0];
                        for (int t = 1; t <= KK.length; t++) {
                            sendbuf[t] = KK[t - 1];
                        }
                        h = sendbuf;
                    }
                    if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                        Dev.setNotilS();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                        Dev.setNotice();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else {
                        BTManager.getInstance().sendPackets(0, "", h, 3000);
                    }
                } else if (switchId == 6) {
                    // App type "04"; the rest of this branch matches switch 4 step for step.
                    appType = "04";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    if (!TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!TextUtils.isEmpty(contents)) {
                        int m = contents.indexOf(text);
                        if (m >= 0) {
                            text = text + contents.substring(m + text.length());
                        } else {
                            text = text + ":" + contents;
                        }

                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            text = ReGetNotiBuff01(text);
                        } else {
                            text = ReGetNotiBuff00(text);
                        }
                        String hex = PhoneNumberFormatter.stringToHex(text);
                        KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                mask, appType, hex);
                        String[] sendbuf = new String[KK.length + 1];
                        sendbuf[0] = h[0];
                        for (int t = 1; t <= KK.length; t++) {
                            sendbuf[t] = KK[t - 1];
                        }
                        h = sendbuf;
                    }
                    if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                        Dev.setNotilS();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                        Dev.setNotice();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else {
                        BTManager.getInstance().sendPackets(0, "", h, 3000);
                    }
                } else if (switchId == 7) {
                    // App type "05"; this is the last of the switches that test only for
                    // emptiness.
                    appType = "05";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    if (!TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!TextUtils.isEmpty(contents)) {
                        int m = contents.indexOf(text);
                        if (m >= 0) {
                            text = text + contents.substring(m + text.length());
                        } else {
                            text = text + ":" + contents;
                        }

                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            text = ReGetNotiBuff01(text);
                        } else {
                            text = ReGetNotiBuff00(text);
                        }
                        String hex = PhoneNumberFormatter.stringToHex(text);
                        KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                mask, appType, hex);
                        String[] sendbuf = new String[KK.length + 1];
                        sendbuf[0] = h[0];
                        for (int t = 1; t <= KK.length; t++) {
                            sendbuf[t] = KK[t - 1];
                        }
                        h = sendbuf;
                    }
                    if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                        Dev.setNotilS();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                        Dev.setNotice();
                        if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                    } else {
                        BTManager.getInstance().sendPackets(0, "", h, 3000);
                    }
                } else if (switchId == 8) {
                    // App type "06". From here to switch 11 the checks take switch 1's form again:
                    // they compare against the literal "null" and send nothing when the contents
                    // are "null".
                    appType = "06";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    // equals is called on address before the emptiness test, so this branch needs
                    // a non-null address.
                    if (!address.equals("null") && !TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!contents.equals("null")) {
                        if (!TextUtils.isEmpty(contents)) {
                            int m = contents.indexOf(text);
                            if (m >= 0) {
                                text = text + contents.substring(m + text.length());
                            } else {
                                text = text + ":" + contents;
                            }

                            if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                                text = ReGetNotiBuff01(text);
                            } else {
                                text = ReGetNotiBuff00(text);
                            }
                            String hex = PhoneNumberFormatter.stringToHex(text);
                            KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                    mask, appType, hex);
                            String[] sendbuf = new String[KK.length + 1];
                            sendbuf[0] = h[0];
                            for (int t = 1; t <= KK.length; t++) {
                                sendbuf[t] = KK[t - 1];
                            }
                            h = sendbuf;
                        }
                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                            Dev.setNotilS();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            Dev.setNotice();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else {
                            BTManager.getInstance().sendPackets(0, "", h, 3000);
                        }
                    }
                } else if (switchId == 9) {
                    // App type "07"; the text frames come from splitHexFramesWithHeader with the
                    // shared fifth-bit mask.
                    appType = "07";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    if (!address.equals("null") && !TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!contents.equals("null")) {
                        if (!TextUtils.isEmpty(contents)) {
                            int m = contents.indexOf(text);
                            if (m >= 0) {
                                text = text + contents.substring(m + text.length());
                            } else {
                                text = text + ":" + contents;
                            }

                            if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                                text = ReGetNotiBuff01(text);
                            } else {
                                text = ReGetNotiBuff00(text);
                            }
                            String hex = PhoneNumberFormatter.stringToHex(text);
                            KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                    mask, appType, hex);
                            String[] sendbuf = new String[KK.length + 1];
                            sendbuf[0] = h[0];
                            for (int t = 1; t <= KK.length; t++) {
                                sendbuf[t] = KK[t - 1];
                            }
                            h = sendbuf;
                        }
                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                            Dev.setNotilS();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            Dev.setNotice();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else {
                            BTManager.getInstance().sendPackets(0, "", h, 3000);
                        }
                    }
                } else if (switchId == 10) {
                    // App type "08", with the same text merge and vendor routing as switch 8.
                    appType = "08";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    if (!address.equals("null") && !TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!contents.equals("null")) {
                        if (!TextUtils.isEmpty(contents)) {
                            int m = contents.indexOf(text);
                            if (m >= 0) {
                                text = text + contents.substring(m + text.length());
                            } else {
                                text = text + ":" + contents;
                            }

                            if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                                text = ReGetNotiBuff01(text);
                            } else {
                                text = ReGetNotiBuff00(text);
                            }
                            String hex = PhoneNumberFormatter.stringToHex(text);
                            KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                    mask, appType, hex);
                            String[] sendbuf = new String[KK.length + 1];
                            sendbuf[0] = h[0];
                            for (int t = 1; t <= KK.length; t++) {
                                sendbuf[t] = KK[t - 1];
                            }
                            h = sendbuf;
                        }
                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                            Dev.setNotilS();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            Dev.setNotice();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else {
                            BTManager.getInstance().sendPackets(0, "", h, 3000);
                        }
                    }
                } else if (switchId == 11) {
                    // App type "09", the highest switch handled; ids above 11 fall through every
                    // branch and send nothing.
                    appType = "09";
                    String mask = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
                    String[] h = Btv1Protocol.encodeRequest(Btv1Protocol.pushStateKey, mask + "01" + appType);
                    String[] KK = null;

                    if (!address.equals("null") && !TextUtils.isEmpty(address)) {
                        text = address;
                    } else {
                        text = "";
                    }
                    if (!contents.equals("null")) {
                        if (!TextUtils.isEmpty(contents)) {
                            int m = contents.indexOf(text);
                            if (m >= 0) {
                                text = text + contents.substring(m + text.length());
                            } else {
                                text = text + ":" + contents;
                            }

                            if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                                text = ReGetNotiBuff01(text);
                            } else {
                                text = ReGetNotiBuff00(text);
                            }
                            String hex = PhoneNumberFormatter.stringToHex(text);
                            KK = Btv1Protocol.splitHexFramesWithHeader(Head, Btv1Protocol.pushTextKey.split("@")[0],
                                    mask, appType, hex);
                            String[] sendbuf = new String[KK.length + 1];
                            sendbuf[0] = h[0];
                            for (int t = 1; t <= KK.length; t++) {
                                sendbuf[t] = KK[t - 1];
                            }
                            h = sendbuf;
                        }
                        if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY1)) {
                            Dev.setNotilS();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else if (TjdNameCode.equals(BaseContents.DEV_VendorCode_QY2)) {
                            Dev.setNotice();
                            if (KK != null) BTManager.getInstance().sendPackets(0, "", KK, 3000);
                        } else {
                            BTManager.getInstance().sendPackets(0, "", h, 3000);
                        }
                    }
                }
            }
        }

    }

    // Cuts the text once its hex form exceeds 90 characters and appends "..."
    static String ReGetNotiBuff00(String nname) {
        // Shortens text so its hex form stays within 90 characters. Prefixes from 15 characters
        // upward are hex-encoded one by one until one exceeds 90; then the prefix one character
        // shorter is kept and "..." is appended.
        String mynamebuff = "";
        int k = 0;
        int mm = nname.length();

        // Text of 15 characters or fewer skips the loop and comes back unchanged. If each
        // character encoded to two hex digits, the 46-character prefix would give 92 > 90, so 45
        // characters plus "..." would be returned.
        for (k = 15; k < mm; k++) {
            int q = PhoneNumberFormatter.stringToHex(nname.substring(0, k)).length();
            // Tracks the latest prefix, though only the value set at the break reaches the result.
            mynamebuff = nname.substring(0, k);
            if (q > 45 * 2) {
                mynamebuff = nname.substring(0, k - 1);
                break;
            }
        }
        // When the loop ends without breaking, k is at least mm and the whole text is returned
        // unchanged.
        return k < mm ? mynamebuff + "..." : nname;
    }

    // Cuts the text once its hex form exceeds 186 characters and appends "..."
    static String ReGetNotiBuff01(String nname) {
        // Same cut as ReGetNotiBuff00 but with a 186-character hex limit and a 31-character
        // starting prefix; it is used for QY2 devices.
        String mynamebuff = "";
        int k = 0;
        int mm = nname.length();

        // At two hex digits per character, the 94-character prefix gives 188 > 186, so 93
        // characters plus "..." would be kept; text of 31 characters or fewer comes back
        // unchanged.
        for (k = 31; k < mm; k++) {
            int q = PhoneNumberFormatter.stringToHex(nname.substring(0, k)).length();

            if (q > 62 * 3) {
                mynamebuff = nname.substring(0, k - 1);
                break;
            }
        }
        // Each prefix is re-encoded from its start, so the work grows with the square of the text
        // length up to the cut point.
        return k < mm ? mynamebuff + "..." : nname;
    }

    /**
     * Get the UI settings of Wrist D.
     *
     * @param l Result of success callback listener
     */
    public static int BractletGetUI(L4M.BTResultListenr l) {
        String kk = "";
        // UI query with an empty data field; the listener is handed to L4M after the send.
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.uiGetKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * To configure the UI of Wrist D.
     *
     * @param mSet Wrist D settings data.
     */
    public static String BractletSetUI(BractletUISet.UISetData mSet) {
        // Seven switches become bits of the second flag byte in the order step, dis, kal, hear,
        // pree, find, mac, followed by a fixed 1; the first byte is all zeros.
        int a = mSet.mSW_step ? 1 : 0;
        int b = mSet.mSW_dis ? 1 : 0;
        int c = mSet.mSW_kal ? 1 : 0;
        int d = mSet.mSW_hear ? 1 : 0;
        int e = mSet.mSW_pree ? 1 : 0;
        int f = mSet.mSW_find ? 1 : 0;
        int g = mSet.mSW_mac ? 1 : 0;
        String kk = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter
                .bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
        kk += PhoneNumberFormatter.byteToHex(PhoneNumberFormatter
                .bitsToByte(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d, (byte) e, (byte) f, (byte) g,
                        (byte) 0x01}));

        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.uiSetKey, kk, 2000);
        // Setters like this return L4M.ChangeSendResult of the send code instead of the raw int.
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Respond to a camera capture of Wrist D.
     */
    public static int CameraCap_Respone() {
        // Camera-capture reply with data "01" and 0 as the last send argument, unlike the 2000
        // used by the other camera calls.
        String kk = "01";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.cameraCaptureKey, kk, 0);

        return Packterr;
    }

    /**
     * Open the camera on Wrist D.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int CameraOn(L4M.BTResultListenr l) {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.cameraOnKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Close the camera on Wrist D.<br>
     */
    public static int CameraOff() {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.cameraOffKey, kk, 2000);
        return Packterr;
    }

    /**
     * Check up the setting value if configured alarm clock. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int AlarmClockGet(L4M.BTResultListenr l) {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.alarmClockGetKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Configure of the alarm clock.
     *
     * @param mSet Alarm clock settings data.
     */
    public static String AlarmClockSet(AlarmClock.AlarmClockData mSet) {
        // The payload is seven bytes in this order: id, switch, a fixed 1, interval, the weeks
        // flags packed by bitsToByte, hour and minute. Each int is cast to one byte, so values
        // above 255 keep only their low eight bits.
        int clockId_int = mSet.clockId_int;
        int clock_switch = mSet.clock_switch;
        int temptparam = 1;
        int onWeekCyc = mSet.interval;
        byte[] weeks = mSet.weeks;
        int hours = mSet.hours;
        int minutes = mSet.minutes;
        String kk1 = "";
        kk1 += PhoneNumberFormatter.byteToHex((byte) clockId_int);
        kk1 += PhoneNumberFormatter.byteToHex((byte) clock_switch);
        kk1 += PhoneNumberFormatter.byteToHex((byte) temptparam);
        kk1 += PhoneNumberFormatter.byteToHex((byte) onWeekCyc);
        kk1 += PhoneNumberFormatter.byteToHex(PhoneNumberFormatter.bitsToByte(weeks));
        kk1 += PhoneNumberFormatter.byteToHex((byte) hours);
        kk1 += PhoneNumberFormatter.byteToHex((byte) minutes);

        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.alarmClockSetKey, kk1, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Check up the configured information of drinking reminder. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int DrinkGet(L4M.BTResultListenr l) {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.drinkGetKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Configuring the information for drinking reminder.
     *
     * @param mSet Drinking reminder settings data.
     */
    public static String DrinkSet(BractletDrinkSet.DrinkSetData mSet) {
        // Only the low eight bits of allminutes are sent; for example, 300 minutes becomes 44.
        // SedentarySet encodes its value the same way.
        int allMnt = mSet.allminutes;
        String dd = PhoneNumberFormatter.byteToHex((byte) allMnt);
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.drinkSetKey, dd, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Check up the configured information of sedentary reminder. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int SedentaryGet(L4M.BTResultListenr l) {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.sedentaryGetKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Configuring the information for sedentary reminder.
     *
     * @param mSet Sedentary reminder settings data.
     */
    public static String SedentarySet(BractletSedentarySet.SedentarySetData mSet) {
        int allMnt = mSet.allminutes;
        String dd = PhoneNumberFormatter.byteToHex((byte) allMnt);
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.sedentarySetKey, dd, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Notify the L4 device to start the device search.
     */
    public static int FindDev() {
        // FindDev and its listener overload send the same frame and differ only in registering a
        // listener.
        String dataStr = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.findDeviceKey, dataStr, 2000);
        return Packterr;
    }

    /**
     * Notify the L4 device to start the device search.
     *
     * @param l Result of success callback listener
     */
    public static int FindDev(L4M.BTResultListenr l) {
        String dataStr = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.findDeviceKey, dataStr, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * End notification of the device search.
     */
    public static int FindDevStop() {
        // Stopping uses a hand-built frame with key "22" and empty data instead of a Btv1Protocol
        // key constant.
        String keyHigh = "22";
        String dataStr = "";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dataStr);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return Packterr;
    }

    /**
     * Check up the configured information of function on Wrist D. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int Brlt_FuncGet(L4M.BTResultListenr l) {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.funcGetKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Function Configuration of Wrist D.
     *
     * @param fSet Wrist D functional settings data.
     */
    public static String Brlt_FuncSet(Health_FunSwitch.FunSwitchData fSet) {
        // Function flags are packed in the order manage, sed, drink, camera, a fixed 0, antilost,
        // a fixed 0 and a final 0, after an all-zero first byte.
        int a = fSet.mSW_manage ? 1 : 0;
        int b = fSet.mSW_sed ? 1 : 0;
        int c = fSet.mSW_drink ? 1 : 0;
        int d = fSet.mSW_camera ? 1 : 0;
        int e = 0;
        int f = fSet.mSW_antilost ? 1 : 0;
        int g = 0;

        String kk = PhoneNumberFormatter.byteToHex(PhoneNumberFormatter
                .bitsToByte(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
        kk += PhoneNumberFormatter.byteToHex(PhoneNumberFormatter
                .bitsToByte(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d, (byte) e, (byte) f, (byte) g,
                        (byte) 0x00}));

        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.funcSetKey, kk, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Check up the configured information of language and time zone settings. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int Brlt_LANGGet(L4M.BTResultListenr l) {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.timeUnitGetKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Set the language and time zone.
     *
     * @param l Sets the language and time zone settings data.
     */
    public static String Brlt_LANGSet(TimeUnitSet.TimeUnitSetData l) {
        // The three setting bytes are sent in the order Sett1, Sett2, Sett3, each cast to one
        // byte.
        int Sett1 = l.Sett1;
        int Sett2 = l.Sett2;
        int Sett3 = l.Sett3;
        String dd = PhoneNumberFormatter.byteToHex((byte) Sett1);
        dd += PhoneNumberFormatter.byteToHex((byte) Sett2);
        dd += PhoneNumberFormatter.byteToHex((byte) Sett3);
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.timeUnitSetKey, dd, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * User information of Wrist D setting.
     *
     * @param fSet User information settings data.
     */
    public static String Brlt_UserParaSet(BrltUserParaSet.UserParaSetData fSet) {

        // Gender, height, weight and age each go as one byte, so a height or weight above 255
        // keeps only its low eight bits. The first sendPacket argument is 0 here, whereas the UI
        // and function setters pass 1.
        int a = fSet.mGender;
        int b = fSet.mHeight;
        int c = fSet.mWeight;
        int d = fSet.mAge;
        String dd = PhoneNumberFormatter.byteToHex((byte) a);
        dd += PhoneNumberFormatter.byteToHex((byte) b);
        dd += PhoneNumberFormatter.byteToHex((byte) c);
        dd += PhoneNumberFormatter.byteToHex((byte) d);
        int Packterr = BTManager.getInstance().sendPacket(0, 1,
                Btv1Protocol.userParaSetKey, dd, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Check up the user information of configured in Wrist D. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int Brlt_UserParaGet(L4M.BTResultListenr l) {
        String kk = "";
        int Packterr = BTManager.getInstance().sendPacket(1, 1,
                Btv1Protocol.userParaGetKey, kk, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }


    /**
     * Get the battery level of device.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int BatLevel(L4M.BTResultListenr l) {
        // Battery query with an empty data field and 0 as the first sendPacket argument.
        String nn = "";
        int Packterr = BTManager.getInstance().sendPacket(0, 1,
                Btv1Protocol.batteryKey, nn, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }


    /**
     * Gets the interval configuration heart rate.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int HrtTimingGet(L4M.BTResultListenr l) {
        // The get and set for key "1A" share one layout. The get sends an empty second field and
        // data 0; the set sends 1 in the second field and the value as data. ScrBrightness and
        // PowerMode follow the same pairing.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "1A";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", kk1);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Set the interval of heart rate measurements.
     *
     * @param timeInterval Interval setting of heart rate measurements.
     */
    public static String HrtTimingSet(int timeInterval) {
        // An interval above 255 keeps only its low eight bits.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 1);
        String dd = PhoneNumberFormatter.byteToHex((byte) timeInterval);
        String keyHigh = "1A";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, kk1, dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * Gets the the brightness configuration of device.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int ScrBrightnessGet(L4M.BTResultListenr l) {
        String kk = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "26";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", kk);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Configure the brightness level of the screen.
     *
     * @param series Brightness level.
     */
    public static String ScrBrightnessSet(int series) {
        // Same set layout as HrtTimingSet under key "26", with the brightness level as the data
        // byte.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 1);
        String dd = PhoneNumberFormatter.byteToHex((byte) series);
        String keyHigh = "26";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, kk1, dd);

        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * Alarm Scheduling Settings Wrist D.
     *
     * @param mSet User alarm schedule settings data.
     */
    public static String PlanSend(BracltPlanSet.PlanSetData mSet) {
        // Builds a schedule entry: a fixed leading 1, then year, month, day, hour, minute, repeat,
        // index and em, one byte each, so a four-digit year keeps only its low eight bits (2024
        // becomes 232).
        int mYear = mSet.mYear;

        int mMonth = mSet.mMonth;
        int mDay = mSet.mDay;
        int mHour = mSet.mHour;
        int mMinute = mSet.mMinute;
        int mRepeat = mSet.mRepeat;
        int mIndex = mSet.mIndex;
        int mEm = mSet.mEm;
        String mTitle = mSet.mTitle;

        String kk = PhoneNumberFormatter.byteToHex((byte) 0x01);
        String b = "23";
        String kk2 = PhoneNumberFormatter.byteToHex((byte) 0x01);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mYear);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mMonth);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mDay);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mHour);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mMinute);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mRepeat);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mIndex);
        kk2 += PhoneNumberFormatter.byteToHex((byte) mEm);
        Btv1Protocol.splitHexFramesWithHeader(Head, b, "", "", kk2);
        Btv1Protocol.splitHexFrames(Head, b, "", kk2);
        // The key "23" frame goes first in the send buffer, followed by the title frames under key
        // "24".
        String b1 = Btv1Protocol.buildFrame(Head, b, "", kk2);

        // The title is hex-encoded and may span several frames, each carrying the leading 1 held
        // in kk.
        String[] h = Btv1Protocol.splitHexFrames(Head, "24", kk, PhoneNumberFormatter.stringToHex(mTitle));
        String[] sendbuf = new String[h.length + 1];
        sendbuf[0] = b1;
        for (int t = 1; t <= h.length; t++) {
            sendbuf[t] = h[t - 1];
        }
        int Packterr = BTManager.getInstance().sendPackets(0, "", sendbuf, 2000);

        return L4M.ChangeSendResult(Packterr);
    }

    public static String CommPedoTime(int mIndex, int timeOut) {
        // mIndex is sent as the single data byte and timeOut is passed through as the last send
        // argument; the pedo and sleep variants below differ only in their Btv1Protocol key.
        int Packterr = BTManager.getInstance().sendPacket(0, 1, Btv1Protocol.pedoTimeKey,
                PhoneNumberFormatter.byteToHex((byte) mIndex), timeOut);
        return L4M.ChangeSendResult(Packterr);
    }

    public static String CommPedoTotal(int mIndex, int timeOut) {
        int Packterr = BTManager.getInstance().sendPacket(0, 1, Btv1Protocol.pedoDayKey,
                PhoneNumberFormatter.byteToHex((byte) mIndex), timeOut);
        return L4M.ChangeSendResult(Packterr);
    }

    public static String CommSleepTime(int mIndex, int timeOut) {
        int Packterr = BTManager.getInstance().sendPacket(0, 1, Btv1Protocol.sleepTimeKey,
                PhoneNumberFormatter.byteToHex((byte) mIndex), timeOut);
        return L4M.ChangeSendResult(Packterr);
    }

    public static String CommSleepTotal(int mIndex, int timeOut) {

        int Packterr = BTManager.getInstance().sendPacket(0, 1, Btv1Protocol.sleepDayKey,
                PhoneNumberFormatter.byteToHex((byte) mIndex), timeOut);
        return L4M.ChangeSendResult(Packterr);
    }

    public static void LanguageZH() {
        // Language index 1, the same index LanguageSwitch uses for "zh".
        SynLanguage(1);
    }

    public static void LanguageEN() {
        // Language index 0, the same index used for "en" and for unknown codes.
        SynLanguage(0);
    }

    public static void LanguageRU() {
        // Language index 7, the same index LanguageSwitch uses for "ru".
        SynLanguage(7);
    }

    /**
     * Configure your disable message and set time.
     *
     * @param mSet The setup disable a message and set time data.
     */
    public static String DisturbSet(BracltDisturbSet.DisturbSetData mSet) {
        int a, b, c, d;
        a = mSet.mRw;
        b = mSet.mSw;
        c = mSet.mStartMinute;
        d = mSet.mEndMinute;

        // A 10-byte raw frame: 0xab, the length 10, command 0x2d, two switch bytes, then the start
        // and end minutes as two bytes each, high byte first. The checksum is computed over the
        // array while its last byte is still zero. For example, a start of 1350 becomes 0x05,
        // 0x46.
        byte[] ll = new byte[10];
        ll[0] = (byte) 0xab;
        ll[1] = 10;
        ll[2] = 0x2d;
        ll[3] = (byte) a;
        ll[4] = (byte) b;
        ll[5] = (byte) (c >> 8 & 0xff);
        ll[6] = (byte) (c & 0xff);
        ll[7] = (byte) (d >> 8 & 0xff);
        ll[8] = (byte) (d & 0xff);
        ll[9] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * Check up the setting value of message disables and setting the time.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int DisturbGet(L4M.BTResultListenr l) {
        // Reads the same 0x2d command through the hex-frame path with data 0.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "2D";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", kk1);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Configure the Wrist D dial.
     *
     * @param mSet Wrist D dial settings data.
     */
    public static String DialInfoSet(BracltWallPaperSet.WallPaperSetData mSet) {
        int a, b, c, d, e, f;
        a = mSet.timePosition;
        b = mSet.timeTop;
        c = mSet.timeBottom;
        d = mSet.ContentColor;
        e = mSet.DialSelect;
        f = mSet.DefaultBg;

        // An 11-byte frame for command 0x2e: a fixed sub byte 1, then position, top, bottom,
        // colour, dial and background bytes, with the checksum last.
        byte[] ll = new byte[11];
        ll[0] = (byte) 0xab;
        ll[1] = 11;
        ll[2] = 0x2e;
        ll[3] = (byte) 0x01;
        ll[4] = (byte) a;
        ll[5] = (byte) b;
        ll[6] = (byte) c;
        ll[7] = (byte) d;
        ll[8] = (byte) e;
        ll[9] = (byte) f;
        ll[10] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Configure the Wrist D wallpaper.
     *
     * @param mSet Wrist D wallpaper settings data.
     */
    public static String WallPaperInfoSet(BracltWallPaperSet.WallPaperSetData mSet) {
        int a, c, e, f;
        a = mSet.timePosition;
        c = mSet.ContentColor;
        e = mSet.DialSelect;
        f = mSet.DefaultBg;


        // Same 11-byte 0x2e layout as DialInfoSet, but bytes 4 to 7 hold position, colour, dial
        // and background, and bytes 8 and 9 stay zero.
        byte[] ll = new byte[11];
        ll[0] = (byte) 0xab;
        ll[1] = 11;
        ll[2] = 0x2e;
        ll[3] = (byte) 0x01;
        ll[4] = (byte) a;
        ll[5] = (byte) c;
        ll[6] = (byte) e;
        ll[7] = (byte) f;
        ll[10] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * Check up the configured information of Wrist D dial. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int DialInfoGet(L4M.BTResultListenr l) {
        // Dial query over key "2E" with data 0; DialInfoSet and WallPaperInfoSet write the same
        // command as raw bytes.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "2E";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", kk1);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Check up the mode of the power.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int PowerModeGet(L4M.BTResultListenr l) {
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "30";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", kk1);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Set the power mode.
     *
     * @param modes Power mode.
     */
    public static String PowerModeSet(int modes) {
        // The power mode is cast to one byte and sent with 1 in the second field, as in the other
        // set calls of this layout.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 1);
        String dd = PhoneNumberFormatter.byteToHex((byte) modes);
        String keyHigh = "30";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, kk1, dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Get the telephone number displayed on the dial.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int NumSMsGet(L4M.BTResultListenr l) {
        // Key "31" with data 0; GetMacAddress uses the same key with data 1.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "31";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", kk1);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Set the telephone number displayed on the dial.
     *
     * @param otherNumber Phone number, one digit per byte.
     */
    public static String NumSMsSet(String otherNumber) {
        // The frame length is 5 plus one byte per digit: header, length, command, sub byte 1, the
        // digits and the checksum. For example, "138" gives an 8-byte frame with 1, 3 and 8 at
        // positions 4 to 6.
        byte[] ll = new byte[5 + otherNumber.length()];
        ll[0] = (byte) 0xab;
        // A number of 251 or more digits would wrap this length byte.
        ll[1] = (byte) (5 + otherNumber.length());
        ll[2] = 0x31;
        ll[3] = 1;
        int q = 0;
        // Each character is parsed as its own decimal number, so any non-digit such as '+' or a
        // space throws NumberFormatException; q is always k + 1.
        for (int k = 0; k < otherNumber.length(); k++) {
            q += 1;
            ll[k + 4] = (byte) Integer.parseInt(otherNumber.substring(k, q));
        }
        ll[ll.length - 1] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Set the numerical display content key on the main display page.
     *
     * @param mSet Key indicating the content of the numerical display.
     */
    public static String TotalTrackSet(int mSet) {
        // Key "32" with the caller's value; RemoveDevSet sends the same key with data 1.
        String dd = PhoneNumberFormatter.byteToHex((byte) mSet);
        String keyHigh = "32";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Set the track information on the main display page.
     *
     * @param mSet track information key.
     */
    public static String TrackInfoTypeSet(int mSet) {
        // Key "33" with one value byte, which keeps only the low eight bits of mSet.
        String dd = PhoneNumberFormatter.byteToHex((byte) mSet);
        String keyHigh = "33";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);

    }

    /**
     * To set up how to display the information of the main page.
     *
     * @param Third Two-byte value.
     * @param fourth Four-byte value.
     */
    public static String TrackInfoTypeDetailSet(int Third, long fourth) {
        // A 10-byte frame for 0x34 carrying Third as two bytes and the low 32 bits of fourth as
        // four bytes, both high byte first; for example, fourth = 65536 gives 00 01 00 00.
        byte[] ll = new byte[10];
        ll[0] = (byte) 0xab;
        ll[1] = 10;
        ll[2] = 0x34;
        ll[3] = (byte) (Third >> 8 & 0xff);
        ll[4] = (byte) (Third & 0xff);
        ll[5] = (byte) (fourth >> 24 & 0xff);
        ll[6] = (byte) (fourth >> 16 & 0xff);
        ll[7] = (byte) (fourth >> 8 & 0xff);
        ll[8] = (byte) (fourth >> 0 & 0xff);
        ll[9] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * To open the result of temperature.
     *
     * @param mode Open mode.
     */
    public static String OpenResultTemperature(int mode) {
        // Key "35" with the mode byte; TemptureCheckSet writes the raw 0x35 command with check and
        // times.
        String dd = PhoneNumberFormatter.byteToHex((byte) mode);
        String keyHigh = "35";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);


        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * Check up the eSIM information of the device. <br>
     * {@link L4M.BTResultListenr}
     */
    public static String EsimGet() {
        // Same frame as the listener overload, but the send code goes through ChangeSendResult and
        // no listener is set.
        String dd = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "39";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);


        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Check up the eSIM information of the device. <br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int EsimGet(L4M.BTResultListenr l) {
        String dd = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "39";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }


    /**
     * Get the sleep time setting of the device.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int SleepTimeGet(L4M.BTResultListenr l) {
        // Shares key "36" with GetTempt; the data byte is 0 here.
        String dd = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "36";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }


    /**
     * Set the sleep time of the device.
     *
     * @param strart Start time, "HHmm".
     * @param end End time, "HHmm".
     */
    public static String SleepTimeSet(String strart, String end) {
        // Each "HHmm" string is cut into hour and minute; for example, "2230" and "0700" give
        // bytes 22, 30, 7 and 0. Strings shorter than four characters or containing non-digits
        // throw.
        byte[] ll = new byte[9];
        ll[0] = (byte) 0xab;
        ll[1] = 9;
        ll[2] = 0x36;
        ll[3] = 1;
        ll[4] = (byte) Integer.parseInt(strart.substring(0, 2));
        ll[5] = (byte) Integer.parseInt(strart.substring(2, 4));
        ll[6] = (byte) Integer.parseInt(end.substring(0, 2));
        ll[7] = (byte) Integer.parseInt(end.substring(2, 4));
        ll[8] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Set the dial file information to transfer.<br>
     *
     * @param dialSize File size value.
     */
    public static int BrltTotalDialPush(int dialSize) {
        // Announces a dial transfer. -85 is the byte 0xab written as signed decimal, 7 is the
        // frame length and 40 (0x28) is the command. The size follows as two bytes high first,
        // then a fixed 1 and the checksum. Sizes above 65535 keep only the low 16 bits, so 70000
        // is sent as 0x11, 0x70.
        byte[] ll = new byte[7];
        ll[0] = -85;
        ll[1] = 7;
        ll[2] = 40;
        ll[3] = (byte) ((dialSize >> 8) & 0xFF);
        ll[4] = (byte) (dialSize & 0xFF);
        ll[5] = 1;
        ll[ll.length - 1] = Checksum.calculate(ll);
        String m = toHexString(ll);
        String[] op = new String[]{m};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return Packterr;
    }

    /**
     * Package transmission of dial files.<br>
     *
     * @param data Grouped files to pass.
     * @param num The current package number to send.
     */
    public static int BrltDialPush(byte[] data, int num) {
        // Each packet is 20 bytes: -85 (0xab), 41, the packet number as two bytes high first, and
        // up to 16 data bytes taken from offset num × 16. No length or checksum byte is added, and
        // the packet goes straight to write instead of sendPackets.
        byte[] ll = new byte[16 + 4];
        ll[0] = -85;
        ll[1] = 41;
        ll[2] = (byte) ((num >> 8) & 0xFF);
        ll[3] = (byte) (num & 0xFF);
        int len = 0;
        // The last packet copies only what is left and keeps zeros after it; for example, 40 data
        // bytes with num 2 copy bytes 32 to 39 and leave 8 zero bytes. A packet number above 65535
        // keeps only its low 16 bits in the header.
        if ((num * 16) + 16 <= data.length) {
            len = 16;
        } else {
            len = data.length - (num * 16);
        }
        for (int i = 0; i < len; i++) {
            ll[4 + i] = data[i + num * 16];
        }
        int Packterr = BTManager.getInstance().write(ll);
        return Packterr;
    }

    /**
     * Set the wallpaper file information to transfer.<br>
     *
     * @param wallpaperSize File size value.
     */
    public static int BrltTotalWallpaperPush(int wallpaperSize) {
        // Same layout as BrltTotalDialPush, with command 43 (0x2b).
        byte[] ll = new byte[7];
        ll[0] = -85;
        ll[1] = 7;
        ll[2] = 43;
        ll[3] = (byte) ((wallpaperSize >> 8) & 0xFF);
        ll[4] = (byte) (wallpaperSize & 0xFF);
        ll[5] = 1;
        ll[ll.length - 1] = Checksum.calculate(ll);
        String m = toHexString(ll);
        String[] op = new String[]{m};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return Packterr;
    }

    /**
     * Open the temperature measurement on Wrist D.
     */
    public static int OpenTempt() {
        // Six bytes: -85 (0xab), the length 6, command 56 (0x38), two bytes of 1 and the checksum.
        byte[] ll = new byte[6];
        ll[0] = -85;
        ll[1] = 6;
        ll[2] = 56;
        ll[3] = 1;
        ll[4] = 1;
        ll[ll.length - 1] = Checksum.calculate(ll);
        String m = toHexString(ll);
        String[] op = new String[]{m};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return Packterr;

    }

    /**
     * Package transmission of wallpaper files.<br>
     *
     * @param data Grouped files to pass.
     * @param num The current package number to send.
     */
    public static int BrltWallpaperPush(byte[] data, int num) {
        // Same 20-byte packet layout as BrltDialPush, with second byte 44.
        byte[] ll = new byte[16 + 4];
        ll[0] = -85;
        ll[1] = 44;
        ll[2] = (byte) ((num >> 8) & 0xFF);
        ll[3] = (byte) (num & 0xFF);
        int len = 0;
        if ((num * 16) + 16 <= data.length) {
            len = 16;
        } else {
            len = data.length - (num * 16);
        }
        for (int i = 0; i < len; i++) {
            ll[4 + i] = data[i + num * 16];
        }
        int Packterr = BTManager.getInstance().write(ll);
        return Packterr;
    }


    public static byte[] BrltPerson(List<BracltPerson> m) {
        // Serialises contacts into a fixed 1 MiB buffer that is returned whole. The number of
        // bytes actually used is computed by BrltPersonNum, which repeats the same build, so the
        // two methods must keep an identical layout.
        byte[] mm = new byte[1024 * 1024];
        int mmnum = 0;
        // Layout: the opening marker {*$#, then for each contact '[', '@', an index byte, the name
        // bytes, '%', '&' and the phone bytes with spaces removed, then the closing marker #$*}.
        mm[mmnum++] = '{';
        mm[mmnum++] = '*';
        mm[mmnum++] = '$';
        mm[mmnum++] = '#';
        int sss = 0;
        for (int i = 0; i < m.size(); i++) {
            BracltPerson mData = m.get(i);
            mm[mmnum++] = '[';
            mm[mmnum++] = '@';
            // The index is cast to a byte, so the 129th contact is written as 0x80 and the
            // numbering wraps after 256 contacts.
            mm[mmnum++] = (byte) sss;
            // getBytes() uses the platform default charset, so a name can take several bytes per
            // character; no lengths are stored, and only the separators mark where the name and
            // phone end.
            byte[] name = mData.getmName().getBytes();
            for (int j = 0; j < name.length; j++) {
                mm[j + mmnum] = name[j];
            }
            mmnum = mmnum + name.length;
            mm[mmnum++] = '%';
            mm[mmnum++] = '&';
            String xs = mData.getmTelPhone();
            xs = xs.replace(" ", "");
            byte[] phone = xs.getBytes();

            for (int j = 0; j < phone.length; j++) {
                mm[j + mmnum] = phone[j];
            }
            mmnum = mmnum + phone.length;
            sss++;
        }
        mm[mmnum++] = '#';
        mm[mmnum++] = '$';
        mm[mmnum++] = '*';
        mm[mmnum++] = '}';
        return mm;
    }

    /**
     * Returns the byte count of BrltPerson's output; for example, one contact named "Al" with
     * phone "12 3" gives 4 + 3 + 2 + 2 + 3 + 4 = 18.
     */
    public static int BrltPersonNum(List<BracltPerson> m) {
        byte[] mm = new byte[1024 * 1024];
        int mmnum = 0;
        mm[mmnum++] = '{';
        mm[mmnum++] = '*';
        mm[mmnum++] = '$';
        mm[mmnum++] = '#';
        int sss = 0;
        for (int i = 0; i < m.size(); i++) {
            BracltPerson mData = m.get(i);
            mm[mmnum++] = '[';
            mm[mmnum++] = '@';
            mm[mmnum++] = (byte) sss;
            byte[] name = mData.getmName().getBytes();
            for (int j = 0; j < name.length; j++) {
                mm[j + mmnum] = name[j];
            }
            mmnum = mmnum + name.length;
            mm[mmnum++] = '%';
            mm[mmnum++] = '&';
            String xs = mData.getmTelPhone();
            xs = xs.replace(" ", "");
            byte[] phone = xs.getBytes();

            for (int j = 0; j < phone.length; j++) {
                mm[j + mmnum] = phone[j];
            }
            mmnum = mmnum + phone.length;
            sss++;
        }
        mm[mmnum++] = '#';
        mm[mmnum++] = '$';
        mm[mmnum++] = '*';
        mm[mmnum++] = '}';
        return mmnum;
    }

    /**
     * Set the total size of the transfer contacts.<br>
     *
     * @param PersonSize Size value.
     */
    public static int BrltTotalContactPush(int PersonSize) {
        // Announces the contact payload size with command 47 (0x2f), using the same layout and
        // 16-bit limit as BrltTotalDialPush.
        byte[] ll = new byte[7];
        ll[0] = -85;
        ll[1] = 7;
        ll[2] = 47;
        ll[3] = (byte) ((PersonSize >> 8) & 0xFF);
        ll[4] = (byte) (PersonSize & 0xFF);
        ll[5] = 1;
        ll[ll.length - 1] = Checksum.calculate(ll);
        String m = toHexString(ll);
        String[] op = new String[]{m};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return Packterr;
    }

    /**
     * Package transmission of contact file.<br>
     *
     * @param data Grouped files to pass.
     * @param num The current package number to send.
     */
    public static int BrltContactPush(byte[] data, int num) {
        // Same 20-byte packet layout as BrltDialPush, with second byte 48. Only data.length limits
        // the copy, so when fed BrltPerson's 1 MiB buffer, the bytes past BrltPersonNum's count
        // are zeros.
        byte[] ll = new byte[16 + 4];
        ll[0] = -85;
        ll[1] = 48;
        ll[2] = (byte) ((num >> 8) & 0xFF);
        ll[3] = (byte) (num & 0xFF);
        int len = 0;
        if (((num * 16) + 16) <= data.length) {
            len = 16;
        } else {
            len = data.length - (num * 16);
        }
        for (int i = 0; i < len; i++) {
            ll[4 + i] = data[i + num * 16];
        }
        int Packterr = BTManager.getInstance().write(ll);
        return Packterr;
    }

    /**
     * Weather forecast synchronization information set.
     *
     * @param mWeatherSet Weather forecast information.
     */
    public static String SynTjdWeatherSet(BracltWeatherSet.WeatherSetData mWeatherSet) {
        int a, b, c, d;
        a = mWeatherSet.wType;
        b = mWeatherSet.wCurrent;
        c = mWeatherSet.wMegathermal;
        d = mWeatherSet.wHypothermia;

        // An 8-byte frame for 0x2a carrying type, current, megathermal and hypothermia values, one
        // byte each in two's complement, so -5 is sent as 0xfb.
        byte[] ll = new byte[8];
        ll[0] = (byte) 0xab;
        ll[1] = (byte) 8;
        ll[2] = 0x2a;
        ll[3] = (byte) a;
        ll[4] = (byte) b;
        ll[5] = (byte) c;
        ll[6] = (byte) d;
        ll[7] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * Configure the Link.
     *
     * @param l Result of success callback listener
     */
    public static int DevBindingSet(L4M.BTResultListenr l) {
        // The smallest raw frame: 0xab, the length 4, command 0x01 and the checksum.
        byte[] ll = new byte[4];
        ll[0] = (byte) 0xab;
        ll[1] = (byte) 4;
        ll[2] = 0x01;
        ll[3] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;

    }


    /**
     * Weather forecast synchronization information set.
     *
     * @param mWeatherSet Weather forecast information.
     */
    public static String SynWeatherSet(BracltWeatherSet.WeatherSetData mWeatherSet) {
        String kk = "";
        String h = "";

        int a, b, c, d, e, f;
        String g;
        g = mWeatherSet.wCityName;
        a = mWeatherSet.wType;
        b = mWeatherSet.wMegathermal;
        c = mWeatherSet.wHypothermia;
        d = mWeatherSet.wAverage;
        e = mWeatherSet.wCurrent;
        f = 0;

        // The first frame under key "37" holds a fixed 1, then the type, megathermal, hypothermia,
        // average and current values, one byte each; the order differs from SynTjdWeatherSet.
        kk = "";
        h = "37";
        kk += PhoneNumberFormatter.byteToHex((byte) 0x01);
        kk += PhoneNumberFormatter.byteToHex((byte) a);
        kk += PhoneNumberFormatter.byteToHex((byte) b);
        kk += PhoneNumberFormatter.byteToHex((byte) c);
        kk += PhoneNumberFormatter.byteToHex((byte) d);
        kk += PhoneNumberFormatter.byteToHex((byte) e);
        String b1 = Btv1Protocol.buildFrame(Head, h, "", kk);

        // The city name follows as hex text frames under the same key, each with 0 in the second
        // field.
        String kk2 = PhoneNumberFormatter.byteToHex((byte) f);
        String nameHex = PhoneNumberFormatter.stringToHex(g);
        String[] h2 = Btv1Protocol.splitHexFrames(Head, h, kk2, nameHex);
        String[] sendbuf = new String[h2.length + 1];
        sendbuf[0] = b1;
        for (int t = 1; t <= h2.length; t++) {
            sendbuf[t] = h2[t - 1];
        }
        int Packterr = BTManager.getInstance().sendPackets(0, "", sendbuf, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Callback set by ResultData and read from onNotify; it stays null until ResultData runs.
     */
    static ResultData_Callback resultData = null;

    /**
     * Subscribe to callback data response.
     *
     * @param customerCallback The data callback.
     */
    public static void ResultData(ResultData_Callback customerCallback) {
        // Stores the callback, then replaces BTManager's data callback with one that logs raw
        // receives and forwards notifications; both handlers return false.
        resultData = customerCallback;
        BTManager.getInstance().setDataCallback(0, null, new BTManager.DataCallback() {
            @Override
            public boolean onRecieve(byte[] data) {
                Log.w(TAG, "onRecieve:" + PhoneNumberFormatter.bytesToHex(data));
                return false;
            }

            @Override
            public boolean onNotify(byte[] data) {
                String dataAllhex = PhoneNumberFormatter.bytesToHex(data);
                // The value from updateLastKey is compared with userParaGetKey to spot
                // user-parameter replies.
                String headStr = Btv1Protocol.updateLastKey(1, "", dataAllhex);

                if (headStr.equals(Btv1Protocol.userParaGetKey)) {
                    // Hex digits 2 and 3 are the frame's second byte. Only when that byte equals
                    // upper-case "0A" is the ninth byte, digits 16 and 17, saved via
                    // L4M.SaveFunDiscern; for any other user-parameter reply an empty string is
                    // saved.
                    if (dataAllhex.substring(2, 4).equals("0A")) {
                        String nDiscern = dataAllhex.substring(16, 18);
                        L4M.SaveFunDiscern(nDiscern);
                        Log.i("L4Command", "UserParaGet--->:" + nDiscern);
                    } else {
                        L4M.SaveFunDiscern("");
                    }
                }

                // Bytes 1 to 3 of every notification are forwarded as six hex digits, so a frame
                // shorter than four bytes makes substring throw.
                String headresult = dataAllhex.substring(2, 8);
                resultData.onResultData(headresult);
                return false;
            }
        });
    }

    /**
     * Language used in the application settings.
     *
     * @param languageType Language code such as "en" or "zh"; unknown codes fall back to English.
     */
    public static void LanguageSwitch(String languageType) {
        // An exact, case-sensitive match on a two-letter code; "iw" and "in" are the older Java
        // codes for Hebrew and Indonesian returned by Locale.getLanguage(). A null argument
        // throws.
        if (languageType.equals("en")) {
            SynLanguage(0);
        } else if (languageType.equals("zh")) {
            SynLanguage(1);
        } else if (languageType.equals("es")) {
            SynLanguage(2);
        } else if (languageType.equals("fr")) {
            SynLanguage(3);
        } else if (languageType.equals("de")) {
            SynLanguage(4);
        } else if (languageType.equals("th")) {
            SynLanguage(5);
        } else if (languageType.equals("ar")) {
            SynLanguage(6);
        } else if (languageType.equals("ru")) {
            SynLanguage(7);
        } else if (languageType.equals("ko")) {
            SynLanguage(8);
        } else if (languageType.equals("ro")) {
            SynLanguage(9);
        } else if (languageType.equals("pt")) {
            SynLanguage(10);
        } else if (languageType.equals("it")) {
            SynLanguage(11);
        } else if (languageType.equals("pl")) {
            SynLanguage(12);
        } else if (languageType.equals("ja")) {
            SynLanguage(13);
        } else if (languageType.equals("hr")) {
            SynLanguage(14);
        } else if (languageType.equals("el")) {
            SynLanguage(15);
        } else if (languageType.equals("uk")) {
            SynLanguage(16);
        } else if (languageType.equals("bg")) {
            SynLanguage(17);
        } else if (languageType.equals("hy")) {
            SynLanguage(18);
        } else if (languageType.equals("iw")) {
            SynLanguage(19);
        } else if (languageType.equals("ms")) {
            SynLanguage(20);
        } else if (languageType.equals("tr")) {
            SynLanguage(21);
        } else if (languageType.equals("in")) {
            SynLanguage(22);
        } else if (languageType.equals("nl")) {
            SynLanguage(23);
        } else if (languageType.equals("hi")) {
            SynLanguage(24);
        } else if (languageType.equals("bn")) {
            SynLanguage(25);
        } else if (languageType.equals("vi")) {
            SynLanguage(26);
        } else if (languageType.equals("fa")) {
            SynLanguage(27);
        } else {
            SynLanguage(0);//English Default language
        }
    }

    /**
     * Configure the language displayed on the device.
     *
     * @param language_id Device language index, as mapped in {@link #LanguageSwitch(String)}.
     */
    private static String SynLanguage(int language_id) {
        // Key "21" with the language index as data; the public SynLanguage(String) overload builds
        // the same kind of frame from ready hex data without sending it.
        String dd = PhoneNumberFormatter.byteToHex((byte) language_id);
        String keyHigh = "21";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);

        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }


    /**
     * Notify the L4 device of temperature changes.
     *
     * @param TemperatureValue Temperature value.
     */
    public static String TemptSet(int TemperatureValue) {
        // The temperature is cast to one byte; the no-argument overload sends 36.
        String dd = PhoneNumberFormatter.byteToHex((byte) TemperatureValue);
        String keyHigh = "50";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Notify the L4 device of temperature changes.
     */
    public static String TemptSet() {
        // Fixed value 36 under key "50", with the same frame as TemptSet(int).
        String dd = PhoneNumberFormatter.byteToHex((byte) 36);
        String keyHigh = "50";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Get the connected device mac address.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int GetMacAddress(L4M.BTResultListenr l) {
        // Key "31" with data 1, shared with NumSMsGet, which sends data 0.
        String dd = PhoneNumberFormatter.byteToHex((byte) 1);
        String keyHigh = "31";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * Remove the connected the device pairing.
     */
    public static String RemoveDevSet() {
        // Key "32" with data 1, the same key TotalTrackSet uses for its value.
        String dd = PhoneNumberFormatter.byteToHex((byte) 1);
        String keyHigh = "32";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Notify the L4 device that the application responds.
     */
    public static String ResponseAppSet() {
        // ResponseAppSet and StopAppSet share key "0A" and send data 1 and 2 respectively.
        String dd = PhoneNumberFormatter.byteToHex((byte) 1);
        String keyHigh = "0A";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Notify the L4 device that the application stops.
     */
    public static String StopAppSet() {
        String dd = PhoneNumberFormatter.byteToHex((byte) 2);
        String keyHigh = "0A";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    /**
     * Check up the user information of configured.<br>
     * {@link L4M.BTResultListenr}
     *
     * @param l Result of success callback listener
     */
    public static int UserParaGet(L4M.BTResultListenr l) {
        // Hex-frame query under key "06" with data 0; the listener is handed to L4M after sending.
        String dd = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "06";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", dd);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    /**
     * User information setting.
     *
     * @param ageType Second user value.
     * @param Age Third user value.
     * @param l Result of success callback listener
     */
    public static int UserParaSet(int ageType, int Age, L4M.BTResultListenr l) {
        // The payload is a fixed 1, ageType, Age and a fixed 28, sent under userParaSetKey like
        // Brlt_UserParaSet but with this four-byte layout.
        String dd1 = PhoneNumberFormatter.byteToHex((byte) 1);
        String dd2 = PhoneNumberFormatter.byteToHex((byte) ageType);
        String dd3 = PhoneNumberFormatter.byteToHex((byte) Age);
        String dd4 = PhoneNumberFormatter.byteToHex((byte) 28);
        int Packterr = BTManager.getInstance().sendPacket(0, 1,
                Btv1Protocol.userParaSetKey, dd1 + dd2 + dd3 + dd4, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    public static String SynLanguage(String kk1) {
        // Only returns the key "21" frame string; nothing is sent here.
        return Btv1Protocol.buildFrame(Head, "21", "", kk1);
    }

    public static String LocalStepSet(int s) {
        // An 8-byte frame for 0x20 carrying s as four bytes, high byte first; for example, 10000
        // steps give 00 00 27 10.
        byte[] ll = new byte[8];
        ll[0] = (byte) 0xab;
        ll[1] = 8;
        ll[2] = 0x20;
        ll[3] = (byte) (s >> 24 & 0xff);
        ll[4] = (byte) (s >> 16 & 0xff);
        ll[5] = (byte) (s >> 8 & 0xff);
        ll[6] = (byte) (s >> 0 & 0xff);
        ll[7] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    public static void TargetSteps(int steps) {
        // Sends only the low eight bits of steps, unlike TargetStepSet, which sends four bytes;
        // the frames sent come from splitHexFramesWithHeader.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 1);
        String dd = PhoneNumberFormatter.byteToHex((byte) steps);
        String keyHigh = "25";
        String[] b1 = Btv1Protocol.splitHexFramesWithHeader(Head, keyHigh, "", kk1, dd);
        Btv1Protocol.splitHexFrames(Head, keyHigh, kk1, dd);
        BTManager.getInstance().sendPackets(0, "", b1, 2000);
    }

    public static int TargetStepGet(L4M.BTResultListenr l) {
        // Target-step query under key "25" with data 0.
        String kk1 = PhoneNumberFormatter.byteToHex((byte) 0);
        String keyHigh = "25";
        String b1 = Btv1Protocol.buildFrame(Head, keyHigh, "", kk1);
        int Packterr = BTManager.getInstance().sendPackets(0, "", new String[]{b1}, 2000);
        if (l != null) {
            L4M.SetResultListener(l);
        }
        return Packterr;
    }

    public static String TargetStepSet(int steps) {
        // A 9-byte frame for 0x25 with sub byte 1 and the goal as four bytes, high byte first;
        // 10000 gives 00 00 27 10.
        byte[] ll = new byte[9];
        ll[0] = (byte) 0xab;
        ll[1] = 9;
        ll[2] = 0x25;
        ll[3] = 1;
        ll[4] = (byte) (steps >> 24 & 0xff);
        ll[5] = (byte) (steps >> 16 & 0xff);
        ll[6] = (byte) (steps >> 8 & 0xff);
        ll[7] = (byte) (steps >> 0 & 0xff);
        ll[8] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    public static String LocalMacSet(String mac) {
        // The MAC must be 12 hex digits without separators, and each pair becomes one byte, so
        // "A1B2C3D4E5F6" gives A1 B2 C3 D4 E5 F6. Colons or a shorter string make parsing or
        // substring throw.
        byte[] ll = new byte[10];
        ll[0] = (byte) 0xab;
        ll[1] = 10;
        ll[2] = 0x31;
        ll[3] = (byte) Integer.parseInt(mac.substring(0, 2), 16);
        ll[4] = (byte) Integer.parseInt(mac.substring(2, 4), 16);
        ll[5] = (byte) Integer.parseInt(mac.substring(4, 6), 16);
        ll[6] = (byte) Integer.parseInt(mac.substring(6, 8), 16);
        ll[7] = (byte) Integer.parseInt(mac.substring(8, 10), 16);
        ll[8] = (byte) Integer.parseInt(mac.substring(10, 12), 16);
        ll[9] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);

    }

    public static String TemptureCheckSet(int check, int times) {
        // A 7-byte frame for 0x35 carrying check as one byte and times as two bytes, high byte
        // first; for example, times 300 gives 01 2c.
        byte[] ll = new byte[7];
        ll[0] = (byte) 0xab;
        ll[1] = 7;
        ll[2] = 0x35;
        ll[3] = (byte) check;
        ll[4] = (byte) (times >> 8 & 0xff);
        ll[5] = (byte) (times >> 0 & 0xff);
        ll[ll.length - 1] = Checksum.calculate(ll);
        String ka = toHexString(ll);

        String[] op = {ka};
        int Packterr = BTManager.getInstance().sendPackets(0, "", op, 2000);
        return L4M.ChangeSendResult(Packterr);
    }

    private static String toHexString(byte[] data) {
        // Null or empty input throws IllegalArgumentException; every caller here passes a
        // non-empty frame.
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException(
                    "this byteArray must not be null or empty");
        }
        final StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Pads single-digit bytes with a leading zero so that each byte takes two characters;
            // for example, 0x0a gives "0a" and -85 gives "ab".
            if ((data[i] & 0xFF) < 16)
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & data[i]));
        }
        return hexString.toString().toLowerCase();
    }


    /**
     * Receives the six hex digits of bytes 1 to 3 of each notification, as forwarded by
     * ResultData.
     */
    public interface ResultData_Callback {
        void onResultData(String str);
    }
}
