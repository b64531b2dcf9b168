/*
 * Wraps PendingIntent.getService so that callers on Android 12 and later get an immutable intent
 * without adding the flag themselves. Earlier versions get the caller's flags unchanged.
 */
package com.teltetix.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentUtils {
    /** From Android 12 on a PendingIntent must state its mutability; these are immutable. */
    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // OR-ed in, so any flags the caller set are kept.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
}
