/*
 * Posts and cancels transfer notifications by id. A progress call for an id already shown replaces
 * that notification, and dismissNotification removes it.
 */
package com.lorlador.android.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;

/**
 * The transfer notifications: 1001 downloads, 1002 uploads, 1003 camera uploads, 1004 exports.
 */
public class NotificationUtil {

    public static void dismissNotification(Context context, int id) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /** Shows how far a transfer is, unless the user turned transfer notifications off. */
    public static void showProgress(Context context, int id, String text, int percentage) {
        // The preference is read on each call, so turning it off stops further updates. A
        // notification already on screen stays until it is dismissed by id.
        if (!new ApplicationPreferences(context).getApplicationFileTransferNotifications()) {
            return;
        }
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a maximum of 100, percentage is read on a 0 to 100 scale. Ongoing keeps the user
        // from swiping it away, so it stays until it is cancelled by id.
        nm.notify(id, new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setProgress(100, percentage, false)
                .setOngoing(true)
                .build());
    }
}
