package com.lorlador.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlador.android.views.CustomButton;
import com.lorlador.android.views.CustomEditText;
import com.lorlador.android.views.CustomLayoutInflatorFactory;
import com.lorlador.android.views.CustomTextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies the bundled Roboto typefaces to the custom text views and caches the loaded Typeface
 * objects.
 */
public class UiUtils {
    /**
     * Lorlador Custom Font types.
     */
    public enum LorladorFont {
        ROBOTO_LIGHT("RobotoLight.ttf"), ROBOTO_REGULAR("RobotoRegular.ttf");

        public String fontName;

        LorladorFont(String font) {
            this.fontName = font;
        }

    }

    /**
     * Map which caches Typefaces with SoftReference.
     */
    private static final Map<LorladorFont, SoftReference<Typeface>> fontCache = new HashMap<LorladorFont, SoftReference<Typeface>>();

    /**
     * Attribute index of the font style for CustomTextView.
     */
    private static final int CUSTOM_TEXTVIEW_STYLE = 0;

    /**
     * Attribute index of the font style for CustomButton.
     */
    private static final int CUSTOM_BUTTON_STYLE = 0;

    /**
     * Attribute index of the font style for CustomEditText.
     */
    private static final int CUSTOM_EDITTEXT_STYLE = 0;

    /**
     * Sets custom Typeface on a view.
     */
    public static void setCustomFont(final View view, final Context ctx, final Class viewClass,
            final AttributeSet attrs, final int[] attributeSet) {
        // All three style indexes are 0, so each check reads the first attribute in attributeSet.
        // which is -1 only when that attribute has no value.
        int which;
        final TypedArray a = ctx.obtainStyledAttributes(attrs, attributeSet);
        if (a.hasValue(CUSTOM_TEXTVIEW_STYLE)) {
            which = a.getInt(CUSTOM_TEXTVIEW_STYLE, 0);
        } else {
            if (a.hasValue(CUSTOM_BUTTON_STYLE)) {
                which = a.getInt(CUSTOM_BUTTON_STYLE, 0);
            } else {
                if (a.hasValue(CUSTOM_EDITTEXT_STYLE)) {
                    which = a.getInt(CUSTOM_EDITTEXT_STYLE, 0);
                } else {
                    which = -1;
                }
            }
        }

        LorladorFont customFont = null;

        // 0 selects Regular; 1 and every other value, including -1 for an unset attribute, selects
        // Light.
        switch (which) {
            case 0:
                customFont = LorladorFont.ROBOTO_REGULAR;
                break;
            case 1:
                customFont = LorladorFont.ROBOTO_LIGHT;
                break;
            default:
                customFont = LorladorFont.ROBOTO_LIGHT;

        }

        setCustomFont(view, viewClass, ctx, customFont);
        // Recycled only after the font is chosen, since the TypedArray must not be read once
        // recycled.
        a.recycle();
    }

    /**
     * Sets Typeface on a view.
     */
    public static boolean setCustomFont(final View view, final Class viewClass, final Context ctx,
            final LorladorFont font) {
        // Returns false only when loading the typeface throws. An unsupported viewClass throws
        // IllegalArgumentException instead.
        final boolean result = true;
        Typeface tf = null;
        try {
            tf = UiUtils.getFont(ctx, font);
        } catch (final Exception e) {
            Log.e("UiUtil", "Could not get typeface: " + font, e);
            return false;
        }
        // Matching uses exact class equality, so subclasses of the three custom views are
        // rejected. The cast assumes view really is an instance of viewClass.
        if (viewClass.equals(CustomTextView.class)) {
            ((TextView) view).setTypeface(tf);
        } else {
            if (viewClass.equals(CustomButton.class)) {
                ((Button) view).setTypeface(tf);
            } else {
                if (viewClass.equals(CustomEditText.class)) {
                    ((EditText) view).setTypeface(tf);
                } else {
                    throw new IllegalArgumentException("Not a TextView, Button, or EditText. Specify!");
                }
            }
        }
        return result;
    }

    /**
     * Returns a new or cached version of Typeface which could be applied to any view.
     * 
     * @param c
     *            Any Context. Used for getting assets later.
     * @param font
     *            Which version of {@link LorladorFont} to retrieve.
     * @return A Typeface value for use with text views.
     */
    public static Typeface getFont(final Context c, final LorladorFont font) {
        // HashMap is not thread-safe. Lookup, load and insert happen under one lock, so concurrent
        // callers do not load the same font twice.
        synchronized (fontCache) {
            Typeface tmpFace = null;

            if (fontCache.get(font) != null) {
                final SoftReference<Typeface> ref = fontCache.get(font);

                // A SoftReference may be cleared under memory pressure. A cleared entry falls
                // through, and the font is reloaded from assets and replaces the entry.
                if (ref.get() != null) {
                    tmpFace = ref.get();
                    return tmpFace;
                }
            }

            // Loads from the assets path "fonts/" plus the enum's file name, e.g.
            // "fonts/RobotoLight.ttf".
            tmpFace = Typeface.createFromAsset(c.getAssets(), "fonts/" + font.fontName);
            fontCache.put(font, new SoftReference<Typeface>(tmpFace));

            return tmpFace;
        }
    }

    /**
     * Sets the custom layout inflater.
     */
    public static void setCustomInflater(final Context context) {
        setLayoutInflaterFactory(context, new CustomLayoutInflatorFactory());
    }

    /**
     * Sets the custom factory on layout inflator.
     */
    public static void setLayoutInflaterFactory(final Context context,
            final LayoutInflater.Factory layoutInflaterFactory) {
        try {
            // LayoutInflater allows setFactory only once per inflater and throws
            // IllegalStateException on a second call. That exception is caught here, so the first
            // factory set stays in place.
            LayoutInflater.from(context).setFactory(layoutInflaterFactory);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
