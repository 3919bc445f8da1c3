package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.utils.UiUtils;

/**
 * A TextView in the app's font, regular or light as its lorladorFont attribute says.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        UiUtils.setCustomFont(this, context, CustomTextView.class, attrs, R.styleable.CustomTextView);
    }
}
