/*
 * Builds requests for a device and decodes its replies in two formats. Text commands go out as a
 * fixed header, the command's length and the command text ending in '#'. Hex frames are AB, a
 * length byte, a command code, an optional sub code, data and a checksum byte. A static block maps
 * each text command or "<code>@<sub>" key to a CommandHandler and a CommandSpec, and every keyed
 * entry uses DefaultHandler, which goes through encodeRequest and handleResponse. Decoded records
 * are stored locally or, with a non-zero extSaveMode, passed to notifyExtData, and then UI pages
 * are notified.
 */
package com.evdeno.tjdmain.devices.btv1;

import com.evdeno.comm.utils.TimeUtils;
import com.evdeno.tjdmain.a.BpStore;
import com.evdeno.tjdmain.data.DataParser;
import com.evdeno.tjdmain.a.HeartRateStore;
import com.evdeno.tjdmain.a.PedoDayStore;
import com.evdeno.tjdmain.a.PedoTimeStore;
import com.evdeno.tjdmain.a.PersonStore;
import com.evdeno.tjdmain.a.SleepDayStore;
import com.evdeno.tjdmain.a.SleepTimeStore;
import com.evdeno.tjdmain.a.StringStore;
import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.devices.UiListenerRegistry;
import com.evdeno.tjdmain.icentre.AppHolder;
import com.evdeno.tjdmain.icentre.ConnectInfo;
import com.evdeno.tjdmain.icentre.StatusNotifier;
import com.evdeno.tjdmain.icentre.UserProfile;
import com.evdeno.comm.utils.Logger;
import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.comm.utils.ValueRecorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Btv1Protocol {
    /**
     * Text commands: each string is both the command text inside a framed text request and the key
     * its handler and spec are registered under; findSpec matches these keys as substrings of a
     * longer string.
     */
    static public String linkCommand = "X1,LINK";
    static public String personalSyncCommand = "X0,PS,GET";
    static public String getDeviceInfoCommand = "X0,GET,0";
    static public String getTodayCommand = "X0,GET,1";
    static public String getPedoHistoryCommand = "X0,GET,2";
    static public String getSleepHistoryCommand = "X0,GET,3";
    static public String getHeartRateCommand = "X0,GET,4";

    static public String setDateTimeCommand = "X1,PRSET,DATETIME";
    static public String setLanguageCommand = "X1,PRSET,LANG";

    /**
     * Hex-frame keys are "<command code>@<sub code>" in two hex digits, except ALL@FF and
     * Default@00; handleResponse writes one of them to lastKey to name the reply it decoded, and
     * encodeRequest picks its frame from the part before '@'.
     */
    static public String allDevicesKey = "ALL@FF";
    static public String synOkKey = "00@00";
    static public String deviceStateKey = "01@00";
    static public String timeUnitGetKey = "02@00";
    static public String timeUnitSetKey = "02@01";
    static public String batteryKey = "03@00";
    static public String dateTimeGetKey = "04@00";
    static public String dateTimeSetKey = "04@01";
    static public String alarmClockGetKey = "05@00";
    static public String alarmClockSetKey = "05@01";
    static public String userParaGetKey = "06@00";
    static public String userParaSetKey = "06@01";
    static public String uiGetKey = "07@00";
    static public String uiSetKey = "07@01";
    static public String funcGetKey = "08@00";
    static public String funcSetKey = "08@01";
    static public String findDeviceKey = "09@00";
    static public String findPhoneRingKey = "0A@00";
    static public String sedentaryGetKey = "0B@00";
    static public String sedentarySetKey = "0B@01";
    static public String drinkGetKey = "0C@00";
    static public String drinkSetKey = "0C@01";
    /**
     * Both camera keys share code 0D; handleResponse picks cameraOffKey for sub code 0 and
     * cameraOnKey for any other sub code.
     */
    static public String cameraOnKey = "0D@01";
    static public String cameraOffKey = "0D@00";
    static public String cameraCaptureKey = "0E@00";
    /**
     * handleResponse maps sub code 1 of command 0F to unitMetricKey and every other sub code to
     * unitImperialKey.
     */
    static public String unitMetricKey = "0F@01";
    static public String unitImperialKey = "0F@02";
    /**
     * Set as lastKey for every command 10 reply, whatever its sub code; nothing is registered
     * under it, so findHandler returns null for it.
     */
    static public String heartPressMeasureKey = "10@01";
    static public String heartHistoryKey = "11@01";
    static public String bpHistoryKey = "11@02";
    static public String pedoDayKey = "12@00";
    static public String pedoTimeKey = "13@00";
    static public String sleepDayKey = "14@00";
    static public String sleepTimeKey = "15@00";
    static public String pushStateKey = "16@00";
    static public String pushTextKey = "17@00";
    static public String weatherPushKey = "18@01";
    static public String weatherPushOffKey = "18@02";
    static public String weatherPushDataKey = "18@03";
    static public String languageKey = "19@00";
    /**
     * Replies carrying command byte 0x80 are matched in handleResponse as (byte)128, which is -128
     * in Java's signed byte.
     */
    static public String ackKey = "80@00";

    /**
     * encodeRequest returns the payload unchanged for this key's prefix, so whatever payload is
     * passed is sent as the request string.
     */
    static public String defaultKey = "Default@00";

    /**
     * Per-command settings and runtime fields kept in commandSpecs; the registering constructor
     * sets only type, command, maxRetry, timeoutMs and handler, and the rest start at zero or
     * empty through reset.
     */
    public static class CommandSpec {
        public int type;
        public String command;
        public int retryCount;
        public int maxRetry;
        public int replyPending;
        public int timeoutMs;
        public int count;
        public int status;
        public CommandHandler handler;
        public String response;

        public CommandSpec() {
            reset();
        }

        public CommandSpec(int type, String command, int maxRetry, int timeoutMs, CommandHandler handler) {
            reset();
            this.type = type;
            this.command = command;
            this.maxRetry = maxRetry;
            this.timeoutMs = timeoutMs;
            this.handler = handler;
        }

        /**
         * Every field gets a non-null default here, so command and response read as "" rather than
         * null until they are assigned.
         */
        private void reset() {
            type = 0;
            command = "";
            retryCount = 0;
            maxRetry = 0;
            replyPending = 0;
            timeoutMs = 0;
            count = 0;
            status = 0;
            handler = null;
            response = "";
        }

        /**
         * Copies every field except count, which reset leaves at 0; handler and the strings are
         * shared references, because Java assigns object fields by reference.
         */
        public void copyFrom(CommandSpec other) {
            reset();
            type = other.type;
            command = other.command;
            retryCount = other.retryCount;
            maxRetry = other.maxRetry;
            replyPending = other.replyPending;
            timeoutMs = other.timeoutMs;
            status = other.status;
            handler = other.handler;
            response = other.response;
        }
    }

    /**
     * Both maps are filled once by the static block below and are not written anywhere else in
     * this class; lookups go through findHandler (exact key) and findSpec (substring).
     */
    static private HashMap<String, CommandHandler> commandHandlers = new HashMap<String, CommandHandler>();
    static private HashMap<String, CommandSpec> commandSpecs = new HashMap<String, CommandSpec>();
    static {
        // The nine text commands get their own handlers, which build a fixed request and parse the
        // reply text themselves.
        commandHandlers.put(linkCommand, new LinkHandler());
        commandHandlers.put(personalSyncCommand, new PersonalSyncHandler());
        commandHandlers.put(getDeviceInfoCommand, new DeviceInfoHandler());
        commandHandlers.put(getTodayCommand, new TodayDataHandler());
        commandHandlers.put(getPedoHistoryCommand, new PedoHistoryHandler());
        commandHandlers.put(getSleepHistoryCommand, new SleepHistoryHandler());
        commandHandlers.put(getHeartRateCommand, new HeartRateHandler());
        commandHandlers.put(setDateTimeCommand, new DateTimeHandler());
        commandHandlers.put(setLanguageCommand, new LanguageHandler());

        // Each hex key gets its own DefaultHandler instance with the same behaviour; keys left out
        // here, such as findPhoneRingKey, heartPressMeasureKey, the weather keys, languageKey and
        // defaultKey, make findHandler return null.
        commandHandlers.put(allDevicesKey, new DefaultHandler());
        commandHandlers.put(synOkKey, new DefaultHandler());
        commandHandlers.put(deviceStateKey, new DefaultHandler());
        commandHandlers.put(timeUnitGetKey, new DefaultHandler());
        commandHandlers.put(timeUnitSetKey, new DefaultHandler());
        commandHandlers.put(batteryKey, new DefaultHandler());
        commandHandlers.put(dateTimeGetKey, new DefaultHandler());
        commandHandlers.put(dateTimeSetKey, new DefaultHandler());
        commandHandlers.put(alarmClockGetKey, new DefaultHandler());
        commandHandlers.put(alarmClockSetKey, new DefaultHandler());
        commandHandlers.put(userParaGetKey, new DefaultHandler());
        commandHandlers.put(userParaSetKey, new DefaultHandler());
        commandHandlers.put(uiGetKey, new DefaultHandler());
        commandHandlers.put(uiSetKey, new DefaultHandler());
        commandHandlers.put(funcGetKey, new DefaultHandler());
        commandHandlers.put(funcSetKey, new DefaultHandler());
        commandHandlers.put(findDeviceKey, new DefaultHandler());
        commandHandlers.put(sedentaryGetKey, new DefaultHandler());
        commandHandlers.put(sedentarySetKey, new DefaultHandler());
        commandHandlers.put(drinkGetKey, new DefaultHandler());
        commandHandlers.put(drinkSetKey, new DefaultHandler());
        commandHandlers.put(cameraOnKey, new DefaultHandler());
        commandHandlers.put(cameraOffKey, new DefaultHandler());
        commandHandlers.put(cameraCaptureKey, new DefaultHandler());
        commandHandlers.put(unitMetricKey, new DefaultHandler());
        commandHandlers.put(unitImperialKey, new DefaultHandler());
        commandHandlers.put(heartHistoryKey, new DefaultHandler());
        commandHandlers.put(bpHistoryKey, new DefaultHandler());
        commandHandlers.put(pedoDayKey, new DefaultHandler());
        commandHandlers.put(pedoTimeKey, new DefaultHandler());
        commandHandlers.put(sleepDayKey, new DefaultHandler());
        commandHandlers.put(sleepTimeKey, new DefaultHandler());
        commandHandlers.put(pushStateKey, new DefaultHandler());
        commandHandlers.put(pushTextKey, new DefaultHandler());
        commandHandlers.put(ackKey, new DefaultHandler());

        // Specs must be built after the handler map is filled, because each takes its handler from
        // findHandler, and a spec built earlier would hold null. Every spec here passes type 0,
        // maxRetry 0 and a timeoutMs of 3000.
        commandSpecs.put(linkCommand, new CommandSpec(0, linkCommand, 0, 3000, findHandler(linkCommand)));
        commandSpecs.put(personalSyncCommand, new CommandSpec(0, personalSyncCommand, 0, 3000, findHandler(personalSyncCommand)));
        commandSpecs.put(getDeviceInfoCommand, new CommandSpec(0, getDeviceInfoCommand, 0, 3000, findHandler(getDeviceInfoCommand)));
        commandSpecs.put(getTodayCommand, new CommandSpec(0, getTodayCommand, 0, 3000, findHandler(getTodayCommand)));
        commandSpecs.put(getPedoHistoryCommand, new CommandSpec(0, getPedoHistoryCommand, 0, 3000, findHandler(getPedoHistoryCommand)));
        commandSpecs.put(getSleepHistoryCommand, new CommandSpec(0, getSleepHistoryCommand, 0, 3000, findHandler(getSleepHistoryCommand)));
        commandSpecs.put(getHeartRateCommand, new CommandSpec(0, getHeartRateCommand, 0, 3000, findHandler(getHeartRateCommand)));
        commandSpecs.put(setDateTimeCommand, new CommandSpec(0, setDateTimeCommand, 0, 3000, findHandler(setDateTimeCommand)));
        commandSpecs.put(setLanguageCommand, new CommandSpec(0, setLanguageCommand, 0, 3000, findHandler(setLanguageCommand)));

        commandSpecs.put(allDevicesKey, new CommandSpec(0, allDevicesKey, 0, 3000, findHandler(allDevicesKey)));
        commandSpecs.put(synOkKey, new CommandSpec(0, synOkKey, 0, 3000, findHandler(synOkKey)));
        commandSpecs.put(deviceStateKey, new CommandSpec(0, deviceStateKey, 0, 3000, findHandler(deviceStateKey)));
        commandSpecs.put(timeUnitGetKey, new CommandSpec(0, timeUnitGetKey, 0, 3000, findHandler(timeUnitGetKey)));
        commandSpecs.put(timeUnitSetKey, new CommandSpec(0, timeUnitSetKey, 0, 3000, findHandler(timeUnitSetKey)));
        commandSpecs.put(batteryKey, new CommandSpec(0, batteryKey, 0, 3000, findHandler(batteryKey)));
        commandSpecs.put(dateTimeGetKey, new CommandSpec(0, dateTimeGetKey, 0, 3000, findHandler(dateTimeGetKey)));
        commandSpecs.put(dateTimeSetKey, new CommandSpec(0, dateTimeSetKey, 0, 3000, findHandler(dateTimeSetKey)));
        commandSpecs.put(alarmClockGetKey, new CommandSpec(0, alarmClockGetKey, 0, 3000, findHandler(alarmClockGetKey)));
        commandSpecs.put(alarmClockSetKey, new CommandSpec(0, alarmClockSetKey, 0, 3000, findHandler(alarmClockSetKey)));
        commandSpecs.put(userParaGetKey, new CommandSpec(0, userParaGetKey, 0, 3000, findHandler(userParaGetKey)));
        commandSpecs.put(userParaSetKey, new CommandSpec(0, userParaSetKey, 0, 3000, findHandler(userParaSetKey)));
        commandSpecs.put(uiGetKey, new CommandSpec(0, uiGetKey, 0, 3000, findHandler(uiGetKey)));
        commandSpecs.put(uiSetKey, new CommandSpec(0, uiSetKey, 0, 3000, findHandler(uiSetKey)));
        commandSpecs.put(funcGetKey, new CommandSpec(0, funcGetKey, 0, 3000, findHandler(funcGetKey)));
        commandSpecs.put(funcSetKey, new CommandSpec(0, funcSetKey, 0, 3000, findHandler(funcSetKey)));
        commandSpecs.put(findDeviceKey, new CommandSpec(0, findDeviceKey, 0, 3000, findHandler(findDeviceKey)));
        commandSpecs.put(sedentaryGetKey, new CommandSpec(0, sedentaryGetKey, 0, 3000, findHandler(sedentaryGetKey)));
        commandSpecs.put(sedentarySetKey, new CommandSpec(0, sedentarySetKey, 0, 3000, findHandler(sedentarySetKey)));
        commandSpecs.put(drinkGetKey, new CommandSpec(0, drinkGetKey, 0, 3000, findHandler(drinkGetKey)));
        commandSpecs.put(drinkSetKey, new CommandSpec(0, drinkSetKey, 0, 3000, findHandler(drinkSetKey)));
        commandSpecs.put(cameraOffKey, new CommandSpec(0, cameraOffKey, 0, 3000, findHandler(cameraOffKey)));
        commandSpecs.put(cameraOnKey, new CommandSpec(0, cameraOnKey, 0, 3000, findHandler(cameraOnKey)));
        commandSpecs.put(cameraCaptureKey, new CommandSpec(0, cameraCaptureKey, 0, 3000, findHandler(cameraCaptureKey)));
        commandSpecs.put(unitMetricKey, new CommandSpec(0, unitMetricKey, 0, 3000, findHandler(unitMetricKey)));
        commandSpecs.put(unitImperialKey, new CommandSpec(0, unitImperialKey, 0, 3000, findHandler(unitImperialKey)));
        commandSpecs.put(heartHistoryKey, new CommandSpec(0, heartHistoryKey, 0, 3000, findHandler(heartHistoryKey)));
        commandSpecs.put(bpHistoryKey, new CommandSpec(0, bpHistoryKey, 0, 3000, findHandler(bpHistoryKey)));
        commandSpecs.put(pedoDayKey, new CommandSpec(0, pedoDayKey, 0, 3000, findHandler(pedoDayKey)));
        commandSpecs.put(pedoTimeKey, new CommandSpec(0, pedoTimeKey, 0, 3000, findHandler(pedoTimeKey)));
        commandSpecs.put(sleepDayKey, new CommandSpec(0, sleepDayKey, 0, 3000, findHandler(sleepDayKey)));
        commandSpecs.put(sleepTimeKey, new CommandSpec(0, sleepTimeKey, 0, 3000, findHandler(sleepTimeKey)));
        commandSpecs.put(pushStateKey, new CommandSpec(0, pushStateKey, 0, 3000, findHandler(pushStateKey)));
        commandSpecs.put(pushTextKey, new CommandSpec(0, pushTextKey, 0, 3000, findHandler(pushTextKey)));
        commandSpecs.put(ackKey, new CommandSpec(0, ackKey, 0, 3000, findHandler(ackKey)));
    }

    /**
     * Holder for one frame's text, code, timeout and payload; the four-argument constructor sets
     * all of these except extra, which reset leaves at 0.
     */
    static class Packet {
        public String text;
        public int code;
        public int timeoutMs;
        public int extra;
        public String payload;

        public Packet() {
            reset();
        }

        public Packet(String text, int code, int timeoutMs, String payload) {
            reset();
            this.text = text;
            this.code = code;
            this.timeoutMs = timeoutMs;
            this.payload = payload;
        }

        private void reset() {
            text = "";
            code = 0;
            timeoutMs = 0;
            extra = 0;
            payload = "";
        }
    }

    /**
     * Sequence bounds and a count over a list of packets; reset clears only the three counters and
     * leaves items as it is, so packets stay in the list after a reset.
     */
    static class PacketBuffer {
        public int seqStart = 0;
        public int seqEnd = 0;
        public int count = 0;
        ArrayList<Packet> items;

        public PacketBuffer() {
            items = new ArrayList<Packet>();
        }

        public void reset() {
            seqStart = 0;
            seqEnd = 0;
            count = 0;
        }
    }

    /**
     * Contract for one command: buildRequests returns the strings to send, one per element, and
     * onReceive gets each reply or the text TimerOut, which every handler here that parses replies
     * checks first and ignores.
     */
    public interface CommandHandler {
        void onReceive(int receiveFlag, String writeKey, String reply);
        String[] buildRequests(int sendFlag, String writeKey, String payload);
    }

    /**
     * Exact-key lookup; it returns null for any key not registered in the static block.
     */
    public static CommandHandler findHandler(String key) {
        return commandHandlers.get(key);
    }

    /**
     * Scans the spec keys and returns the spec of the first one found inside key, or null when
     * none occurs; the scan follows HashMap iteration order, which is not defined, so a key
     * containing two registered keys may match either.
     */
    public static CommandSpec findSpec(String key) {
        CommandSpec spec = null;
        for (String specKey : specKeys()) {
            if (key.contains(specKey)) {
                spec = commandSpecs.get(specKey);
                break;
            }
        }
        return spec;
    }

    /**
     * Returns the live key view of commandSpecs, not a copy, as HashMap.keySet does.
     */
    public static Set<String> specKeys() {
        return commandSpecs.keySet();
    }

    /**
     * Handles the text link handshake: any reply other than TimerOut marks the link up in
     * BtSessionManager, whatever the reply says.
     */
    public static class LinkHandler implements CommandHandler {

        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }
            BtSessionManager.linkUp = 1;
            BtSessionManager.linkState = 3;
            // pendingStep only moves from 0 to 1, so a reply arriving after later steps have begun
            // does not set it back.
            if (BtSessionManager.pendingStep == 0) {
                BtSessionManager.pendingStep = 1;
            }
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            // The 7 is the length of "X1,LINK", the same length field that buildDateTimeCommand
            // computes; the other fixed requests follow the same rule, 9 for "X0,PS,GET" and 8 for
            // "X0,GET,0".
            return new String[]{"$LHBT TJD_APP TJD_Dev 0 7 X1,LINK#"};
        }
    }

    public static class PersonalSyncHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }
            // The text after "X0,PS,GET," loses its '#' and is split on '|': field 0 is the device
            // name, and fields 1 and 2 go to paramTwo and paramThree. At least three fields are
            // needed, or the array access throws ArrayIndexOutOfBoundsException.
            String tem = reply.split("X0,PS,GET,")[1].replace("#", "");
            String[] dataV = tem.split("\\|");

            // The device state takes its address from AddressStore, not from the reply.
            ConnectInfo.deviceState.address = AddressStore.getAddress();
            ConnectInfo.deviceState.name = dataV[0];

            // The stored person for the current user is reused, so fields this reply does not
            // carry keep their values; when none is stored, a new one is made with only userId
            // set.
            ConnectInfo.PersonInfo person = personStore.find(UserProfile.getUserId());
            if (person == null) {
                person = new ConnectInfo.PersonInfo();
                person.userId = UserProfile.getUserId();
            }
            person.paramTwo = dataV[1];
            person.paramThree = dataV[2];
            ConnectInfo.currentPerson = person;

            // Both the person and the device state are saved on every non-timeout reply, even when
            // no field changed.
            personStore.save(ConnectInfo.currentPerson);
            stringStore.save(ConnectInfo.deviceState);
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            return new String[]{"$LHBT TJD_APP TJD_Dev 0 9 X0,PS,GET#"};
        }
    }

    public static class DeviceInfoHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }
            // Only the first comma-separated field after "X0,GET,0," is used, as the device name;
            // the address, MAC address and device code all come from AddressStore.
            String tem = reply.split("X0,GET,0,")[1].replace("#", "");
            String[] dataV = tem.split(",");

            String deviceName = dataV[0];
            // An existing ConnectInfo.deviceInfo is updated in place, so other holders of that
            // reference see the new name.
            ConnectInfo.DeviceInfo deviceInfo = ConnectInfo.deviceInfo;
            if (deviceInfo == null) {
                deviceInfo = new ConnectInfo.DeviceInfo();
            }
            deviceInfo.address = AddressStore.getAddress();
            deviceInfo.macAddress = AddressStore.getAddress();
            deviceInfo.deviceCode = AddressStore.getDeviceCode();
            deviceInfo.name = deviceName;
            deviceInfoStore.save(deviceInfo);
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            return new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,GET,0#"};
        }
    }

    public static class TodayDataHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }
            // These flags decide which pages besides Today are notified after parsing.
            boolean pedoUpdated = false;
            boolean sleepUpdated = false;
            boolean heartUpdated = false;

            // A reply that ends right after "X0,GET,1" with '#' carries no records; parsing is
            // skipped, but the acknowledgement and the Today notification below still go out.
            if (!reply.contains("X0,GET,1#")) {
                // Splitting on "X0,GET,1" without a trailing comma leaves a leading comma, so
                // dataV[0] is empty and matches no type below; the record entries start at
                // dataV[1].
                String tem = reply.split("X0,GET,1")[1].replace("#", "");
                String[] dataV = tem.split(",");

                // Each entry is '|'-separated with a type flag first; entries of a type other than
                // 0, 1 or 3 are skipped.
                for (int i = 0; i < dataV.length; ++i) {
                    String[] item = dataV[i].split("\\|");
                    String typeFlag = item[0];
                    // Type 0 is "0|<date> <time>|steps|distance|calories": the part before the
                    // first space becomes mDate, and the three counts are stored as the received
                    // text.
                    if (typeFlag.equals("0")) {
                        // The shared ConnectInfo record is overwritten in place when present, so
                        // every entry of the same type rewrites the same object before it is
                        // saved.
                        ConnectInfo.PedoDay pedoDay = ConnectInfo.pedoDay;
                        if (pedoDay == null) {
                            pedoDay = new ConnectInfo.PedoDay();
                        }
                        pedoDay.mAE_DevCode = AddressStore.getAddress();
                        pedoDay.mDateTime = TimeUtils.normalizeDate(item[1]);
                        pedoDay.mDate = TimeUtils.normalizeDate(item[1].split(" ")[0]);
                        pedoDay.mStep = item[2];
                        pedoDay.mDistance = item[3];
                        pedoDay.mCalorie = item[4];
                        pedoDayStore.save(pedoDay);
                        pedoUpdated = true;
                    } else if (typeFlag.equals("1")) {
                        ConnectInfo.SleepDay sleepDay = ConnectInfo.sleepDay;
                        if (sleepDay == null) {
                            sleepDay = new ConnectInfo.SleepDay();
                        }
                        sleepDay.mAE_DevCode = AddressStore.getAddress();
                        sleepDay.mStartTime = TimeUtils.normalizeDateTime(item[1]);
                        sleepDay.mDate = TimeUtils.normalizeDate(item[1].split(" ")[0]);
                        sleepDay.mTime = item[1].split(" ")[1];
                        sleepDay.mAllTimLen = item[2];
                        sleepDay.mTurnNum = item[3];
                        sleepDay.mSlpLevel = item[4];
                        sleepDayStore.save(sleepDay);
                        sleepUpdated = true;
                    } else if (typeFlag.equals("3")) {
                        ConnectInfo.HeartRate heartRate = ConnectInfo.heartRate;
                        if (heartRate == null) {
                            heartRate = new ConnectInfo.HeartRate();
                        }
                        heartRate.mAE_DevCode = AddressStore.getAddress();
                        heartRate.mMsrTime = TimeUtils.normalizeDateTime(item[1]);
                        heartRate.mDate = TimeUtils.normalizeDate(item[1].split(" ")[0]);
                        heartRate.mTime = item[1].split(" ")[1];
                        heartRate.mHrtRate = item[2];
                        heartRateStore.save(heartRate);
                        heartUpdated = true;
                    }
                }
            }

            // Every non-timeout reply, the empty one included, is acknowledged with "X0,RET,1",
            // whose 8 characters give the 8 in the header.
            BtSessionManager.sendCommandsNow(1, "", new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,RET,1#"});
            // Today is notified on every non-timeout reply; the Pedo, Sleep and Heartrate pages
            // and their data ids 1, 2 and 3 are notified only when a record of that type was
            // saved.
            UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
            if (pedoUpdated) {
                UiListenerRegistry.notifyPage("Ui_PageData_Pedo", 1, "");
                UiListenerRegistry.notifyPageData(1, "");
            }
            if (sleepUpdated) {
                UiListenerRegistry.notifyPage("Ui_PageData_Sleep", 1, "");
                UiListenerRegistry.notifyPageData(2, "");
            }
            if (heartUpdated) {
                UiListenerRegistry.notifyPage("Ui_PageData_Heartrate", 1, "");
                UiListenerRegistry.notifyPageData(3, "");
            }
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            return new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,GET,1#"};
        }
    }

    public static class PedoHistoryHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }

            // Same pattern as the today reply, but the split includes the comma, so dataV[0] is
            // already a record of the form "<date> <time>|steps|distance|calories".
            if (!reply.contains("X0,GET,2#")) {
                String tem = reply.split("X0,GET,2,")[1].replace("#", "");
                String[] dataV = tem.split(",");

                for (int i = 0; i < dataV.length; ++i) {
                    String[] item = dataV[i].split("\\|");
                    // Each record overwrites the one shared PedoTime object when it exists, then
                    // saves it.
                    ConnectInfo.PedoTime pedoTime = ConnectInfo.pedoTime;
                    if (pedoTime == null) {
                        pedoTime = new ConnectInfo.PedoTime();
                    }
                    pedoTime.mAE_DevCode = AddressStore.getAddress();
                    pedoTime.mDateTime = TimeUtils.normalizeDateTime(item[0]);
                    pedoTime.mDate = TimeUtils.normalizeDate(item[0].split(" ")[0]);
                    pedoTime.mTime = item[0].split(" ")[1];
                    pedoTime.mStep = item[1];
                    pedoTime.mDistance = item[2];
                    pedoTime.mCalorie = item[3];
                    pedoTimeStore.save(pedoTime);
                }
            }

            // Acknowledged with X0,RET,2 whether or not records came, and the Pedo page is
            // refreshed either way.
            BtSessionManager.sendCommandsNow(1, "", new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,RET,2#"});
            UiListenerRegistry.notifyPage("Ui_PageData_Pedo", 1, "");
            UiListenerRegistry.notifyPageData(1, "");
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            return new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,GET,2#"};
        }
    }

    public static class SleepHistoryHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }

            // Records are "<date> <time>|length|level"; each is saved through the shared SleepTime
            // object, as in the step history.
            if (!reply.contains("X0,GET,3#")) {
                String tem = reply.split("X0,GET,3,")[1].replace("#", "");
                String[] dataV = tem.split(",");

                for (int i = 0; i < dataV.length; ++i) {
                    String[] item = dataV[i].split("\\|");
                    ConnectInfo.SleepTime sleepTime = ConnectInfo.sleepTime;
                    if (sleepTime == null) {
                        sleepTime = new ConnectInfo.SleepTime();
                    }
                    sleepTime.mAE_DevCode = AddressStore.getAddress();
                    sleepTime.mStartTime = TimeUtils.normalizeDateTime(item[0]);
                    sleepTime.mDate = TimeUtils.normalizeDate(item[0].split(" ")[0]);
                    sleepTime.mTime = item[0].split(" ")[1];
                    sleepTime.mTimeLen = item[1];
                    sleepTime.mSlpLevel = item[2];
                    sleepTimeStore.save(sleepTime);
                }
            }

            // The acknowledgement and the Sleep page refresh follow even for an empty history.
            BtSessionManager.sendCommandsNow(1, "", new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,RET,3#"});
            UiListenerRegistry.notifyPage("Ui_PageData_Sleep", 1, "");
            UiListenerRegistry.notifyPageData(2, "");
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            return new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,GET,3#"};
        }
    }

    public static class HeartRateHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }

            // Entries start with a type flag: 0 and 1 carry a current rate, 3 a timestamped
            // record, and any other type is skipped.
            if (!reply.contains("X0,GET,4#")) {
                String tem = reply.split("X0,GET,4,")[1].replace("#", "");
                String[] dataV = tem.split(",");

                for (int i = 0; i < dataV.length; ++i) {
                    String[] item = dataV[i].split("\\|");
                    String typeFlag = item[0];
                    // Types 0 and 1 are handled alike: the rate text replaces
                    // ConnectInfo.heartRate.mHrtRate, and the shared object is created and
                    // assigned first when it is missing.
                    if (typeFlag.equals("0")) {
                        if (ConnectInfo.heartRate == null) {
                            ConnectInfo.heartRate = new ConnectInfo.HeartRate();
                        }
                        ConnectInfo.heartRate.mHrtRate = item[1];
                        // Integer.parseInt throws NumberFormatException on non-numeric text; a
                        // rate of 0 is kept on the shared object but not passed to ValueRecorder.
                        if (Integer.parseInt(item[1]) != 0) {
                            ValueRecorder.saveHeartRate(item[1]);
                        }
                    } else if (typeFlag.equals("1")) {
                        if (ConnectInfo.heartRate == null) {
                            ConnectInfo.heartRate = new ConnectInfo.HeartRate();
                        }
                        ConnectInfo.heartRate.mHrtRate = item[1];
                        if (Integer.parseInt(item[1]) != 0) {
                            ValueRecorder.saveHeartRate(item[1]);
                        }
                    } else if (typeFlag.equals("3")) {
                        ConnectInfo.HeartRate heartRate = ConnectInfo.heartRate;
                        if (heartRate == null) {
                            heartRate = new ConnectInfo.HeartRate();
                        }
                        heartRate.mAE_DevCode = AddressStore.getAddress();
                        heartRate.mMsrTime = TimeUtils.normalizeDateTime(item[1]);
                        heartRate.mDate = TimeUtils.normalizeDate(item[1].split(" ")[0]);
                        heartRate.mTime = item[1].split(" ")[1];
                        heartRate.mHrtRate = item[2];
                        heartRateStore.save(heartRate);
                    }
                }
            }

            // Acknowledges with X0,RET,4 and refreshes both the Heartrate and Today pages whether
            // or not records came.
            BtSessionManager.sendCommandsNow(1, "", new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,RET,4#"});
            UiListenerRegistry.notifyPage("Ui_PageData_Heartrate", 1, "");
            UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
            UiListenerRegistry.notifyPageData(3, "");
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            return new String[]{"$LHBT TJD_APP TJD_Dev 0 8 X0,GET,4#"};
        }
    }

    public static class DateTimeHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            // The timestamp is built again on each call, so every send carries the phone time of
            // that call.
            return new String[]{buildDateTimeCommand()};
        }
    }

    public static class LanguageHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            // The command is rebuilt on each call, so it carries the locale current at send time.
            return new String[]{buildLanguageCommand()};
        }
    }

    /**
     * Produces the date-time text command from the phone clock in the default time zone, with the
     * length field computed from the command text.
     */
    private static String buildDateTimeCommand() {
        // The pattern gives eight date digits, a space and six time digits, 15 characters in all.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        String dateTime = dateFormat.format(new Date());

        // getRawOffset is the standard offset and does not include daylight saving time, so summer
        // time does not change the value sent.
        TimeZone tz = TimeZone.getDefault();
        // The zone's standard offset in whole hours, two digits with a sign west of GMT: "08" for
        // GMT+08:00, "-08" for GMT-08:00, "00" for GMT.
        int hours = tz.getRawOffset() / 3600000;
        // Integer division truncates toward zero: GMT+05:30 gives 19800000 / 3600000 = 5, sent as
        // "05", and GMT-03:30 gives -3, sent as "-03".
        String rawOffset = (hours < 0 ? "-" : "") + String.format(Locale.US, "%02d", Math.abs(hours));

        // The length field counts the command's text.
        String command = "X1,PRSET,DATETIME," + dateTime + "," + rawOffset;
        // Worked length: "X1,PRSET,DATETIME," (18) plus 15 date-time characters, a comma and a
        // two-digit offset gives 36, or 37 with a minus sign.
        return "$LHBT TJD_APP TJD_Dev 0 " + command.length() + " " + command + "#";
    }

    private static String buildLanguageCommand() {
        // Reads the locale of the app's current configuration through AppHolder's context.
        Locale localeLanguage = AppHolder.getContext().getResources().getConfiguration().locale;
        // Locale.toString gives forms such as "en_US" or "en"; with "en_US" the command is 14 + 5
        // = 19 characters, and 19 is the length sent.
        String command = "X1,PRSET,LANG," + localeLanguage.toString();
        return "$LHBT TJD_APP TJD_Dev 0 " + command.length() + " " + command + "#";
    }

    /**
     * Byte-array form of buildHexFrame: PhoneNumberFormatter hex-encodes the data bytes, and the
     * same length and checksum rules apply.
     */
    private static String buildPacket(String flag, String cmd, String subCmd, byte[] data) {
        String commandPacket;

        if (subCmd.equals("")) {
            // The length counts the flag, length, command and checksum bytes plus the data: 3 + n
            // + 1 without a sub code, one more with one, so three data bytes give 7, written "07".
            String len = String.format("%02X", Integer.valueOf(3 + data.length + 1));
            String hexData = PhoneNumberFormatter.bytesToHex(data);
            commandPacket = flag + len + cmd + hexData;
        } else {
            String len = String.format("%02X", Integer.valueOf(4 + data.length + 1));
            String hexData = PhoneNumberFormatter.bytesToHex(data);
            commandPacket = flag + len + cmd + subCmd + hexData;
        }

        // PhoneNumberFormatter.checksum runs over every byte of the frame so far, and its result
        // is appended as two more hex characters.
        byte[] dataV = PhoneNumberFormatter.hexToBytes(commandPacket.toCharArray());
        byte checksum = PhoneNumberFormatter.checksum(dataV, dataV.length);
        String checkXOR = PhoneNumberFormatter.byteToHex(checksum);
        return commandPacket + checkXOR;
    }

    /**
     * Builds a hex frame from hex strings; payload must hold an even number of hex digits, because
     * its byte count is taken as length / 2 and an odd extra digit is not counted.
     */
    private static String buildHexFrame(String flag, String cmd, String subCmd, String payload) {
        String commandPacket;
        if (subCmd.equals("")) {
            // Example with no sub code: ack payload "0102" gives 3 + 2 + 1 = 6, so the frame is AB
            // 06 80 01 02 and the checksum, six bytes in all. %02X gives two digits only up to
            // 255, so a frame must stay within 255 bytes.
            String len = String.format("%02X", Integer.valueOf(3 + payload.length() / 2 + 1));
            commandPacket = flag + len + cmd + payload;
        } else {
            // Example with a sub code: flag AB, command 02, sub 01 and payload "0C" give 4 + 1 + 1
            // = 6, so the frame is AB 06 02 01 0C and the checksum.
            String len = String.format("%02X", Integer.valueOf(4 + payload.length() / 2 + 1));
            commandPacket = flag + len + cmd + subCmd + payload;
        }

        // The whole frame so far is converted, so the checksum covers the flag, the length, the
        // codes and the payload.
        byte[] dataV = PhoneNumberFormatter.hexToBytes(commandPacket.toCharArray());
        byte checksum = PhoneNumberFormatter.checksum(dataV, dataV.length);
        String checkXOR = PhoneNumberFormatter.byteToHex(checksum);
        return commandPacket + checkXOR;
    }

    /**
     * Takes a frame given as hex byte strings whose second and last entries are placeholders: byte
     * 1 is overwritten with the array length and the last byte with the checksum of all bytes
     * before it. {"AB","00","06","00","00"} becomes AB 05 06 00 followed by the checksum of those
     * four bytes.
     */
    private static String buildChecksummedBytes(String[] hexBytes) {
        byte[] dataV = PhoneNumberFormatter.hexArrayToBytes(hexBytes);
        dataV[1] = (byte)dataV.length;
        // Arrays.copyOf drops the placeholder last byte, so the checksum covers bytes 0 to
        // length-2 only.
        byte checksum = PhoneNumberFormatter.checksum(Arrays.copyOf(dataV, dataV.length - 1), dataV.length - 1);
        dataV[dataV.length - 1] = checksum;
        return PhoneNumberFormatter.bytesToHex(dataV);
    }

    /**
     * Public entry to buildHexFrame; encodeRequest uses it for the date-time set frame.
     */
    public static String buildFrame(String flag, String cmd, String subCmd, String payload) {
        return buildHexFrame(flag, cmd, subCmd, payload);
    }

    // The payload is cut into 24-character chunks; each frame carries the chunk count and its 1-based index.
    public static String[] splitHexFrames(String flag, String cmd, String subCmd, String payload) {
        ArrayList<String> chunks = new ArrayList<String>();
        int segmentDataLen = 24;
        // hasRest is true when the length is not a multiple of 24: 60 characters give two full
        // chunks and a 12-character rest, three frames in all. An empty payload gives no chunks
        // and an empty array.
        boolean hasRest = payload.length() > (payload.length() / segmentDataLen) * segmentDataLen;
        int segCnt = payload.length() / segmentDataLen;
        int segIdx = 0;
        while (segIdx < segCnt) {
            chunks.add(payload.substring(segIdx * segmentDataLen, (segIdx + 1) * segmentDataLen));
            segIdx++;
        }
        if (hasRest) {
            chunks.add(payload.substring(segIdx * segmentDataLen));
        }

        String[] frames = new String[chunks.size()];
        for (int i = 0; i < chunks.size(); i++) {
            // The count and the index go through a byte cast, so more than 255 chunks would wrap;
            // these two bytes lengthen each frame's payload before buildHexFrame sets its length.
            String totalSeg = PhoneNumberFormatter.byteToHex((byte)chunks.size());
            String curSeg = PhoneNumberFormatter.byteToHex((byte)(i + 1));
            String payloadWithSeq = totalSeg + curSeg + chunks.get(i);
            frames[i] = buildHexFrame(flag, cmd, subCmd, payloadWithSeq);
        }
        return frames;
    }

    /**
     * Chunks like splitHexFrames, but header goes into every frame after the count and the index;
     * it does not count toward the 24-character chunk size, so each frame carries 4 + header + up
     * to 24 hex characters of payload.
     */
    public static String[] splitHexFramesWithHeader(String flag, String cmd, String subCmd, String header, String payload) {
        ArrayList<String> chunks = new ArrayList<String>();
        int segmentDataLen = 24;
        boolean hasRest = payload.length() > (payload.length() / segmentDataLen) * segmentDataLen;
        int segCnt = payload.length() / segmentDataLen;
        int segIdx = 0;
        while (segIdx < segCnt) {
            chunks.add(payload.substring(segIdx * segmentDataLen, (segIdx + 1) * segmentDataLen));
            segIdx++;
        }
        if (hasRest) {
            chunks.add(payload.substring(segIdx * segmentDataLen));
        }

        String[] frames = new String[chunks.size()];
        for (int i = 0; i < chunks.size(); i++) {
            String totalSeg = PhoneNumberFormatter.byteToHex((byte)chunks.size());
            String curSeg = PhoneNumberFormatter.byteToHex((byte)(i + 1));
            String payloadWithHeader = totalSeg + curSeg + header + chunks.get(i);
            frames[i] = buildHexFrame(flag, cmd, subCmd, payloadWithHeader);
        }
        return frames;
    }

    static public int sysCommand = 1;
    static public int sysSession = 2;
    static public int sysReply = 3;
    /**
     * The stores are static and are assigned in textual order after the static block above, so
     * they exist only once class initialisation has finished.
     */
    static private DataParser deviceInfoStore = new DataParser();
    static private PersonStore personStore = new PersonStore();
    static private StringStore stringStore = new StringStore();
    static private PedoDayStore pedoDayStore = new PedoDayStore();
    static private SleepDayStore sleepDayStore = new SleepDayStore();
    static private HeartRateStore heartRateStore = new HeartRateStore();
    static private BpStore bpStore = new BpStore();
    static private PedoTimeStore pedoTimeStore = new PedoTimeStore();
    static private SleepTimeStore sleepTimeStore = new SleepTimeStore();
    /**
     * Names the reply that handleResponse last decoded, and is "" when it returned before setting
     * one; encodeRequest also clears it.
     */
    static public String lastKey = "";
    /**
     * syncStart and syncEnd take the amount and count of the latest history record and return to 0
     * and 0 once the two values match.
     */
    static public int syncStart = 0;
    static public int syncEnd = 0;
    static public int syncFlag = 0;
    /**
     * The last "<cmd>@<sub>" pair that updateLastKey read from an outgoing frame; it keeps its
     * value while sendFlag is not 1.
     */
    static private String lastKeyPair = "";
    private static void setSyncRange(int start, int end) {
        syncStart = start;
        syncEnd = end;
    }

    // The key has the form "<command code>@<sub code>".
    public static String[] encodeRequest(String key, String payload) {
        String request = null;
        // The sub code is read as strParts[1], so a key reaching a branch that tests it must
        // contain '@'. The result holds one element, which is null when no branch builds a
        // request: for code 01, for ALL, and for unmatched codes or sub codes.
        String[] strParts = key.split("@");
        lastKey = "";

        // Codes 00, 03 and 09 send a four-byte frame with no sub code: AB, length 04, the code and
        // a checksum.
        if (strParts[0].equals("00")) {
            request = buildChecksummedBytes(new String[]{"AB", "04", "00", "00"});
        } else if (strParts[0].equals("01")) {
            // no request is built for 01
        } else if (strParts[0].equals("02")) {
            // Sub code 01 sends the caller's hex payload with sub code 01; any other sub code
            // sends the same payload with sub code 00.
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "02", "01", payload);
            } else {
                request = buildHexFrame("AB", "02", "00", payload);
            }
        } else if (strParts[0].equals("03")) {
            request = buildChecksummedBytes(new String[]{"AB", "00", "03", "00"});
        } else if (strParts[0].equals("04")) {
            if (strParts[1].equals("01")) {
                // The sub code 01 request carries the phone's current time, which TimeUtils turns
                // into the six-byte time payload.
                String nowData = TimeUtils.nowFormatted("yyyy-M-d HH:mm:ss");
                request = buildFrame("AB", "04", "01", TimeUtils.formatTime(nowData, "yyyy-M-d HH:mm:ss"));
            } else {
                // Get-style requests are five bytes: AB, length 05, the code, sub code 00 and the
                // checksum.
                request = buildChecksummedBytes(new String[]{"AB", "00", "04", "00", "00"});
            }
        } else if (strParts[0].equals("05")) {
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "05", "01", payload);
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "05", "00", "00"});
            }
        } else if (strParts[0].equals(userParaGetKey.split("@")[0])) {
            if (strParts[1].equals("01")) {
                String hexStr = payload;
                // The literal payload "SetDefaultData" is replaced, before framing, by the hex
                // string that DefaultData.get() returns.
                if (hexStr.equals("SetDefaultData")) {
                    hexStr = DefaultData.get();
                }
                request = buildHexFrame("AB", "06", "01", hexStr);
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "06", "00", "00"});
            }
        } else if (strParts[0].equals(uiGetKey.split("@")[0])) {
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "07", "01", payload);
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "07", "00", "00"});
            }
        } else if (strParts[0].equals(funcGetKey.split("@")[0])) {
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "08", "01", payload);
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "08", "00", "00"});
            }
        } else if (strParts[0].equals(findDeviceKey.split("@")[0])) {
            request = buildChecksummedBytes(new String[]{"AB", "00", "09", "00"});
        } else if (strParts[0].equals(sedentaryGetKey.split("@")[0])) {
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "0B", "01", payload);
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "0B", "00", "00"});
            }
        } else if (strParts[0].equals(drinkGetKey.split("@")[0])) {
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "0C", "01", payload);
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "0C", "00", "00"});
            }
        } else if (strParts[0].equals(cameraOnKey.split("@")[0])) {
            // Code 0D covers both camera keys: sub code 01 (cameraOnKey) sends the payload, while
            // 00 (cameraOffKey) sends the fixed five-byte frame.
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "0D", "01", payload);
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "0D", "00", "00"});
            }
        } else if (strParts[0].equals(cameraCaptureKey.split("@")[0])) {
            // Codes 0E, 12 to 17 and 80 put the payload straight after the command code with no
            // sub-code byte, so the length is 3 + bytes + 1.
            request = buildHexFrame("AB", "0E", "", payload);
        } else if (strParts[0].equals(unitMetricKey.split("@")[0])) {
            // Unit keys carry no payload: sub code 01 sends AB 05 0F 01 and its checksum, and any
            // other sub code sends sub code 02.
            if (strParts[1].equals("01")) {
                request = buildChecksummedBytes(new String[]{"AB", "00", "0F", "01", "00"});
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "0F", "02", "00"});
            }
        } else if (strParts[0].equals(heartHistoryKey.split("@")[0])) {
            // Code 11 history requests also send only a sub code: 01 for heartHistoryKey, and 02
            // for anything else, as in bpHistoryKey.
            if (strParts[1].equals("01")) {
                request = buildChecksummedBytes(new String[]{"AB", "00", "11", "01", "00"});
            } else {
                request = buildChecksummedBytes(new String[]{"AB", "00", "11", "02", "00"});
            }
        } else if (strParts[0].equals(pedoDayKey.split("@")[0])) {
            request = buildHexFrame("AB", "12", "", payload);
        } else if (strParts[0].equals(pedoTimeKey.split("@")[0])) {
            request = buildHexFrame("AB", "13", "", payload);
        } else if (strParts[0].equals(sleepDayKey.split("@")[0])) {
            request = buildHexFrame("AB", "14", "", payload);
        } else if (strParts[0].equals(sleepTimeKey.split("@")[0])) {
            request = buildHexFrame("AB", "15", "", payload);
        } else if (strParts[0].equals(pushStateKey.split("@")[0])) {
            request = buildHexFrame("AB", "16", "", payload);
        } else if (strParts[0].equals(pushTextKey.split("@")[0])) {
            request = buildHexFrame("AB", "17", "", payload);
        } else if (strParts[0].equals(weatherPushKey.split("@")[0])) {
            // Code 18 sub 01 sends an empty-payload frame whose length is 4 + 0 + 1 = 5, sub 02 a
            // fixed five-byte frame and sub 03 the payload; any other sub code leaves the request
            // null.
            if (strParts[1].equals("01")) {
                request = buildHexFrame("AB", "18", "01", "");
            } else if (strParts[1].equals("02")) {
                request = buildChecksummedBytes(new String[]{"AB", "00", "18", "02", "00"});
            } else if (strParts[1].equals("03")) {
                request = buildHexFrame("AB", "18", "03", payload);
            }
        } else if (strParts[0].equals(ackKey.split("@")[0])) {
            request = buildHexFrame("AB", "80", "", payload);
        } else if (strParts[0].equals(defaultKey.split("@")[0])) {
            // The payload is returned as the request itself, with no framing or checksum.
            request = payload;
        }
        // There is always exactly one element, which may be null; callers never receive an empty
        // array.
        return new String[]{request};
    }

    /**
     * Decodes one hex reply frame: the command byte picks a branch that may store data, notify
     * pages and set lastKey to the matching key. A branch that finds the frame too short returns
     * with lastKey left as "".
     */
    public static void handleResponse(String flag, String frame) {
        if (frame.equals("TimerOut")) {
            return;
        }

        // Cleared before any parsing, so a malformed or short frame, or one with an unknown
        // command, leaves lastKey as ""; a TimerOut returns above and keeps the previous value.
        lastKey = "";
        byte[] bytes = PhoneNumberFormatter.hexToBytes(frame.toCharArray());
        // Four bytes are the minimum for reading bytes[2] and bytes[3]; each branch that reads
        // data checks its own larger minimum.
        if (bytes == null || bytes.length < 4) {
            return;
        }

        // byte 2 holds the command code, byte 3 the sub code
        byte cCode = bytes[2];
        // Command 00 carries device information; it also marks the link up in BtSessionManager, as
        // LinkHandler does for the text handshake.
        if (cCode == 0) {
            // 32 hex characters are 16 bytes, the least that gives rdata the 24 characters its
            // substrings read below.
            if (frame.length() < 32) {
                return;
            }
            BtSessionManager.linkUp = 1;
            BtSessionManager.linkState = 3;
            if (BtSessionManager.pendingStep == 0) {
                BtSessionManager.pendingStep = 1;
            }

            // Dropping the first six characters removes AB, the length and the command code, and
            // dropping the last two removes the checksum, so rdata starts at byte 3 of the frame.
            String rdata = frame.substring(6, frame.length() - 2);

            ConnectInfo.DeviceInfo deviceInfo = ConnectInfo.deviceInfo;
            if (deviceInfo == null) {
                deviceInfo = new ConnectInfo.DeviceInfo();
            }
            deviceInfo.address = AddressStore.getAddress();
            deviceInfo.macAddress = AddressStore.getAddress();
            deviceInfo.deviceCode = AddressStore.getDeviceCode();
            // The name field receives the whole rdata hex string, not a separate name field.
            deviceInfo.name = rdata;

            String extraInfo = "";

            // rdata layout in hex characters: 0-3 device type, 4-7 model, 8-15 hardware version,
            // 16-19 factory date, 20-23 firmware date, and 24 onward extra data.
            String deviceType = rdata.substring(0, 4);
            String model = rdata.substring(4, 8);
            String hardwareVersion = rdata.substring(8, 16);
            String factoryDate = rdata.substring(16, 20);
            String firmwareDate = rdata.substring(20, 24);

            // rdata is at least 24 characters here, so extraInfo is whatever follows the first 24,
            // and "" for a 32-character frame.
            if (rdata.length() > 12) {
                extraInfo = rdata.substring(24);
            }

            AddressStore.setSyncState("SynOk");
            AddressStore.setDeviceData(rdata);

            // PhoneNumberFormatter.toDecimal turns the two device-type bytes into a decimal string
            // before storing; the model and the hardware version stay as hex text.
            AddressStore.setDeviceType(PhoneNumberFormatter.toDecimal(PhoneNumberFormatter.hexStringToBytes(deviceType)) + "");
            AddressStore.setDeviceModel(model);
            AddressStore.setBound("1");

            AddressStore.setHardwareVersion(hardwareVersion);

            AddressStore.setBtAddress(deviceInfo.address);

            // Each date is two bytes; each byte goes through parseHex, and the two results are
            // joined with a dot.
            AddressStore.setFactoryDate(PhoneNumberFormatter.parseHex(factoryDate.substring(0, 2)) + "."
                    + PhoneNumberFormatter.parseHex(factoryDate.substring(2)));
            AddressStore.setFirmwareDate(PhoneNumberFormatter.parseHex(firmwareDate.substring(0, 2)) + "."
                    + PhoneNumberFormatter.parseHex(firmwareDate.substring(2)));

            AddressStore.setExtraInfo(extraInfo);

            deviceInfoStore.save(deviceInfo);
            // lastKey becomes synOkKey only after every field above has been stored.
            lastKey = synOkKey;
        } else if (cCode == 1) {
            lastKey = deviceStateKey;
        } else if (cCode == 2) {

            // For most codes, sub code 0 marks a get reply and any other value a set reply.
            if (bytes[3] == 0) {
                lastKey = timeUnitGetKey;
            } else {
                lastKey = timeUnitSetKey;
            }
        } else if (cCode == 3) {
            lastKey = batteryKey;
        } else if (cCode == 4) {

            if (bytes[3] == 0) {
                lastKey = dateTimeGetKey;
            } else {
                lastKey = dateTimeSetKey;
            }
        } else if (cCode == 5) {

            if (bytes[3] == 0) {
                lastKey = alarmClockGetKey;
            } else {
                lastKey = alarmClockSetKey;
            }
        } else if (cCode == 6) {

            // User parameters are read only from a get reply (sub code 0), which needs at least
            // seven bytes to reach bytes 4 to 6; a set reply only records userParaSetKey.
            if (bytes[3] == 0) {
                if (bytes.length < 7) {
                    return;
                }
                ConnectInfo.PersonInfo person = personStore.find(UserProfile.getUserId());
                if (person == null) {
                    person = new ConnectInfo.PersonInfo();
                    person.userId = UserProfile.getUserId();
                }
                // & 0xFF turns Java's signed byte into 0 to 255, so 0xB4 is stored as "180" rather
                // than "-76".
                person.paramOne = String.valueOf(bytes[4] & 0xFF);
                person.paramTwo = String.valueOf(bytes[5] & 0xFF);
                person.paramThree = String.valueOf(bytes[6] & 0xFF);
                ConnectInfo.currentPerson = person;

                // With extSaveMode 0 the person is stored locally. Any other value hands it to
                // notifyExtData, which has no "SAVEEXT_USRINFO" case, so it is neither kept nor
                // passed on.
                if (extSaveMode == 0) {
                    personStore.save(ConnectInfo.currentPerson);
                } else {
                    notifyExtData("SAVEEXT_USRINFO", 0, 0, ConnectInfo.currentPerson, null);
                }
                lastKey = userParaGetKey;
            } else {
                lastKey = userParaSetKey;
            }
        } else if (cCode == 7) {
            if (bytes[3] == 0) {
                lastKey = uiGetKey;
            } else {
                lastKey = uiSetKey;
            }
        } else if (cCode == 8) {

            if (bytes[3] == 0) {
                lastKey = funcGetKey;
            } else {
                lastKey = funcSetKey;
            }
        } else if (cCode == 9) {
            lastKey = findDeviceKey;
        } else if (cCode == 10) {
            // Command 0A coming from the device raises a FindPhone_Ring status through
            // StatusNotifier.
            StatusNotifier.notify("ToUi_d1", "FindPhone_Ring");
            lastKey = findPhoneRingKey;
        } else if (cCode == 11) {

            if (bytes[3] == 0) {
                lastKey = sedentaryGetKey;
            } else {
                lastKey = sedentarySetKey;
            }
        } else if (cCode == 12) {

            if (bytes[3] == 0) {
                lastKey = drinkGetKey;
            } else {
                lastKey = drinkSetKey;
            }
        } else if (cCode == 13) {

            // Sub code 0 maps to cameraOffKey and any other value to cameraOnKey, matching the
            // 0D@00 and 0D@01 keys.
            if (bytes[3] == 0) {
                lastKey = cameraOffKey;
            } else {
                lastKey = cameraOnKey;
            }
        } else if (cCode == 14) {
            lastKey = cameraCaptureKey;
        } else if (cCode == 15) {

            // Here sub code 1 is metric and every other value imperial; unlike most codes, 0 is
            // not the get case.
            if (bytes[3] == 1) {
                lastKey = unitMetricKey;
            } else {
                lastKey = unitImperialKey;
            }
        } else if (cCode == 16) {

            // Command 10 reports a live reading: sub code 1 carries one heart-rate byte at index
            // 4, and sub code 2 two blood-pressure bytes at indexes 4 and 5, all read unsigned.
            if (bytes[3] == 1) {
                if (bytes.length < 5) {
                    return;
                }
                // With extSaveMode 0 the value is recorded through ValueRecorder; otherwise it
                // goes to notifyExtData as HEART_NOW.
                if (extSaveMode == 0) {
                    ValueRecorder.saveHeartRate(String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[4])));
                } else {
                    notifyExtData("SAVEEXT_HEART_NOW", 0, 0, String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[4])),
                            null);
                }
                UiListenerRegistry.notifyPage("Ui_PageData_Heartrate", 1, "");
                UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
                UiListenerRegistry.notifyPageData(3, "");
            } else if (bytes[3] == 2) {
                if (bytes.length < 6) {
                    return;
                }
                if (extSaveMode == 0) {
                    ValueRecorder.saveBloodPressure(String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[4])),
                            String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[5])));
                } else {
                    notifyExtData("SAVEEXT_BLDPRESS_NOW", 0, 0, String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[4])),
                            String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[5])));
                }

                UiListenerRegistry.notifyPage("Ui_PageData_Bloodpress", 1, "");
                UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
                UiListenerRegistry.notifyPageData(4, "");
            }
            // lastKey is set for any sub code, including ones that read nothing.
            lastKey = heartPressMeasureKey;
        } else if (cCode == 17) {
            // History records: sub 1 is a heart-rate record of at least 13 bytes and sub 2 a
            // blood-pressure record of at least 14, each with amount and count at 4 and 5 and
            // date-time bytes at 6 to 11.
            if (bytes[3] == 1) {
                if (bytes.length < 13) {
                    return;
                }
                ConnectInfo.HeartRate heartRate = ConnectInfo.heartRate;
                if (heartRate == null) {
                    heartRate = new ConnectInfo.HeartRate();
                }
                // A plain byte-to-int assignment sign-extends, so values 0x80 to 0xFF become
                // negative; amount and count are one signed byte each here, unlike the two-byte
                // values of command 21 (0x15).
                int i_Amount = bytes[4];
                int i_Count = bytes[5];
                // Byte 6 is added to 2000 for the year, and bytes 7 to 11 are passed in order with
                // it to TimeUtils.fromComponents.
                String tmpTimer = TimeUtils.fromComponents(2000 + bytes[6], bytes[7], bytes[8],
                        bytes[9], bytes[10], bytes[11], "yyyy-MM-dd HH:mm:ss");
                heartRate.mAE_DevCode = AddressStore.getAddress();
                heartRate.mMsrTime = tmpTimer;
                // The date and time parts are split on the single space of the "yyyy-MM-dd
                // HH:mm:ss" pattern.
                heartRate.mDate = tmpTimer.split(" ")[0];
                heartRate.mTime = tmpTimer.split(" ")[1];
                heartRate.mHrtRate = String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[12]));
                if (extSaveMode == 0) {
                    heartRateStore.save(heartRate);
                } else {
                    notifyExtData("SAVEEXT_HEART_HISTORY", i_Amount, i_Count, heartRate, null);
                }
                // The range follows each record; when amount equals count, e.g. 12 and 12, it is
                // reset to 0 and 0 and the pages are refreshed once, not once per record.
                setSyncRange(i_Amount, i_Count);

                if (i_Amount == i_Count) {
                    setSyncRange(0, 0);
                    UiListenerRegistry.notifyPage("Ui_PageData_Heartrate", 1, "");
                    UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
                    UiListenerRegistry.notifyPageData(3, "");
                }
                lastKey = heartHistoryKey;
            } else if (bytes[3] == 2) {
                if (bytes.length < 14) {
                    return;
                }
                ConnectInfo.BpRecord bpRecord = ConnectInfo.bpRecord;
                if (bpRecord == null) {
                    bpRecord = new ConnectInfo.BpRecord();
                }
                int i_Amount = bytes[4];
                int i_Count = bytes[5];
                String tmpTimer = TimeUtils.fromComponents(2000 + bytes[6], bytes[7], bytes[8],
                        bytes[9], bytes[10], bytes[11], "yyyy-MM-dd HH:mm:ss");
                bpRecord.mAE_DevCode = AddressStore.getAddress();
                bpRecord.mMsrTime = tmpTimer;
                bpRecord.mDate = tmpTimer.split(" ")[0];

                bpRecord.mHPress = String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[12]));
                bpRecord.mLPress = String.valueOf(PhoneNumberFormatter.toUnsigned(bytes[13]));

                if (extSaveMode == 0) {
                    bpStore.save(bpRecord);
                } else {
                    notifyExtData("SAVEEXT_BLDPRESS_HISTORY", i_Amount, i_Count, bpRecord, null);
                }
                setSyncRange(i_Amount, i_Count);
                if (i_Amount == i_Count) {
                    setSyncRange(0, 0);
                    UiListenerRegistry.notifyPage("Ui_PageData_Bloodpress", 1, "");
                    UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
                    UiListenerRegistry.notifyPageData(4, "");
                }
                lastKey = bpHistoryKey;
            }
        } else if (cCode == 18) {
            // Daily step totals need 19 bytes: a date at 4 to 6, then three four-byte values at 7
            // to 10, 11 to 14 and 15 to 18.
            if (bytes.length < 19) {
                return;
            }

            ConnectInfo.PedoDay pedoDay = ConnectInfo.pedoDay;
            if (pedoDay == null) {
                pedoDay = new ConnectInfo.PedoDay();
            }
            // The hour, minute and second are passed as 0; only the date comes from the frame.
            String tmpTimer = TimeUtils.fromComponents(2000 + bytes[4], bytes[5],
                    bytes[6], 0, 0, 0, "yyyy-MM-dd HH:mm:ss");
            pedoDay.mAE_DevCode = AddressStore.getAddress();
            pedoDay.mDateTime = tmpTimer;
            pedoDay.mDate = tmpTimer.split(" ")[0];
            pedoDay.mStep = String.valueOf(PhoneNumberFormatter.toInt(bytes[7],
                    bytes[8], bytes[9], bytes[10]));
            // The distance value is multiplied by 10, so a raw 1234 is stored as "12340".
            pedoDay.mDistance = String.valueOf(PhoneNumberFormatter.toInt(bytes[11],
                    bytes[12], bytes[13], bytes[14]) * 10);
            // Calories use integer division, so a raw 1299 becomes "12" and the fraction is
            // dropped.
            pedoDay.mCalorie = String.valueOf(PhoneNumberFormatter.toInt(bytes[15],
                    bytes[16], bytes[17], bytes[18]) / 100);
            if (extSaveMode == 0) {
                pedoDayStore.save(pedoDay);
            } else {
                notifyExtData("SAVEEXT_PEDO_DAY", 0, 0, pedoDay, null);
            }

            UiListenerRegistry.notifyPage("Ui_PageData_Pedo", 1, "");
            UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
            UiListenerRegistry.notifyPageData(1, "");
            lastKey = pedoDayKey;
        } else if (cCode == 19) {
            // Step history records need 17 bytes: amount and count at 4 and 5, the date and the
            // hour and minute at 6 to 10, then three two-byte values from 11 to 16.
            if (bytes.length < 17) {
                return;
            }

            ConnectInfo.PedoTime pedoTime = ConnectInfo.pedoTime;
            if (pedoTime == null) {
                pedoTime = new ConnectInfo.PedoTime();
            }
            int i_Amount = bytes[4];
            int i_Count = bytes[5];
            String tmpTimer = TimeUtils.fromComponents(2000 + bytes[6], bytes[7], bytes[8],
                    bytes[9], bytes[10], 0, "yyyy-MM-dd HH:mm:ss");
            pedoTime.mAE_DevCode = AddressStore.getAddress();
            pedoTime.mDateTime = tmpTimer;
            pedoTime.mDate = tmpTimer.split(" ")[0];
            pedoTime.mTime = tmpTimer.split(" ")[1];
            // Two zero high bytes make toInt read a two-byte value from the given pair.
            pedoTime.mStep = String.valueOf(PhoneNumberFormatter.toInt((byte)0, (byte)0,
                    bytes[11], bytes[12]));
            pedoTime.mDistance = String.valueOf(PhoneNumberFormatter.toInt((byte)0, (byte)0,
                    bytes[13], bytes[14]));
            pedoTime.mCalorie = String.valueOf(PhoneNumberFormatter.toInt((byte)0, (byte)0,
                    bytes[15], bytes[16]));
            // hh is byte 9 sign-extended; a record with a value of 24 or more is not saved
            // locally, but with a non-zero extSaveMode it is still forwarded, and either case is
            // logged with the hour.
            int hh = bytes[9];
            if (hh < 24) {
                if (extSaveMode == 0) {
                    pedoTimeStore.save(pedoTime);
                } else {
                    notifyExtData("SAVEEXT_PEDO_TIME_HISTORY", i_Amount, i_Count, pedoTime, null);
                }
                Logger.log("BtPP_CH", "@" + pedoTimeKey + " hh=" + hh);
            } else {
                if (extSaveMode != 0) {
                    notifyExtData("SAVEEXT_PEDO_TIME_HISTORY", i_Amount, i_Count, pedoTime, null);
                }
                Logger.log("BtPP_CH", "@" + pedoTimeKey + " over hh=" + hh);
            }
            // The sync range and the final page refresh follow the same rule as the history
            // records of command 17.
            setSyncRange(i_Amount, i_Count);
            if (i_Amount == i_Count) {
                setSyncRange(0, 0);
                UiListenerRegistry.notifyPage("Ui_PageData_Pedo", 1, "");
                UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
                UiListenerRegistry.notifyPageData(1, "");
            }
            lastKey = pedoTimeKey;
        } else if (cCode == 20) {
            // Daily sleep needs nine bytes: a date at 4 to 6 and a two-byte length at 7 and 8.
            if (bytes.length < 9) {
                return;
            }
            ConnectInfo.SleepDay sleepDay = ConnectInfo.sleepDay;
            if (sleepDay == null) {
                sleepDay = new ConnectInfo.SleepDay();
            }
            String tmpTimer = TimeUtils.fromComponents(2000 + bytes[4], bytes[5],
                    bytes[6], 0, 0, 0, "yyyy-MM-dd HH:mm:ss");
            sleepDay.mAE_DevCode = AddressStore.getAddress();
            sleepDay.mStartTime = tmpTimer;
            sleepDay.mDate = tmpTimer.split(" ")[0];
            sleepDay.mTime = tmpTimer.split(" ")[1];
            // The two-byte length is multiplied by 60, so a raw 450 is stored as "27000".
            sleepDay.mAllTimLen = String.valueOf(PhoneNumberFormatter.toInt((byte)0,
                    (byte)0, bytes[7], bytes[8]) * 60);
            // This frame carries no turn count or level, so both are stored as "0".
            sleepDay.mTurnNum = "0";
            sleepDay.mSlpLevel = "0";

            if (extSaveMode == 0) {
                sleepDayStore.save(sleepDay);
            } else {
                notifyExtData("SAVEEXT_SLEEP_DAY", 0, 0, sleepDay, null);
            }

            UiListenerRegistry.notifyPage("Ui_PageData_Sleep", 1, "");
            UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
            UiListenerRegistry.notifyPageData(2, "");
            lastKey = sleepDayKey;
        } else if (cCode == 21) {
            // Sleep detail records need 14 bytes: a two-byte amount and count at 4 to 7, the date
            // and the hour and minute at 8 to 12, and the level at 13.
            if (bytes.length < 14) {
                return;
            }
            ConnectInfo.SleepTime sleepTime = ConnectInfo.sleepTime;
            if (sleepTime == null) {
                sleepTime = new ConnectInfo.SleepTime();
            }
            // Unlike commands 17 and 19, amount and count here are two-byte values read through
            // toInt.
            int i_Amount = PhoneNumberFormatter.toInt((byte)0, (byte)0, bytes[4], bytes[5]);
            int i_Count = PhoneNumberFormatter.toInt((byte)0, (byte)0, bytes[6], bytes[7]);
            String tmpTimer = TimeUtils.fromComponents(2000 + bytes[8], bytes[9], bytes[10],
                    bytes[11], bytes[12], 0, "yyyy-MM-dd HH:mm:ss");
            sleepTime.mAE_DevCode = AddressStore.getAddress();
            sleepTime.mStartTime = tmpTimer;
            sleepTime.mDate = tmpTimer.split(" ")[0];
            sleepTime.mTime = tmpTimer.split(" ")[1];
            // No per-record length is read from this frame, so mTimeLen is stored as "0".
            sleepTime.mTimeLen = "0";

            // device levels 1..3 are stored as 0..2, anything else as 0
            if (bytes[13] > 0 && bytes[13] < 4) {
                sleepTime.mSlpLevel = String.valueOf(bytes[13] - 1);
            } else {
                sleepTime.mSlpLevel = String.valueOf(0);
            }

            if (extSaveMode == 0) {
                sleepTimeStore.save(sleepTime);
            } else {
                notifyExtData("SAVEEXT_SLEEP_TIME_HISTORY", i_Amount, i_Count, sleepTime, null);
            }
            setSyncRange(i_Amount, i_Count);
            if (i_Amount == i_Count) {
                setSyncRange(0, 0);
                UiListenerRegistry.notifyPage("Ui_PageData_Sleep", 1, "");
                UiListenerRegistry.notifyPage("Ui_PageData_Today", 1, "");
                UiListenerRegistry.notifyPageData(2, "");
            }
            lastKey = sleepTimeKey;
        } else if (cCode == 22) {
            lastKey = pushStateKey;
        } else if (cCode == 23) {
            lastKey = pushTextKey;
        } else if (cCode == 24) {
            // Weather replies map sub codes 1, 2 and 3 to the three weather keys; any other sub
            // code leaves lastKey as "".
            if (bytes[3] == 1) {
                lastKey = weatherPushKey;
            } else if (bytes[3] == 2) {
                lastKey = weatherPushOffKey;
            } else if (bytes[3] == 3) {
                lastKey = weatherPushDataKey;
            }
        } else if (cCode == 25) {
            lastKey = languageKey;
        } else if (cCode == ((byte)128)) {
            lastKey = ackKey;
        }
    }

    /**
     * Both arguments are ignored; it returns the key that handleResponse set, which may be "".
     */
    public static String getLastKey(String playFlag, String cmd) {
        return lastKey;
    }

    /**
     * With sendFlag 1 the outgoing hex frame is parsed, and byteToHex of bytes 2 and 3 (02 and 01
     * in a frame AB 06 02 01 ...) are joined with '@'; the frame then needs at least four bytes.
     * Other flags return the previous pair unchanged.
     */
    public static String updateLastKey(int sendFlag, String writeKey, String hexFrame) {
        if (sendFlag == 1) {
            byte[] bytes = PhoneNumberFormatter.hexToBytes(hexFrame.toCharArray());
            byte cCode = bytes[2];
            byte sCode = bytes[3];
            lastKeyPair = PhoneNumberFormatter.byteToHex(cCode) + "@" + PhoneNumberFormatter.byteToHex(sCode);
        }
        return lastKeyPair;
    }

    /**
     * Shared by every hex key: requests come from encodeRequest, and replies go to handleResponse
     * with the write key passed in place of its flag.
     */
    public static class DefaultHandler implements CommandHandler {
        @Override
        public void onReceive(int receiveFlag, String writeKey, String reply) {
            if (reply.equals("TimerOut")) {
                return;
            }
            handleResponse(writeKey, reply);
        }

        @Override
        public String[] buildRequests(int sendFlag, String writeKey, String payload) {
            return encodeRequest(writeKey, payload);
        }
    }

    public interface ProgressListener {
        void Pro(int mode, int progress, String desc);
    }

    /**
     * Receiver for the records notifyExtData forwards: DoData gets the type and the comma-joined
     * values, then ProgressData gets the same along with the history position.
     */
    public interface DataListener {
        void DoData(int mode, String dataType, String payload);
        void ProgressData(int mode, int progress, int total, String dataType, String payload);
    }

    /**
     * 0 keeps decoded device records in the local stores; any other value routes them through
     * notifyExtData instead, so they reach the local stores only when this is 0.
     */
    static int extSaveMode = 0;
    public static void setExtSaveMode(int mode) {
        extSaveMode = mode;
    }

    /**
     * Read on every notifyExtData call, so a listener set or cleared later takes effect with the
     * next record.
     */
    static DataListener dataListener;
    public static void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    /**
     * amount and count reach ProgressData unchanged, as its progress and total. Nothing is sent when no listener is set or the event name is
     * not listed below.
     */
    protected static void notifyExtData(String event, int amount, int count, Object saveObj1, Object saveObj2) {
        String dType = "";
        String dPara = "";
        // mode stays 0 for every event; the switch only sets the type name and the comma-joined
        // values.
        int mode = 0;
        if (dataListener != null) {
            switch (event) {
                // HEART_NOW carries the single value, e.g. "72"; saveObj1 must be a String, or the
                // cast throws ClassCastException.
                case "SAVEEXT_HEART_NOW":
                    dType = "HEART_NOW";
                    dPara += (String) saveObj1;
                    break;
                // BLDPRESS_NOW joins the two values, e.g. "120,80"; saveObj2 is appended by string
                // conversion, so a null would appear as "null".
                case "SAVEEXT_BLDPRESS_NOW":
                    dType = "BLDPRESS_NOW";
                    dPara += (String) saveObj1;
                    dPara += ("," + saveObj2);
                    break;
                // The history and daily events cast saveObj1 to the record type their name points
                // to, and join its timestamp or date with the value fields using commas.
                case "SAVEEXT_HEART_HISTORY":
                    dType = "HEART_HISTORY";
                    ConnectInfo.HeartRate heartRate = (ConnectInfo.HeartRate) saveObj1;
                    dPara += (heartRate.mMsrTime + ",");
                    dPara += (heartRate.mHrtRate);
                    break;
                case "SAVEEXT_BLDPRESS_HISTORY":
                    dType = "BLDPRESS_HISTORY";
                    ConnectInfo.BpRecord bpRecord = (ConnectInfo.BpRecord) saveObj1;
                    dPara += (bpRecord.mMsrTime + ",");
                    dPara += (bpRecord.mHPress + ",");
                    dPara += (bpRecord.mLPress);
                    break;
                case "SAVEEXT_PEDO_DAY":
                    dType = "PEDO_DAY";
                    ConnectInfo.PedoDay pedoDay = (ConnectInfo.PedoDay) saveObj1;
                    dPara += (pedoDay.mDate + ",");
                    dPara += (pedoDay.mStep);
                    break;
                case "SAVEEXT_PEDO_TIME_HISTORY":
                    dType = "PEDO_TIME_HISTORY";
                    ConnectInfo.PedoTime pedoTime = (ConnectInfo.PedoTime) saveObj1;
                    dPara += (pedoTime.mDateTime + ",");
                    dPara += (pedoTime.mStep);
                    break;
                case "SAVEEXT_SLEEP_DAY":
                    dType = "SLEEP_DAY";
                    ConnectInfo.SleepDay sleepDay = (ConnectInfo.SleepDay) saveObj1;
                    dPara += (sleepDay.mDate + ",");
                    dPara += (sleepDay.mAllTimLen);
                    break;
                case "SAVEEXT_SLEEP_TIME_HISTORY":
                    dType = "SLEEP_TIME_HISTORY";
                    ConnectInfo.SleepTime sleepTime = (ConnectInfo.SleepTime) saveObj1;
                    dPara += (sleepTime.mStartTime + ",");
                    dPara += (sleepTime.mSlpLevel);
                    break;
                default:
                    break;
            }
            // DoData runs before ProgressData, and both receive the same type and values.
            if (!dType.equals("")) {
                dataListener.DoData(mode, dType, dPara);
                dataListener.ProgressData(mode, amount, count, dType, dPara);
            }
        }
    }
}
