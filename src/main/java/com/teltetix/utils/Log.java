/*
 * Passes debug, info and error messages under the caller's tag straight to android.util.Log; error
 * also logs the throwable.
 */
package com.teltetix.utils;

/**
 * The app's log, written to Android's.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
