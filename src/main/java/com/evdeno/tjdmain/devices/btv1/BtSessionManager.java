/*
 * Drives a command-and-reply exchange with a Bluetooth device from static state, one step per call
 * to tick(). Each Session holds a plan of packets; runStep sends them one at a time through
 * sendCommand, then sendAndWait, then sendCommandsNow or sendCommandsAndWait, which arm the reply
 * timer kept in txCtrl. Replies come back through handleReply and handleRaw, which clear that
 * timer, mark the link as up, and (for raw lines) push the session to its next packet at once.
 * Every send fails with -3 until setConnCallback supplies a connected callback. Sessions read
 * initMode when registerSessions builds them, so setInitMode must come first.
 */
package com.evdeno.tjdmain.devices.btv1;

import com.evdeno.comm.utils.ValueRecorder;
import com.evdeno.comm.utils.Logger;
import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.devices.UiListenerRegistry;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol.CommandHandler;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol.CommandSpec;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol.DataListener;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol.Packet;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol.PacketBuffer;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol.ProgressListener;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.icentre.StatusNotifier;

import java.util.HashMap;

/**
 * 蓝牙会话管理器
 */
public class BtSessionManager {
    private static final String TAG = BtSessionManager.class.getSimpleName();

    // ---- Transport & Link State ----
    public static int transport = 1;
    public static int linkMode = 1;
    /**
     * 1 selects the bracelet dialect: startSession picks the "_Brlt" sessions, sendCommand
     * translates keys, and the sync counters in Btv1Protocol take part in reply timeouts.
     */
    public static int brltEnabled = 0;
    public static String sysTag = "";
    /**
     * Counts relink attempts made by checkLink; it climbs to 6 and then every fifth link-down call
     * reports failure.
     */
    public static int linkFailCount = 0;
    public static int linkUp = 0;  // 0=disconnected, 1=connected
    /**
     * Set to 3 by any incoming line; 128 makes the next checkLink ask for a remote reset and move
     * it to 129, so the reset is asked for once.
     */
    public static int linkState = 0;
    /**
     * Counts checkLink calls made while the link is down; it wraps to 0 on the fifth, which is
     * when a relink or failure is decided.
     */
    public static int heartbeatMiss = 0;
    /**
     * startSession and the automatic time-data polling in tick run only while this is 1.
     */
    public static int enabled = 1;

    /** State: 0=idle, 1=waiting for a reply, 2=session running */
    public static int state = 0;
    /**
     * tick turns 1 into 2 and starts session 2, so a request stored here is served once, on the
     * next tick.
     */
    public static int pendingStep = 0;
    /**
     * The session that tick and dispatchStep drive while state is 2; it stays set after the
     * session ends.
     */
    public static Session current;
    /**
     * Read only by the session constructors, so changing it affects plans only after
     * registerSessions runs again.
     */
    public static int initMode = 0;

    /** Transmit control */
    public static CommandSpec txCtrl = new CommandSpec();
    /** Receive control */
    public static CommandSpec rxCtrl = new CommandSpec();

    /** Session registry */
    private static HashMap<String, Session> sessions = new HashMap<>();

    /**
     * High-water mark of connCallback.readByteCount(). Every reply zeroes it, so the next positive
     * count is seen as new traffic.
     */
    public static int lastByteCount = 0;
    /**
     * Keeps checkAckState from reporting the "first start seen" result (2) more than once per
     * sync.
     */
    private static int ackPhase = 0;

    // ---- External callbacks ----
    public static ProgressListener listener = null;
    /**
     * Source of the byte count, the connection flag and reset permission. While it is null,
     * isReady is false and every send returns -3.
     */
    private static BtLinkCallback connCallback = null;

    // ---- Inner Classes ----

    public interface BtLinkCallback {
        /**
         * Running byte total; countNewBytes treats any rise over lastByteCount as activity.
         */
        int readByteCount();
        /**
         * A true result lets handleReset send the device reset command (non-bracelet mode only).
         */
        boolean requestReset(String reason);
        /**
         * Gate for every send: false makes sendAndWait, sendCommandsNow and sendCommandsAndWait
         * return -3.
         */
        boolean isConnected();
    }

    /**
     * Counters for the periodic data polling that tick runs while idle and linked.
     */
    public static class AutoTick {
        /**
         * Counts idle ticks; any reply zeroes it. Above 60 in non-bracelet mode, today's data is
         * requested.
         */
        public static int idleTicks = 0;
        /**
         * Above 600 the pedometer history is requested, and above 660 the sleep history is
         * requested and the cycle restarts. A reply containing "X0,GET,2" also restarts it.
         */
        public static int timeTicks = 0;
        /**
         * Makes the pedometer request fire once per cycle. Example: it fires on tick 601, ticks
         * 602 to 660 do nothing, and tick 661 sends the sleep request and clears all three
         * counters.
         */
        public static int timeoutSent = 0;
    }

    // ---- Setup ----

    /**
     * Refresh link configuration
     */
    public static void setMode(int brlt, String tag) {
        // Takes effect for the next startSession and sendCommand; a session already running keeps
        // its plan.
        brltEnabled = brlt;
        sysTag = tag;
    }

    public static void setTransport(int mode) {
        // 0 routes packets to StatusNotifier.send and 1 to BTManager.writeStrings. Any other value
        // sends nothing, yet the send methods still return 0.
        transport = mode;
    }

    private static int pollNewBytes() {
        // Through countNewBytes this also zeroes txCtrl.count when bytes arrived.
        return countNewBytes();
    }

    /**
     * Check the protocol's sync counters.
     * @return 0=nothing new, 1=syncEnd advanced, 2=first start seen, 255=syncStart is one ahead of syncEnd
     */
    public static int checkAckState() {
        // The branches are tested in order. Example: syncEnd 3 with syncFlag 2 gives 1 and sets
        // the flag to 3. syncStart 5 with syncEnd 4 and flag 4 gives 255. syncStart 1 with syncEnd
        // 0 gives 2 once, then 0. Branches 1 and 255 also zero txCtrl.count, which restarts the
        // reply timeout.
        if (Btv1Protocol.syncEnd > Btv1Protocol.syncFlag) {
            Btv1Protocol.syncFlag = Btv1Protocol.syncEnd;
            ackPhase = 0;
            txCtrl.count = 0;
            return 1;
        } else if (Btv1Protocol.syncStart > 0 && Btv1Protocol.syncStart == Btv1Protocol.syncEnd + 1) {
            Btv1Protocol.syncFlag = Btv1Protocol.syncEnd;
            ackPhase = 0;
            txCtrl.count = 0;
            return 255;
        } else if (Btv1Protocol.syncStart > 0 && Btv1Protocol.syncEnd == 0) {
            if (ackPhase == 0) {
                ackPhase = 1;
                return 2;
            }
            return 0;
        }
        return 0;
    }

    private static void resetAckState() {
        // Clears all three sync counters and the phase flag so the next sync is judged from
        // scratch; it runs after a reply timeout in bracelet mode.
        Btv1Protocol.syncStart = 0;
        Btv1Protocol.syncEnd = 0;
        Btv1Protocol.syncFlag = 0;
        ackPhase = 0;
    }

    public static void resetLastBytes() {
        lastByteCount = 0;
    }

    // ---- Session Setup ----

    public static void setInitMode(int mode) {
        initMode = mode;
    }

    public static void registerSessions() {
        // Each call builds fresh instances from the current initMode and replaces the old ones.
        // "2" and "2_Brlt" match the keys startSession composes; the "Brlt_toGet" names match
        // those used by sendCommand.
        sessions.put("2", new SessionTwo());
        sessions.put("2_Brlt", new SessionTwoBrlt());
        sessions.put("Brlt_toGet1", new BrltGetOne());
        sessions.put("Brlt_toGet2", new BrltGetTwo());
        sessions.put("Brlt_toGet3", new BrltGetThree());
    }

    public static Session getSession(String name) {
        // Returns null for an unregistered name. startSession and startSessionByName call
        // plan.reset() on the result, so callers must use registered names.
        return sessions.get(name);
    }

    // ---- Session Classes ----

    public static abstract class Session {
        /**
         * The packet list plus the seqStart cursor, which runStep advances.
         */
        public PacketBuffer plan;
        /**
         * 0 sends the plan through runStep; 1 routes ticks to handle instead. The constructors
         * shown set it to 0.
         */
        public int status = 0;

        /**
         * Called in place of runStep while status is 1; every subclass here leaves it empty.
         */
        public abstract void handle(int seq, String reply);

        /**
         * Run a step in the session's packet sequence.
         */
        private void runStep(int flag, String token) {
            // Sends only while a session is running (state 2) and the link is up, shown by linkUp
            // 1 or linkState 3. The flag and token arguments are not used.
            if (state != 2 || (linkUp != 1 && linkState != 3)) {
                return;
            }
            // replyPending 0 means no reply is outstanding, 1 means a reply timer is armed by
            // sendAndWait or sendCommandsAndWait.
            if (txCtrl.replyPending == 0) {
                // No pending command, send next item
                txCtrl.count = 0;
                if (plan.seqStart < plan.items.size()) {
                    Packet pkt = plan.items.get(plan.seqStart);
                    if (listener != null) {
                        listener.Pro(Btv1Protocol.sysSession, plan.seqStart, "do_index");
                    }
                    // seqStart is advanced before sending. If the send fails, for example because
                    // sendAndWait returns -3 when the transport is not connected, that item is
                    // skipped, not retried.
                    plan.seqStart++;
                    sendCommand(1, pkt.text, pkt.payload, pkt.timeoutMs);
                    // Example: with 8 items, after the third is sent seqStart is 3 and the pages
                    // get 37 (37.5, truncated).
                    int pct = (int) (100.0 * plan.seqStart / plan.items.size());
                    UiListenerRegistry.sendToPage("Ui_PageData_Main", 200, String.valueOf(pct));
                    UiListenerRegistry.sendToPage("Ui_PageData_Health", 200, String.valueOf(pct));
                } else {
                    // The plan is used up. Setting state 0 returns tick to idle polling, and the
                    // pages are sent 100.
                    plan.seqEnd = 255;
                    state = 0;
                    if (listener != null) {
                        listener.Pro(Btv1Protocol.sysSession, 255, "End");
                    }
                    UiListenerRegistry.sendToPage("Ui_PageData_Main", 200, "100");
                    UiListenerRegistry.sendToPage("Ui_PageData_Health", 200, "100");
                }
            } else {
                // Pending command: check for timeout
                if (pollNewBytes() > 0) {
                    txCtrl.count = 0;
                }
                // Sync progress in bracelet mode counts as activity in the same way as new bytes.
                if (brltEnabled == 1 && checkAckState() > 0) {
                    txCtrl.count = 0;
                }
                // count goes up once per tick. The timeout compares it with timeoutMs / 1000, so
                // it assumes about one tick per second. For example, 3000 ms times out on the 4th
                // tick with no bytes. Integer division also means a timeout under 1000 ms fires on
                // the first tick, whether or not bytes came in.
                txCtrl.count++;
                if (txCtrl.count > txCtrl.timeoutMs / 1000) {
                    if (brltEnabled == 1) {
                        resetAckState();
                    }
                    txCtrl.count = 0;
                    // With no reply pending, the next tick sends the next item, so the timed-out
                    // item is not resent.
                    txCtrl.replyPending = 0;
                    if (txCtrl.handler != null) {
                        // The handler is told -1 with the command that timed out, and the pages
                        // get -100.
                        txCtrl.handler.onReceive(-1, txCtrl.command, "TimerOut");
                        UiListenerRegistry.sendToPage("Ui_PageData_Main", 200, "-100");
                        UiListenerRegistry.sendToPage("Ui_PageData_Health", 200, "-100");
                    }
                    if (listener != null) {
                        listener.Pro(Btv1Protocol.sysSession, plan.seqStart, "TimerOut");
                    }
                    resetLastBytes();
                }
            }
        }
    }

    public static void dispatchStep(int flag, String token) {
        // Does the same as the session branch of tick; handleRaw calls it so the next packet goes
        // out without waiting for a tick.
        if (state != 2 || current == null) {
            return;
        }
        if (current.status == 0) {
            current.runStep(0, null);
        } else if (current.status == 1) {
            current.handle(0, null);
        }
    }

    /** Session 2 - sync sequence */
    public static class SessionTwo extends Session {
        /**
         * Only initMode 0 fills the plan. Any other value, including -1, leaves it empty, so the
         * first step ends the session at once.
         */
        SessionTwo() {
            plan = new PacketBuffer();
            if (initMode != -1) {
                if (initMode == 0) {
                    // startSession uses this session only when brltEnabled is 0, so sendCommand
                    // passes these keys through without translation.
                    plan.items.add(new Packet(Btv1Protocol.linkCommand, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.personalSyncCommand, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.setDateTimeCommand, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.setLanguageCommand, 1, 0, ""));
                    plan.items.add(new Packet(Btv1Protocol.getDeviceInfoCommand, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.getTodayCommand, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.getPedoHistoryCommand, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.getSleepHistoryCommand, 1, 3000, ""));
                }
            }
            status = 0;
        }

        /**
         * status is never set to 1 here, so this is not called.
         */
        @Override
        public void handle(int flag, String token) {
            // Session2 doesn't have separate handle logic beyond runStep
        }
    }

    /** Session 2_Brlt - Bracelet sync sequence */
    public static class SessionTwoBrlt extends Session {
        SessionTwoBrlt() {
            plan = new PacketBuffer();
            // initMode -2 gets a short three-item plan. -1 and 0 get the full bracelet sequence,
            // and 0 also adds the "00" time pages and the "01" and "02" history pages. Any other
            // value leaves the plan empty, and the session ends on its first step.
            if (initMode != -2) {
                if (initMode == -1) {
                    plan.items.add(new Packet(Btv1Protocol.dateTimeSetKey, 1, 3000, ""));
                    // A non-empty payload such as this one, or the "00" pages, is sent as given.
                    // Only an empty payload is filled from lastRef in sendCommand.
                    plan.items.add(new Packet(Btv1Protocol.userParaSetKey, 1, 3000, "SetDefaultData"));
                    plan.items.add(new Packet(Btv1Protocol.synOkKey, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, "00"));
                    plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "00"));
                } else if (initMode == 0) {
                    plan.items.add(new Packet(Btv1Protocol.dateTimeSetKey, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.userParaSetKey, 1, 3000, "SetDefaultData"));
                    plan.items.add(new Packet(Btv1Protocol.synOkKey, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
                    plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, "00"));
                    plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "00"));
                    plan.items.add(new Packet(Btv1Protocol.pedoTimeKey, 1, 3000, "00"));
                    plan.items.add(new Packet(Btv1Protocol.sleepTimeKey, 1, 3000, "00"));
                    plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, "01"));
                    plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "01"));
                    plan.items.add(new Packet(Btv1Protocol.pedoTimeKey, 1, 3000, "01"));
                    plan.items.add(new Packet(Btv1Protocol.sleepTimeKey, 1, 3000, "01"));
                    plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, "02"));
                    plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "02"));
                    plan.items.add(new Packet(Btv1Protocol.pedoTimeKey, 1, 3000, "02"));
                    plan.items.add(new Packet(Btv1Protocol.sleepTimeKey, 1, 3000, "02"));
                }
            } else {
                plan.items.add(new Packet(Btv1Protocol.dateTimeSetKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
            }
            status = 0;
        }

        @Override
        public void handle(int flag, String token) {
            // bracelet protocol - no separate handle
        }
    }

    /** Bracelet request set 1 (Brlt_toGet1) */
    public static class BrltGetOne extends Session {
        /**
         * Started by sendCommand when getTodayCommand is sent in bracelet mode. Its empty payloads
         * become lastRef, or the byte-0 hex string when lastRef is empty. Any initMode other than
         * -1, 0 or -2 leaves the plan empty.
         */
        BrltGetOne() {
            plan = new PacketBuffer();
            if (initMode == -1) {
                plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.bpHistoryKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, ""));
            } else if (initMode == 0 || initMode == -2) {
                plan.items.add(new Packet(Btv1Protocol.heartHistoryKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.bpHistoryKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.pedoTimeKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.sleepTimeKey, 1, 3000, ""));
            }
            status = 0;
        }

        @Override
        public void handle(int flag, String token) {
        }
    }

    /** Bracelet request set 2 (Brlt_toGet2) */
    public static class BrltGetTwo extends Session {
        /**
         * Started by sendCommand for getPedoHistoryCommand in bracelet mode. Example: tick sends
         * that command with "00", lastRef becomes "00", and the pedoDayKey item here goes out with
         * "00".
         */
        BrltGetTwo() {
            plan = new PacketBuffer();
            if (initMode == -1) {
                plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, ""));
            } else if (initMode == 0 || initMode == -2) {
                plan.items.add(new Packet(Btv1Protocol.pedoDayKey, 1, 3000, ""));
                plan.items.add(new Packet(Btv1Protocol.pedoTimeKey, 1, 3000, ""));
            }
            status = 0;
        }

        @Override
        public void handle(int flag, String token) {
        }
    }

    /** Bracelet request set 3 (Brlt_toGet3) */
    public static class BrltGetThree extends Session {
        /**
         * Started by sendCommand for getSleepHistoryCommand in bracelet mode; page "01" is asked
         * for before page "00".
         */
        BrltGetThree() {
            plan = new PacketBuffer();
            if (initMode == -1) {
                plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "01"));
                plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "00"));
            } else if (initMode == 0 || initMode == -2) {
                plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "01"));
                plan.items.add(new Packet(Btv1Protocol.sleepTimeKey, 1, 3000, "01"));
                plan.items.add(new Packet(Btv1Protocol.sleepDayKey, 1, 3000, "00"));
                plan.items.add(new Packet(Btv1Protocol.sleepTimeKey, 1, 3000, "00"));
            }
            status = 0;
        }

        @Override
        public void handle(int flag, String token) {
        }
    }

    // ---- Session Lifecycle ----

    public static void setState(int newState) {
        // A bare assignment. Setting 0 during a session stops tick from stepping it while current
        // stays set; checkLink and tick do this just before their own sends.
        state = newState;
    }

    /**
     * id becomes the state, and among the numeric keys only "2" (and "2_Brlt") is registered, so
     * in practice id is 2 and tick then steps the session.
     */
    public static void startSession(int id) {
        if (enabled == 1) {
            state = id;
            if (brltEnabled == 0) {
                current = getSession(id + "");
                current.plan.reset();
            } else {
                current = getSession(id + "_Brlt");
                current.plan.reset();
            }
            // The pages get 1 as the starting progress.
            if (id == 2) {
                UiListenerRegistry.sendToPage("Ui_PageData_Main", 200, "1");
                UiListenerRegistry.sendToPage("Ui_PageData_Health", 200, "1");
            }
        } else {
            // When disabled, state and current are left as they were.
            Logger.log(TAG, "====Stop  in Post_SysnTW");
        }
    }

    public static void startSessionByName(String name) {
        state = 2;
        // There is no enabled check, and any running session is replaced. A bracelet request from
        // sendCommand therefore abandons the plan that was in progress.
        current = getSession(name);
        current.plan.reset();
        if (state == 2) {
            UiListenerRegistry.sendToPage("Ui_PageData_Main", 200, "1");
            UiListenerRegistry.sendToPage("Ui_PageData_Health", 200, "1");
        }
    }

    public static boolean isLinked() {
        // checkLink returns 1, 0 or -1, so this is true only when the link is up and no remote
        // reset is pending. It carries checkLink's side effects, including counting and relink
        // sends.
        int status = checkLink();
        if (status == 0 || status == -1) {
            return false;
        }
        return true;
    }

    /**
     * Check link state.
     * @return >0 linked, 0 in progress, -1 failed
     */
    public static int checkLink() {
        // Asks the remote device to reset; moving to 129 keeps the next call from asking again.
        // This call returns 0.
        if (linkState == 128) {
            linkState = 129;
            linkUp = 0;
            handleReset("Reset RemoteDev");
            heartbeatMiss = 0;
        } else if (linkUp != 0) {
            heartbeatMiss = 0;
            return 1;
        } else {
            // When the link is down, a relink is attempted every 5th call. Up to 5 "X1,LINK" sends
            // are made, linkFailCount steps from 5 to 6 without sending, and from then on every
            // 5th call returns -1, failed; the calls in between return 0.
            heartbeatMiss++;
            if (heartbeatMiss >= 5) {
                heartbeatMiss = 0;
                if (linkUp == 0) {
                    if (linkFailCount == 5) {
                        linkFailCount++;
                    } else if (linkFailCount < 5) {
                        linkFailCount++;
                        setState(0);
                        // Priority 1 skips the linkUp check that would otherwise refuse to send
                        // while the link is down, and timeout 0 arms no reply timer.
                        sendCommand(1, "X1,LINK", "", 0);
                    } else if (linkFailCount == 6) {
                        return -1;
                    }
                }
                // Logged only on each fifth call; the -1 return skips it.
                Logger.log(TAG, "Bt_Link_Cnt=" + linkFailCount);
            }
        }
        return 0;
    }

    // ---- Timer Tick ----

    public static void tick() {
        // pendingStep is set to 1 outside this class; it is turned into 2 at once so session 2
        // starts only once.
        if (pendingStep == 1) {
            pendingStep = 2;
            startSession(2);
        }

        // Idle: do the periodic polling and watch for a timeout of a single command sent outside a
        // session.
        if (state == 0) {
            // Auto time data sync
            if (enabled == 1 && (linkState == 3 || linkUp == 1)) {
                AutoTick.idleTicks++;
                AutoTick.timeTicks++;
                Logger.log(TAG, "AutoSYS_TimeData_Tick=" + AutoTick.timeTicks);

                if (AutoTick.timeTicks > 600 && AutoTick.timeoutSent == 0) {
                    AutoTick.idleTicks = 0;
                    AutoTick.timeoutSent = 1;
                    setState(0);
                    if (initMode != -2) {
                        // Timeout -1 uses the spec's default timeout. In bracelet mode,
                        // sendCommand instead starts the Brlt_toGet2 session, which moves state to
                        // 2.
                        sendCommand(1, Btv1Protocol.getPedoHistoryCommand, "00", -1);
                    }
                } else if (AutoTick.timeTicks > 660) {
                    AutoTick.idleTicks = 0;
                    AutoTick.timeTicks = 0;
                    AutoTick.timeoutSent = 0;
                    if (initMode != -2) {
                        // In bracelet mode this starts the Brlt_toGet3 session.
                        sendCommand(1, Btv1Protocol.getSleepHistoryCommand, "00", -1);
                    }
                }

                // Non-bracelet mode only. Today's data is requested after 61 ticks with no reply,
                // because a reply zeroes idleTicks.
                if (brltEnabled == 0 && AutoTick.idleTicks > 60) {
                    AutoTick.idleTicks = 0;
                    setState(0);
                    sendCommand(1, Btv1Protocol.getTodayCommand, "", -1);
                }
            }

            // Check for pending transmit timeout
            if (txCtrl.replyPending == 1) {
                if (pollNewBytes() > 0) {
                    txCtrl.count = 0;
                }
                if (brltEnabled == 1 && checkAckState() > 0) {
                    txCtrl.count = 0;
                }
                txCtrl.count++;
                if (txCtrl.count > txCtrl.timeoutMs / 1000) {
                    if (brltEnabled == 1) {
                        resetAckState();
                    }
                    txCtrl.count = 0;
                    txCtrl.replyPending = 0;
                    if (txCtrl.handler != null) {
                        txCtrl.handler.onReceive(-1, null, "TimerOut");
                    }
                    if (listener != null) {
                        listener.Pro(Btv1Protocol.sysCommand, -1, "TimerOut");
                    }
                    resetLastBytes();
                }
            }
        } else if (state == 1) {
            // State 1 waits for one reply; handleReply and handleRaw move it back to 0, and this
            // times it out otherwise.
            if (txCtrl.replyPending == 1) {
                if (pollNewBytes() > 0) {
                    txCtrl.count = 0;
                }
                if (brltEnabled == 1 && checkAckState() > 0) {
                    txCtrl.count = 0;
                }
                txCtrl.count++;
                if (txCtrl.count > txCtrl.timeoutMs / 1000) {
                    if (brltEnabled == 1) {
                        resetAckState();
                    }
                    txCtrl.count = 0;
                    txCtrl.replyPending = 0;
                    if (txCtrl.handler != null) {
                        txCtrl.handler.onReceive(-1, null, "TimerOut");
                    }
                    if (listener != null) {
                        listener.Pro(Btv1Protocol.sysCommand, -1, "TimerOut");
                    }
                    resetLastBytes();
                }
            }
        } else {
            // Session in progress
            if (current != null) {
                // Session running: step the plan, or hand over to handle when status is 1.
                if (current.status == 0) {
                    current.runStep(0, null);
                } else if (current.status == 1) {
                    current.handle(0, null);
                }
            }
        }
    }

    // ---- Command Dispatch ----

    static String lastRef = "";

    /**
     * Send a command, translating it to the bracelet commands when brltEnabled is set.
     */
    public static int sendCommand(int priority, String rawCmd, String payload, int timeout) {
        // The three bracelet branches that start a named session leave command empty; sendAndWait
        // is still called with that empty key.
        String command = "";
        if (brltEnabled == 0) {
            // No translation
            command = rawCmd;
        } else if (rawCmd.equals(Btv1Protocol.linkCommand)) {
            command = Btv1Protocol.dateTimeSetKey;
        } else if (rawCmd.equals(Btv1Protocol.personalSyncCommand)) {
            command = Btv1Protocol.dateTimeSetKey;
        } else if (rawCmd.equals(Btv1Protocol.getTodayCommand)) {
            // The payload is kept as the page that later empty-payload bracelet requests reuse.
            if (!lastRef.equals(payload)) {
                lastRef = payload;
            }
            startSessionByName("Brlt_toGet1");
        } else if (rawCmd.equals(Btv1Protocol.getPedoHistoryCommand)) {
            if (!lastRef.equals(payload)) {
                lastRef = payload;
            }
            startSessionByName("Brlt_toGet2");
        } else if (rawCmd.equals(Btv1Protocol.getSleepHistoryCommand)) {
            if (!lastRef.equals(payload)) {
                lastRef = payload;
            }
            startSessionByName("Brlt_toGet3");
        } else if (rawCmd.equals(Btv1Protocol.getHeartRateCommand)) {
            // Heart-rate requests map to the bracelet heart history key.
            command = Btv1Protocol.heartHistoryKey;
        } else if (state != 2) {
            // No active session
            command = rawCmd;
        } else {
            command = rawCmd;
            // Only an empty payload is replaced, and only while a session runs; otherwise the
            // caller's payload is passed on.
            if (payload == "") {
                if (rawCmd.equals(Btv1Protocol.pedoDayKey)) {
                    if (lastRef.isEmpty() || lastRef.equals("")) {
                        // With no stored reference, the payload defaults to
                        // PhoneNumberFormatter.byteToHex of byte 0.
                        payload = PhoneNumberFormatter.byteToHex((byte) 0);
                    } else {
                        payload = lastRef;
                    }
                } else if (rawCmd.equals(Btv1Protocol.pedoTimeKey)) {
                    if (lastRef.isEmpty() || lastRef.equals("")) {
                        payload = PhoneNumberFormatter.byteToHex((byte) 0);
                    } else {
                        payload = lastRef;
                    }
                } else if (rawCmd.equals(Btv1Protocol.sleepDayKey)) {
                    if (lastRef.isEmpty() || lastRef.equals("")) {
                        payload = PhoneNumberFormatter.byteToHex((byte) 0);
                    } else {
                        payload = lastRef;
                    }
                } else if (rawCmd.equals(Btv1Protocol.sleepTimeKey)) {
                    if (lastRef.isEmpty() || lastRef.equals("")) {
                        payload = PhoneNumberFormatter.byteToHex((byte) 0);
                    } else {
                        payload = lastRef;
                    }
                }
            }
        }
        return sendAndWait(priority, command, payload, timeout);
    }

    /**
     * In bracelet mode the command stays empty; it is used only as the filler passed to
     * StatusNotifier when transport is 0.
     */
    public static int sendCommands(int priority, String rawCmd, String[] payloads, int timeout) {
        String command = "";
        if (brltEnabled == 0) {
            command = rawCmd;
        }
        return sendCommandsAndWait(priority, command, payloads, timeout);
    }

    /**
     * Send a command via transport and arm the reply timer.
     * @param priority 0=normal, 1=skip link check
     * @param rawCmd underlying command key
     * @param arg argument string
     * @param timeout 0=fire-and-forget, <0=default timeout, >0=explicit timeout(ms)
     */
    public static int sendAndWait(int priority, String rawCmd, String arg, int timeout) {
        // Returns -3 when not connected, -2 when priority is 0 and the link is down, -1 while a
        // reply is pending, and 0 otherwise. 0 is also returned when no spec or packets were found
        // and nothing was sent.
        if (!isReady()) {
            return -3;
        }
        if (priority == 0 && linkUp == 0) {
            return -2;
        }
        if (txCtrl.replyPending == 1) {
            return -1;
        }

        CommandSpec spec = Btv1Protocol.findSpec(rawCmd);
        if (spec != null && spec.handler != null) {
            // Copying the spec into txCtrl lets a later timeout report to this command's handler.
            txCtrl.copyFrom(spec);
            CommandHandler handler = spec.handler;
            String[] packets = handler.buildRequests(0, spec.command, arg);
            if (packets != null) {
                if (timeout < 0) {
                    // A negative timeout takes the spec's own timeoutMs; if that is 0, no timer is
                    // armed.
                    sendCommandsAndWait(priority, "", packets, spec.timeoutMs);
                } else if (timeout == 0) {
                    // Timeout 0 sends without waiting, so the next tick in a session sends the
                    // next item at once.
                    sendCommandsNow(priority, "", packets);
                    txCtrl.replyPending = 0;
                    txCtrl.timeoutMs = 0;
                } else if (timeout > 0) {
                    // The value is in milliseconds, but tick checks it in whole seconds: 1500 ms
                    // times out on the second tick without activity.
                    sendCommandsNow(priority, "", packets);
                    txCtrl.replyPending = 1;
                    txCtrl.timeoutMs = timeout;
                }
            }
        }
        return 0;
    }

    // ---- Raw Send (no reply timer) ----

    public static int sendCommandsNow(int priority, String filler, String[] packets) {
        // Same gates as sendAndWait but leaves the reply timer untouched.
        if (!isReady()) {
            return -3;
        }
        if (priority == 0 && linkUp == 0) {
            return -2;
        }
        if (txCtrl.replyPending == 1) {
            return -1;
        }
        if (transport == 0) {
            StatusNotifier.send(filler, packets);
        } else if (transport == 1) {
            BTManager.getInstance().writeStrings(packets);
        }
        return 0;
    }

    // ---- Send + arm reply timer ----

    public static int sendCommandsAndWait(int priority, String filler, String[] packets, int timeout) {
        if (!isReady()) {
            return -3;
        }
        if (priority == 0 && linkUp == 0) {
            return -2;
        }
        if (txCtrl.replyPending == 1) {
            return -1;
        }

        if (transport == 0) {
            StatusNotifier.send(filler, packets);
        } else if (transport == 1) {
            BTManager.getInstance().writeStrings(packets);
        }

        // A negative timeout leaves replyPending and timeoutMs as they were.
        if (timeout >= 0) {
            if (timeout == 0) {
                txCtrl.replyPending = 0;
                txCtrl.timeoutMs = 0;
            } else if (timeout > 0) {
                txCtrl.replyPending = 1;
                txCtrl.timeoutMs = timeout;
            }
        }
        return 0;
    }

    // ---- Response Handling ----

    /**
     * Handle a reply line (looked up in Btv1Protocol).
     */
    public static String handleReply(String rawLine) {
        // Any reply counts as activity: the timer is cleared, idle polling restarts, a
        // single-command wait (state 1) ends, and the link is marked up.
        resetLastBytes();
        txCtrl.replyPending = 0;
        AutoTick.idleTicks = 0;
        if (state == 1) {
            state = 0;
        }
        linkUp = 1;
        linkState = 3;

        // rxCtrl keeps the spec that matched last; its handler gets status 0 with the full line.
        CommandSpec result = Btv1Protocol.findSpec(rawLine);
        if (result != null && result.handler != null) {
            rxCtrl.copyFrom(result);
            result.handler.onReceive(0, result.command, rawLine);
        }

        if (rawLine.contains("X0,GET,2")) {
            AutoTick.timeTicks = 0;
        }

        String normalized;
        if (rawLine.contains("X1,GET,HrvDat")) {
            // Example: "X1,GET,HrvDat,72#" yields "72", which is saved. A value of "0" is not
            // saved.
            normalized = rawLine.split("X1,GET,HrvDat,")[1].replace("#", "");
            if (normalized != null && !normalized.equals("0")) {
                ValueRecorder.saveHeartRate(normalized);
                // The rewritten line is what the listener sees when no spec matched.
                rawLine = "X1,GET,HrvDat,SaveOk#";
                UiListenerRegistry.sendToPage("Ui_PageData_Heartrate", 1, "");
                UiListenerRegistry.sendToPage("Ui_PageData_Today", 1, "");
                UiListenerRegistry.sendEvent(3, "");
            }
        } else if (rawLine.contains("X1,GET,BldPrDat")) {
            // Example: "X1,GET,BldPrDat,120,80#" yields parts "120" and "80". A first value of "0"
            // is not saved.
            normalized = rawLine.split("X1,GET,BldPrDat,")[1].replace("#", "");
            String[] parts = normalized.split(",");
            if (parts != null && !parts[0].equals("0")) {
                ValueRecorder.saveBloodPressure(parts[0], parts[1]);
                rawLine = "X1,GET,BldPrDat,SaveOk,0#";
                UiListenerRegistry.sendToPage("Ui_PageData_Bloodpress", 1, "");
                UiListenerRegistry.sendToPage("Ui_PageData_Today", 1, "");
                UiListenerRegistry.sendEvent(4, "");
            }
        }

        if (listener != null) {
            if (result != null) {
                // Gets the matched command name with 0, or the line itself with 1 when no spec
                // matched. The method always returns null.
                listener.Pro(Btv1Protocol.sysReply, 0, result.command);
            } else {
                listener.Pro(Btv1Protocol.sysReply, 1, rawLine);
            }
        }
        return null;
    }

    /**
     * Handle a raw data line (passed to Btv1Protocol).
     */
    public static String handleRaw(String rawLine) {
        // Unlike handleReply, this does not clear the reply timer up front; the sync check below
        // decides.
        resetLastBytes();
        AutoTick.idleTicks = 0;
        if (state == 1) {
            state = 0;
        }
        linkUp = 1;
        linkState = 3;

        Btv1Protocol.handleResponse("", rawLine);
        // checkAckState changes state (syncFlag, ackPhase), so it is asked once. While records of
        // a sync still come (1, 2) the reply stays pending; 255 or the end of the sync (0) moves on.
        int ack = checkAckState();
        if (ack > 0) {
            if (ack == 255) {
                txCtrl.replyPending = 0;
                // Outside a running session dispatchStep does nothing, so only the pending flag
                // changes.
                dispatchStep(0, null);
            }
        } else {
            txCtrl.replyPending = 0;
            dispatchStep(0, null);
        }

        if (listener != null) {
            listener.Pro(Btv1Protocol.sysReply, 1, rawLine);
        }
        return null;
    }

    // ---- Listener & Callback Setup ----

    public static void setListener(ProgressListener newListener) {
        listener = newListener;
    }

    public static void setFrameHandler(DataListener listener) {
        // Frames go straight to Btv1Protocol's listener; this class keeps no copy.
        Btv1Protocol.setDataListener(listener);
    }

    public static void setConnCallback(BtLinkCallback callback) {
        connCallback = callback;
    }

    public static void notifyUiReset() {
        UiListenerRegistry.sendEvent(0, "");
    }

    // ---- Internal Helpers ----

    protected static void handleReset(String reason) {
        // Any other reason does nothing. In bracelet mode the reset is only asked of the callback.
        // The send is fire-and-forget and still fails while a reply is pending or the callback
        // reports no connection.
        if (reason.equals("Reset RemoteDev")) {
            if (connCallback == null) {
                return;
            }
            if (connCallback.requestReset("Reset RemoteDev") && brltEnabled == 0) {
                String[] resetCmd = {"$LHBT TJD_APP TJD_Dev 0 8 X1,RESET#"};
                sendCommandsAndWait(1, "", resetCmd, 0);
            }
        }
    }

    protected static int countNewBytes() {
        if (connCallback == null) {
            return 0;
        }
        int byteCount = connCallback.readByteCount();
        // Example: lastByteCount 100 and a count of 140 return 1 and store 140; another 140
        // returns 0. A count that falls reads as no new data until it passes the stored mark.
        if (byteCount > lastByteCount) {
            lastByteCount = byteCount;
            txCtrl.count = 0;
            return 1;
        }
        return 0;
    }

    /**
     * A missing callback counts as not connected, so every send is refused with -3.
     */
    protected static boolean isReady() {
        if (connCallback == null) {
            return false;
        }
        return connCallback.isConnected();
    }
}
