/*
 * Stand-in for the Cast Companion Library's mini controller (the library is not served).
 * With no Chromecast device there is never a session to control, so the view stays hidden.
 */
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MiniController extends RelativeLayout {

    /** Told when the user acts on the controller; never called without a session. */
    public interface OnMiniControllerChangedListener {
    }

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
    }

    public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
    }
}
