/*
 * static wrappers over Android's Log at debug, info and warn levels, some taking a throwable;
 * under Robolectric these entries show up in ShadowLog, as the tests check
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    public static boolean verbose;

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable thrown) {
        Log.i(tag, msg, thrown);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable thrown) {
        Log.w(tag, msg, thrown);
    }
}
