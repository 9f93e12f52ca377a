/*
 * Thin wrappers over android.util.Log that tag every message with TAG at debug, info, warning or
 * error level.
 */
package com.milavel.apps.tools.musictimer.utils;

import android.util.Log;

public class CLog {
    private static final String TAG = "PlayerTimer";
    public static final boolean ENABLE = false;

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
