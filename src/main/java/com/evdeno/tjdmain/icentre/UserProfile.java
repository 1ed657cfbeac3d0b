package com.evdeno.tjdmain.icentre;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's profile as the app stores it in its default preferences: unit "IN LB" (imperial) or
 * metric, height "170CM" or 5'7"ft-in, weight "59KG" or "130LB", and the user id.
 */
public class UserProfile {
    /**
     * StartTest.profile writes these same keys, so renaming one changes what the tests set.
     */
    public static final String KEY_UNIT = "user_unit";
    public static final String KEY_HEIGHT = "user_height";
    public static final String KEY_WEIGHT = "user_weight";
    public static final String KEY_USER_ID = "user_id";

    public static String getUnit() {
        return get(KEY_UNIT);
    }

    public static String getHeight() {
        return get(KEY_HEIGHT);
    }

    public static String getWeight() {
        return get(KEY_WEIGHT);
    }

    public static String getUserId() {
        return get(KEY_USER_ID);
    }

    /**
     * An unset key gives "", never null; values come back exactly as stored and unparsed, e.g.
     * "170CM".
     */
    private static String get(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext());
        return prefs.getString(key, "");
    }
}
