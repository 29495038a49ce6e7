/*
 * Forwards messages to android.util.Log at the debug, info, warning and error levels. The
 * overloads without a tag use the fixed tag below. info has no overload that takes a tag.
 */
package com.evvonia.messangi.android.sdk.commons;

import android.util.Log;

/**
 * Static logger of the new generation. A null message is logged as "null".
 */
public class MessangiLog {

    private static final String TAG = "MESSANGI";

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warning(String msg) {
        warning(TAG, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg, Throwable e) {
        error(TAG, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        // Log.e writes the throwable's stack trace after the message.
        Log.e(tag, String.valueOf(msg), e);
    }
}
