/*
 * Adds Chromecast support to a list fragment whenever TurnkeyConfig reports cast support for the
 * activity, checking that flag again in each callback. When the view is created, it connects the
 * view's mini controller to the shared VideoCastManager, builds a consumer that logs failures and
 * shows toasts for connection events, and asks the library to reconnect an earlier session.
 * onResume registers the consumer and increments the manager's UI counter, and onPause undoes
 * both. The menu callbacks add the media route button and keep its visibility in line with the
 * flag. onDestroyView detaches the mini controller that onViewCreated attached.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorlador.android.R;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.utils.Utils;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

public class ChromecastListFragment extends DropdownAlertBaseFragment {
    private static final String TAG = ChromecastListFragment.class.getSimpleName();
    private VideoCastManager mCastManager;
    private VideoCastConsumer mCastConsumer;
    private MiniController mMiniController;
    private MenuItem mMediaRouteMenuItem;

    public ChromecastListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The setup runs on each new view, so a recreated view gets its own mini controller wired
        // in.
        if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
            setupChromecast(view);
        }
    }

    private void setupChromecast(View view) {
        mCastManager = VideoCastManager.getInstance();

        mMiniController = (MiniController) view.findViewById(R.id.chromecast_mini_controller);
        // If either is missing, the method returns before the consumer is built and before any
        // reconnect is tried, so mCastConsumer keeps its earlier value.
        if (null == mCastManager || null == mMiniController) {
            return;
        }
        // The wiring goes both ways: the manager updates the controller, and the controller
        // reports its changes back to the manager. onDestroyView removes both links in the same
        // pairing.
        mCastManager.addMiniController(mMiniController);
        mMiniController.setOnMiniControllerChangedListener(mCastManager);

        // -- Create the CastConsumer to listen to events from the cast session
        mCastConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onFailed(int resourceId, int statusCode) {
                LogUtil.d(TAG, "ResourceId: " + resourceId + " and statusCode: " + statusCode);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Log.d(TAG, "onConnectionSuspended() was called with cause: " + cause);
                Utils.showToast(getActivity(), R.string.cast_connection_temp_lost);
            }

            @Override
            public void onConnectivityRecovered() {
                Utils.showToast(getActivity(), R.string.cast_connection_recovered);
            }

            @Override
            public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                Utils.showToast(getActivity(), R.string.cast_failed_to_connect);
            }
        };
        // The consumer is not yet registered with the manager at this point. onResume adds it, so
        // events from this reconnect attempt reach it only once the fragment has resumed.
        mCastManager.reconnectSessionIfPossible(20);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The button is added only when the menu already holds the action_mediaroute item. This
        // method never inflates that item itself.
        if (TurnkeyConfig.getSupportChromeCast(getActivity())
                && menu.findItem(R.id.action_mediaroute) != null) {
            // -- Chromecast Icon addition to ActionBar
            mMediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.action_mediaroute);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem chromecastItem = menu.findItem(R.id.action_mediaroute);
        if (chromecastItem != null) {
            // Visibility is set again on each menu preparation, so it follows the current config
            // flag and not the value seen at creation.
            chromecastItem.setVisible(TurnkeyConfig.getSupportChromeCast(getActivity()));
        }
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume was called");
        if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
            // The manager instance is fetched again here, so this path does not depend on
            // setupChromecast having stored it.
            mCastManager = VideoCastManager.getInstance();
            mCastManager.addVideoCastConsumer(mCastConsumer);
            // The increment here and the decrement in onPause must stay paired, so the manager's
            // count of visible cast UIs stays balanced.
            mCastManager.incrementUiCounter();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
            // Undoes onResume's two steps in reverse order, guarded by the same flag.
            mCastManager.decrementUiCounter();
            mCastManager.removeVideoCastConsumer(mCastConsumer);
        }
        super.onPause();
    }

    /** The view's mini controller goes with it; onViewCreated registers the next view's. */
    @Override
    public void onDestroyView() {
        LogUtil.d(TAG, "onDestroyView is called");
        if (TurnkeyConfig.getSupportChromeCast(getActivity())) {
            if (mCastManager != null) {
                if (mMiniController != null) {
                    mMiniController.removeOnMiniControllerChangedListener(mCastManager);
                    mCastManager.removeMiniController(mMiniController);
                }
            }
        }
        super.onDestroyView();
    }
}
