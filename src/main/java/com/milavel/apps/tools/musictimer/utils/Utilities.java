/*
 * Reads and writes boolean settings in the app's default SharedPreferences, used with the keys
 * "bluetooth_switch" and "screen_switch".
 */
package com.milavel.apps.tools.musictimer.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class Utilities {

    public static boolean getBoolean(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() writes to disk later, but getBoolean sees the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
