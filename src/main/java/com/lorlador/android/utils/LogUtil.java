package com.lorlador.android.utils;

import android.util.Log;

import com.lorlador.android.BuildConfig;

/**
 * Log wrapper. Debug, verbose and info lines are written only in debugging mode; warnings and
 * errors always. A null message is logged as "null" instead of throwing.
 */
public class LogUtil {

    private static volatile boolean sDebuggingMode = BuildConfig.DEBUG;

    public static void setDebuggingMode(boolean debuggingMode) {
        sDebuggingMode = debuggingMode;
    }

    public static void d(String tag, String msg) {
        if (sDebuggingMode) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (sDebuggingMode) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sDebuggingMode) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
