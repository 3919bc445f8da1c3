/*
 * Swaps the framework's bare TextView, Button and EditText tags for the app's font subclasses as
 * layouts are inflated.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates plain TextView, Button and EditText tags as the app's font views.
 */
public class CustomLayoutInflatorFactory implements LayoutInflater.Factory {

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (name.equals("TextView")) {
            return new CustomTextView(context, attrs);
        } else if (name.equals("Button")) {
            return new CustomButton(context, attrs);
        } else if (name.equals("EditText")) {
            return new CustomEditText(context, attrs);
        }
        // Null lets the inflater build any other tag the usual way, including fully qualified
        // names.
        return null;
    }
}
