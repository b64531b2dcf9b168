/*
 * Reads two boolean switches from the private "debug" preferences file; a key that was never
 * written reads as false, so each switch stays off until something stores true under it.
 */
package com.teltetix.util;

import android.content.Context;

/**
 * Debug switches, kept in the app's preferences; both are off until set.
 */
public class DebugUtil {
    public static final String PREFERENCES = "debug";
    public static final String KEY_DEBUG_MODE = "debug_mode";
    public static final String KEY_RECORD_SCREEN = "record_screen";

    public static boolean isDebugMode(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_DEBUG_MODE, false);
    }

    public static boolean shouldRecordScreen(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_RECORD_SCREEN, false);
    }
}
