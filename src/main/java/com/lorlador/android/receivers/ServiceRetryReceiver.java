/*
 * Two static methods schedule one-shot alarms that broadcast back to this receiver with a private
 * action, and onReceive dispatches on that action. Both alarms go through setAlarm with request
 * code 0, and because their intents differ by action, each kind keeps its own pending alarm. A
 * connectivity broadcast starts uploads and downloads only when the wifi-listener preference is on
 * and the current network allows each.
 */
package com.lorlador.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.services.LorladorInAppMessageService;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.UploadUtility;

/**
 * Runs work again later: through alarms, fetching in-app messages and showing the next stored
 * message; and, once enabled at sign-in, the transfers that waited for the network when the
 * connection changes.
 */
public class ServiceRetryReceiver extends BroadcastReceiver {

    /**
     * Used only in intents aimed explicitly at this class.
     */
    private static final String ACTION_GET_INAPP_MESSAGE =
            "com.lorlador.android.receivers.ACTION_GET_INAPP_MESSAGE";
    private static final String ACTION_SHOW_NEXT_INAPP_MESSAGE =
            "com.lorlador.android.receivers.ACTION_SHOW_NEXT_INAPP_MESSAGE";

    /** Fetches the in-app messages in delayMs; an earlier alarm of this kind is replaced. */
    public static void setGetInAppMessageAlarm(Context context, long delayMs) {
        setAlarm(context, ACTION_GET_INAPP_MESSAGE, delayMs);
    }

    /** Shows the next stored in-app message in delayMs. */
    public static void setGetNextInAppMessageFromDbAlarm(Context context, long delayMs) {
        setAlarm(context, ACTION_SHOW_NEXT_INAPP_MESSAGE, delayMs);
    }

    private static void setAlarm(Context context, String action, long delayMs) {
        Intent intent = new Intent(context, ServiceRetryReceiver.class).setAction(action);
        // Both kinds use request code 0 but differ by action, so their PendingIntents stay
        // distinct; FLAG_UPDATE_CURRENT reuses a matching one and refreshes its extras.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device; e.g. delayMs 60000 fires
        // a minute from now, or at the next wake after that.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_GET_INAPP_MESSAGE.equals(action)) {
            LorladorInAppMessageService.getInAppMessageService(context);
        } else if (ACTION_SHOW_NEXT_INAPP_MESSAGE.equals(action)) {
            // Sends only the local broadcast; whatever listens for this action shows the message.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.lorlador.android.services.ACTION_REFRESH_INAPP_MESSAGE_FINISH"));
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                && new ApplicationPreferences(context).isWifiListenerEnabled()) {
            // Uploads and downloads are checked separately against the current network, so either
            // can start without the other.
            if (NetworkUtil.shouldUploadWithCurrentNetwork(context)) {
                UploadUtility.startUploads(context, -1, false);
            }
            if (NetworkUtil.shouldDownloadWithCurrentNetwork(context)) {
                DownloadUtil.startDownload(context);
            }
        }
    }
}
