/*
 * Keeps page listeners in a map ordered by tag, each with a progress flag and an enabled switch.
 * sendToPage delivers to one tag, sendEvent delivers to every entry in registration order, and
 * deliver applies the filters. Registering a tag again replaces its entry and makes it enabled,
 * but keeps the tag's first position. The map is only touched under the class lock, while
 * listeners are called outside it on the caller's thread.
 */
package com.evdeno.tjdmain.devices;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The app's page listeners, one per tag. Sync progress (type 200) reaches only listeners
 * registered with needProgress 1.
 */
public class UiListenerRegistry {
    private static final int TYPE_PROGRESS = 200;

    public abstract static class UpdateUiListener {
        public abstract void UpdateUiDo(int eventType, String msg);
    }

    private static class Entry {
        UpdateUiListener listener;
        int needProgress;
        boolean enabled = true;
    }

    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();

    public static void register(String tag, UpdateUiListener l) {
        // needProgress defaults to 0, so a listener registered this way never receives type 200.
        register(tag, l, 0);
    }

    public static synchronized void register(String tag, UpdateUiListener l, int needProgress) {
        Entry entry = new Entry();
        entry.listener = l;
        entry.needProgress = needProgress;
        entries.put(tag, entry);
    }

    /**
     * Matches by listener identity across all tags, so one listener under several tags is switched
     * for all of them. Any nonzero enable value turns it on.
     */
    public static synchronized void enable(UpdateUiListener l, int enable) {
        for (Entry entry : entries.values()) {
            if (entry.listener == l) {
                entry.enabled = enable != 0;
            }
        }
    }

    public static void sendToPage(String tag, int type, String msg) {
        Entry entry;
        synchronized (UiListenerRegistry.class) {
            entry = entries.get(tag);
        }
        if (entry != null) {
            deliver(entry, type, msg);
        }
    }

    public static void notifyPage(String tag, int type, String msg) {
        sendToPage(tag, type, msg);
    }

    public static void sendEvent(int type, String msg) {
        ArrayList<Entry> all;
        synchronized (UiListenerRegistry.class) {
            // Delivery works on a snapshot copy, so a listener can register during delivery
            // without upsetting the loop. An entry added meanwhile misses this event.
            all = new ArrayList<Entry>(entries.values());
        }
        for (Entry entry : all) {
            deliver(entry, type, msg);
        }
    }

    public static void notifyPageData(int type, String msg) {
        sendEvent(type, msg);
    }

    private static void deliver(Entry entry, int type, String msg) {
        if (!entry.enabled || entry.listener == null) {
            return;
        }
        // For example, type 200 sent to an entry registered with needProgress 0 or 2 is dropped.
        // Every other type is delivered.
        if (type == TYPE_PROGRESS && entry.needProgress != 1) {
            return;
        }
        entry.listener.UpdateUiDo(type, msg);
    }
}
