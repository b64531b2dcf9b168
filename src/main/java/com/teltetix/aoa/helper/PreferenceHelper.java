/*
 * Reads the flag from the private preferences file named by PREFERENCES on every call; nothing
 * here writes it.
 */
package com.teltetix.aoa.helper;

import android.content.Context;

/**
 * The USB mirror's settings, kept in the app's preferences; the capture dump is off until set.
 */
public class PreferenceHelper {
    public static final String PREFERENCES = "aoa";
    public static final String KEY_DUMP_SCREEN_CAPTURE = "dump_screen_capture";

    public static boolean isDumpScreenCaptureEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_DUMP_SCREEN_CAPTURE, false);
    }
}
