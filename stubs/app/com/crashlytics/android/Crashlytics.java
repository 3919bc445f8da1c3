/*
 * Stand-in for the crash-reporting kit (a reporting service that is not rebuilt here):
 * it records nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
