package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorlador.android.R;
import com.lorlador.android.utils.UiUtils;

/**
 * A Button in the app's font, regular or light as its lorladorFont attribute says.
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        UiUtils.setCustomFont(this, context, CustomButton.class, attrs, R.styleable.CustomButton);
    }
}
