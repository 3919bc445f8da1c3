/*
 * Stand-in for the crash-reporting SDK's entry point (not served by any registry).
 * It starts no kit and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
