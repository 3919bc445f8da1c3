/*
 * Stand-in for the Cast Companion Library's cast manager (the library is not served). It stands
 * for the search for a Chromecast device on the network: none is ever found, so there is no
 * route, no session, and no consumer callback ever fires. It keeps the mini controllers,
 * consumers and the count of cast-aware screens that the app hands it.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.view.Menu;
import android.view.MenuItem;

import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager implements MiniController.OnMiniControllerChangedListener {

    private static VideoCastManager sInstance;

    private final List<MiniController> mMiniControllers = new ArrayList<>();
    private final List<VideoCastConsumer> mConsumers = new ArrayList<>();
    private int mUiCounter;

    public static synchronized VideoCastManager getInstance() {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public void addMiniController(MiniController controller) {
        if (controller != null && !mMiniControllers.contains(controller)) {
            mMiniControllers.add(controller);
        }
    }

    public void removeMiniController(MiniController controller) {
        mMiniControllers.remove(controller);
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
        if (consumer != null && !mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public synchronized void incrementUiCounter() {
        mUiCounter++;
    }

    public synchronized void decrementUiCounter() {
        if (mUiCounter > 0) {
            mUiCounter--;
        }
    }

    /** There is no earlier session to resume: no device is ever found. */
    public void reconnectSessionIfPossible(int timeoutInSeconds) {
    }
}
