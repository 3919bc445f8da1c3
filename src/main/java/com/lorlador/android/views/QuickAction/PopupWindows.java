/*
 * Wraps a PopupWindow so that touches outside it dismiss it. setContentView must run before
 * preShow, which throws otherwise. preShow then sizes the window to its content and makes it
 * focusable and outside-touchable. It also sets a transparent background if none was given. The
 * outside-touchable flag is what delivers the ACTION_OUTSIDE events that the interceptor set up in
 * the constructor reacts to.
 */
package com.lorlador.android.views.QuickAction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup window that closes when the user touches outside it.
 */
public class PopupWindows {

    protected Context mContext;
    protected PopupWindow mWindow;
    protected View mRootView;
    protected WindowManager mWindowManager;

    public PopupWindows(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
        // An outside touch dismisses the window and is consumed; every other event returns false
        // so the window handles it normally.
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Readies the window before it is shown. */
    protected void preShow() {
        if (mRootView == null) {
            throw new IllegalStateException("setContentView was not called");
        }
        if (mWindow.getBackground() == null) {
            // Colour 0 is fully transparent, and a background set earlier through
            // changeBackgroundDrawable is kept.
            mWindow.setBackgroundDrawable(new ColorDrawable(0));
        }
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        // Sets mRootView again, so the window holds the view given last.
        mWindow.setContentView(mRootView);
    }

    public void changeBackgroundDrawable(Drawable background) {
        mWindow.setBackgroundDrawable(background);
    }

    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
