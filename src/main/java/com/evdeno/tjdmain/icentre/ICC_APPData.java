package com.evdeno.tjdmain.icentre;

import android.preference.PreferenceManager;

/**
 * The app's int switches (pushMsg_QQ, pushMsg_call, ...) in its default preferences, 0 when unset.
 */
public class ICC_APPData {
    private static final ICC_APPData instance = new ICC_APPData();

    public static ICC_APPData GetInstance() {
        return instance;
    }

    public int getIntData(String key) {
        // Read anew on each call and needs AppHolder to exist; a non-int value stored under key
        // throws ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext()).getInt(key, 0);
    }
}
