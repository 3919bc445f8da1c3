/*
 * Fits a TextView's text to its height by trying sizes from the largest down, one pixel at a time,
 * whenever the view is measured. Changing the text or either bound asks for a new layout, which
 * runs onMeasure again. There each candidate size is laid out in a StaticLayout drawn with a copy
 * of the view's paint. The first size that fits, or else the smallest, is applied, and the view is
 * measured once more.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the largest size down to the smallest, until the text
 * fits its height.
 */
public class AutoResizeTextView extends TextView {

    private float mMinTextSize;
    private float mMaxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        // Both bounds start at the XML text size, so the text keeps that size until setMinTextSize
        // lowers the floor.
        mMinTextSize = mMaxTextSize;
    }

    /** Smallest size, in pixels. */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
    }

    /** Largest size, in pixels. */
    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // With no room or no text there is nothing to fit, and the size from the first measure
        // stands.
        if (width <= 0 || height <= 0 || getText().length() == 0) {
            return;
        }
        float size = mMaxTextSize;
        // A copy, so the trial sizes never change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        // The search always starts again from the largest size, so text that got shorter can grow
        // back. For example, with largest 40 and smallest 12, text that first fits at 36 tries 40,
        // 39, 38 and 37, then stops at 36.
        while (size > mMinTextSize && heightOf(paint, size, width) > height) {
            size = Math.max(mMinTextSize, size - 1);
        }
        if (size != getTextSize()) {
            // Measures again only when the size changed, because the first pass was measured with
            // the old size.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int heightOf(TextPaint paint, float size, int width) {
        paint.setTextSize(size);
        return new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight();
    }
}
