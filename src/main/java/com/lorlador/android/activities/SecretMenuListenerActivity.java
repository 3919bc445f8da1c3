/*
 * Counts volume-key presses across onKeyDown calls in mMatched, with mStarted holding when the
 * current attempt began, and starts AdminSecretMenu once all of SEQUENCE has matched; every key is
 * still passed to the superclass afterwards.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * A screen that opens the admin menu on a secret key sequence: volume up, up, down, down,
 * pressed within five seconds.
 */
public abstract class SecretMenuListenerActivity extends LorladorAppCompatActivity {

    private static final int[] SEQUENCE = { KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_DOWN };
    private static final long WINDOW_MS = 5000;

    private int mMatched;
    private long mStarted;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long now = SystemClock.elapsedRealtime();
        // A partial match older than WINDOW_MS is dropped before this key is tested, so the window
        // runs from the first matched key; e.g. up at 0 ms, then up at 6000 ms, resets and counts
        // the second press as a new first step.
        if (mMatched > 0 && now - mStarted > WINDOW_MS) {
            mMatched = 0;
        }
        if (keyCode == SEQUENCE[mMatched]) {
            if (mMatched == 0) {
                mStarted = now;
            }
            mMatched++;
            if (mMatched == SEQUENCE.length) {
                mMatched = 0;
                startActivity(new Intent(this, AdminSecretMenu.class));
            }
        } else {
            // On a wrong key the match restarts, counting this key as step one when it is volume
            // up; so up, up, up leaves a match of one, not zero.
            mMatched = keyCode == SEQUENCE[0] ? 1 : 0;
            mStarted = now;
        }
        return super.onKeyDown(keyCode, event);
    }
}
