/*
 * Android calls filter on each edit with the inserted range of source. The range is rebuilt
 * without the FORBIDDEN characters or ISO control characters. It returns null to accept the input
 * unchanged, or the kept characters along with a toast when any were dropped.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.lorlador.android.R;

/**
 * Drops the characters a file name cannot hold (\ / : * ? " < > | and control characters), and
 * tells the user so.
 */
public class FileNameInputFilter implements InputFilter {

    private static final String FORBIDDEN = "\\/:*?\"<>|";

    private final Context mContext;

    public FileNameInputFilter(Context context) {
        mContext = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (FORBIDDEN.indexOf(c) >= 0 || Character.isISOControl(c)) {
                if (kept == null) {
                    // The builder is made only at the first dropped character, copying the
                    // characters before it. For example, typing a:b starts the builder with a,
                    // skips the colon and appends b, giving ab.
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        if (kept == null) {
            return null;
        }
        Toast.makeText(mContext, R.string.file_name_invalid_character, Toast.LENGTH_SHORT).show();
        // If every character was dropped this is empty, so nothing is inserted.
        return kept;
    }
}
