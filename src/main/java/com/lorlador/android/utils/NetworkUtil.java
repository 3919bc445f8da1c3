package com.lorlador.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlador.android.ApplicationPreferences;

/**
 * Whether transfers may run on the current network.
 */
public class NetworkUtil {

    /**
     * True when a network is connected and it is Wi-Fi, or downloads are allowed on any network.
     */
    public static boolean shouldDownloadWithCurrentNetwork(Context context) {
        return mayTransfer(context, new ApplicationPreferences(context).onlyDownloadOnWifi());
    }

    /**
     * True when a network is connected and it is Wi-Fi, or uploads are allowed on any network.
     */
    public static boolean shouldUploadWithCurrentNetwork(Context context) {
        return mayTransfer(context, new ApplicationPreferences(context).onlyUploadOnWifi());
    }

    private static boolean mayTransfer(Context context, boolean onlyOnWifi) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        return !onlyOnWifi || network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
