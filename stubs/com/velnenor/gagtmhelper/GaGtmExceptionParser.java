/*
 * Stand-in for the analytics helper's GaGtmExceptionParser, which can't be had here. The real one reports uncaught
 * exceptions to Google Analytics; the stand-in reports nothing.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

public final class GaGtmExceptionParser {

    private GaGtmExceptionParser() {
    }

    public static void enableExceptionParsing(Context context) {
    }
}
