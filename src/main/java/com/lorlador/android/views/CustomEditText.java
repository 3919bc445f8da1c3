package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lorlador.android.R;
import com.lorlador.android.utils.UiUtils;

/**
 * A EditText in the app's font, regular or light as its lorladorFont attribute says.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        UiUtils.setCustomFont(this, context, CustomEditText.class, attrs, R.styleable.CustomEditText);
    }
}
