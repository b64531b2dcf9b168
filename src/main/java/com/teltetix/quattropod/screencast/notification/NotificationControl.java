/*
 * Builds an ongoing notification whose one action sends ACTION_STOP_SCREENCAST_FROM_NOTIFICATION
 * to ScreenCastService through a service PendingIntent, so the service itself carries out the
 * stop. On Android 8.0 and later a low-importance channel is created first. Creating a channel
 * with an existing id leaves it as it is, so building the notification again each time adds no
 * channels.
 */
package com.teltetix.quattropod.screencast.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltetix.R;
import com.teltetix.quattropod.screencast.ScreenCastService;
import com.teltetix.util.PendingIntentUtils;

/**
 * The screen-cast service's foreground notification, whose action stops the casting.
 */
public class NotificationControl {
    private static final String CHANNEL_ID = "ScreenCastChannelID";

    public static Notification buildNotificationControl(Context context) {
        Intent stopIntent = new Intent(context, ScreenCastService.class);
        stopIntent.setAction(ScreenCastService.ACTION_STOP_SCREENCAST_FROM_NOTIFICATION);
        PendingIntent stopPendingIntent = PendingIntentUtils.getService(context, 0, stopIntent, 0);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen casting", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ani_screen_casting)
                .setContentTitle("Screen casting")
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", stopPendingIntent);
        return builder.build();
    }
}
