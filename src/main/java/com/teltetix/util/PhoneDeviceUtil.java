/*
 * Gathers what a receiver is told about this phone: a display name from the build, the app
 * version, a per-install identifier kept in the private "phone_device" preferences, the OS
 * release, the default locale, and whether the H.264 encoder accepts a size.
 */
package com.teltetix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.teltetix.aoa.helper.MediaCodecHelper;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app tells a receiver about this phone.
 */
public class PhoneDeviceUtil {
    private static final String PREFERENCES = "phone_device";
    private static final String KEY_UUID = "uuid";

    public static String getDeviceName() {
        // The check is case-sensitive. A model that already begins with the manufacturer is used
        // alone, so the maker is not named twice.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup gives an empty string instead of an exception.
            return "";
        }
    }

    /** Made once and kept, so the receiver knows this app again. */
    public static synchronized String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        // The first call stores a random UUID and later calls return the stored one. The method is
        // synchronized so that two first calls at once cannot store different values. apply writes
        // to disk later, but later reads in this process already see the value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getOsString() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isH264SizeSupported(int width, int height) {
        return MediaCodecHelper.isH264SizeSupported(width, height);
    }
}
