package com.evdeno.tjdmain.devices.btv2;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Sends queued commands through a sink one at a time, timed on the main looper: the next goes
 * delayMs after the last write completed, or timeoutMs after the last send when no completion came.
 */
public class CommandQueue {

    public interface CommandSink {
        int send(String command);
    }

    private static class Item {
        final String command;
        final int delayMs;
        final int timeoutMs;

        Item(String command, int delayMs, int timeoutMs) {
            this.command = command;
            this.delayMs = delayMs;
            this.timeoutMs = timeoutMs;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Item> items = new LinkedList<>();
    private CommandSink sink;
    /** Sent and waiting for its write to complete. */
    private Item inFlight = null;
    /** A send is scheduled or an item is in flight. */
    private boolean running = false;

    public synchronized void setSink(CommandSink sink) {
        this.sink = sink;
    }

    public synchronized void enqueue(String cmd, int delayMs, int timeoutMs) {
        items.add(new Item(cmd, delayMs, timeoutMs));
        if (!running) {
            running = true;
            // Only an enqueue while idle schedules a send. Later ones wait their turn in the list.
            handler.post(sendNext);
        }
    }

    /** Commands not yet written, the one in flight included. */
    public synchronized int pendingCount() {
        return items.size() + (inFlight != null ? 1 : 0);
    }

    public synchronized void clear() {
        handler.removeCallbacks(sendNext);
        handler.removeCallbacks(writeTimeout);
        items.clear();
        // After clear, a late onWriteComplete finds nothing in flight and does nothing.
        inFlight = null;
        running = false;
    }

    /** The last write completed: the next command goes after its delay. */
    public synchronized void onWriteComplete() {
        // A completion with nothing in flight, such as one after a timeout or clear, is ignored.
        if (inFlight == null) {
            return;
        }
        handler.removeCallbacks(writeTimeout);
        int delay = inFlight.delayMs;
        inFlight = null;
        handler.postDelayed(sendNext, delay);
    }

    private final Runnable sendNext = new Runnable() {
        @Override
        public void run() {
            Item item;
            CommandSink target;
            synchronized (CommandQueue.this) {
                item = items.poll();
                if (item == null) {
                    running = false;
                    return;
                }
                inFlight = item;
                target = sink;
                // The timeout is armed before the send, so a completion that arrives during the
                // send can still cancel it.
                handler.postDelayed(writeTimeout, item.timeoutMs);
            }
            // The send runs outside the lock, and its return value is ignored. With no sink, the
            // item still waits out its timeout.
            if (target != null) {
                target.send(item.command);
            }
        }
    };

    private final Runnable writeTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (CommandQueue.this) {
                inFlight = null;
                // A timed-out command is dropped, not retried, and the next goes at once with no
                // delay.
                handler.post(sendNext);
            }
        }
    };
}
