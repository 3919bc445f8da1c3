/*
 * Stand-in for the Samsung multi-window SDK (a device feature this host lacks, not served):
 * multi-window is never supported here.
 */
package com.samsung.spen.lib.multiwindow;

import android.content.Context;

public final class SMultiWindowManager {

    private SMultiWindowManager() {
    }

    public static boolean isMultiWindowSupport(Context context) {
        return false;
    }
}
