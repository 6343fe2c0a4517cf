/*
 * Static helpers that write debug, warning and error messages, some with a throwable, to the
 * Android log under one tag.
 */
package com.velnenor.podcast;

import android.util.Log;

/**
 * The app's log, over {@link Log} with one tag.
 */
public final class Logger {

    private static final String TAG = "Podcast";

    private Logger() {
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null", so a null still gets logged.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, String.valueOf(msg), tr);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
