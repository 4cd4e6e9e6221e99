/*
 * Each call checks BuildConfig.DEBUG; in release builds the message is dropped, though callers
 * still build the tag and msg strings beforehand.
 */
package com.raltavik.jeuness.utilities;

import com.raltavik.jeuness.BuildConfig;

/**
 * Forwards to android.util.Log only in debug builds.
 */
public final class Log {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.i(tag, msg);
        }
    }
}
