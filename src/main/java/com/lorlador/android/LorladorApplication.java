package com.lorlador.android;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts the image loader and analytics, applies the stored logging switch, and counts the
 * started activities so that the passcode screen can tell when the app comes back to the front.
 */
public class LorladorApplication extends Application {

    private static int sStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        if (TurnkeyConfig.allowAnalytics(this)) {
            new FlurryAgent.Builder().build(this, getString(R.string.flurry_app_id));
        }
        // The admin menu's logging switch holds across starts; off, the defaults stand.
        if (new ApplicationPreferences(this).isDebugLogginOn()) {
            LogUtil.setDebuggingMode(true);
            NewInfraLorladorApi.trustAllHosts(true);
        }
    }

    public static synchronized boolean noActivityVisible() {
        return sStartedActivities == 0;
    }

    public static synchronized void activityStarted() {
        sStartedActivities++;
    }

    public static synchronized void activityStopped() {
        if (sStartedActivities > 0) {
            sStartedActivities--;
        }
    }
}
