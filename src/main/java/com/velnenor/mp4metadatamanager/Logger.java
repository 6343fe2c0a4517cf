package com.velnenor.mp4metadatamanager;

import android.util.Log;

/**
 * The metadata manager's log, over {@link Log}.
 */
final class Logger {

    private Logger() {
    }

    static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
