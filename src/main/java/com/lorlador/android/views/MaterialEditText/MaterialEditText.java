/*
 * A plain EditText under its own class name, with no behaviour of its own.
 */
package com.lorlador.android.views.MaterialEditText;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The sign-up form's text field.
 */
public class MaterialEditText extends EditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
