/*
 * Stand-in for the Cast Companion Library's cast manager (the library is not served). It stands
 * for the search for a Chromecast device on the network: none is ever found, so there is no
 * route, no session, and no consumer callback ever fires.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.view.Menu;
import android.view.MenuItem;

import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

public class VideoCastManager implements MiniController.OnMiniControllerChangedListener {

    private static VideoCastManager sInstance;

    public static synchronized VideoCastManager getInstance() {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public void addMiniController(MiniController controller) {
    }

    public void removeMiniController(MiniController controller) {
    }

    /** The route button: shown while no device is known, so it stays hidden. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(false);
        }
        return item;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
    }

    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    /** There is no earlier session to resume: no device is ever found. */
    public void reconnectSessionIfPossible(int timeoutInSeconds) {
    }
}
