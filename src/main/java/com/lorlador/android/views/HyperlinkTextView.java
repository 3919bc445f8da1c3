/*
 * Underlines the text and, on a tap, starts a view intent for the URL given last.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Underlined text that opens a web page when tapped.
 */
public class HyperlinkTextView extends TextView {

    public HyperlinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the click listener, so the last URL set wins.
     */
    public void setHyperLink(final String url) {
        // The OR keeps the other paint flags already set.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Needed because the view's context may not be an Activity, and starting an
                // activity from any other context without a new task throws.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(open);
            }
        });
    }
}
