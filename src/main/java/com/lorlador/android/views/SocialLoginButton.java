package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button of a sign-in through another service; sign-in offers none, so it is never shown.
 */
public class SocialLoginButton extends Button {

    public SocialLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
