package com.lorlador.android.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The transfer notifications: 1001 downloads, 1002 uploads, 1003 camera uploads, 1004 exports.
 */
public class NotificationUtil {

    public static void dismissNotification(Context context, int id) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
