/*
 * Stand-in for the Cast Companion Library's no-op consumer (the library is not served):
 * each callback does nothing unless overridden.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.ConnectionResult;

public class VideoCastConsumerImpl implements VideoCastConsumer {

    @Override
    public void onFailed(int resourceId, int statusCode) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectivityRecovered() {
    }

    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
