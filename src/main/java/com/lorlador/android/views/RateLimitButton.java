package com.lorlador.android.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that ignores a tap coming less than a second after the one before, so that one
 * request is not sent twice.
 */
public class RateLimitButton extends Button {

    private static final long INTERVAL_MS = 1000;

    private long mLastClick = -INTERVAL_MS;

    public RateLimitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClick < INTERVAL_MS) {
            return false;
        }
        mLastClick = now;
        return super.performClick();
    }
}
