/*
 * Stand-in for the Cast Companion Library's consumer callback (the library is not served).
 * A Chromecast device is not rebuilt here: no device is ever found, so no callback fires.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.ConnectionResult;

public interface VideoCastConsumer {

    void onFailed(int resourceId, int statusCode);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onConnectionFailed(ConnectionResult result);
}
