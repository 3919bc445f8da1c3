/*
 * Stand-in for the Cast Companion Library's utilities (the library is not served):
 * only the toast helper the app calls.
 */
package com.google.android.libraries.cast.companionlibrary.utils;

import android.content.Context;
import android.widget.Toast;

public final class Utils {

    private Utils() {
    }

    public static void showToast(Context context, int resourceId) {
        Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_SHORT).show();
    }
}
