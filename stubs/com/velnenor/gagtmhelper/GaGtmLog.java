/*
 * Stand-in for the analytics helper's GaGtmLog, which can't be had here: it only keeps whether logging is on.
 */
package com.velnenor.gagtmhelper;

public final class GaGtmLog {

    private static volatile boolean sEnabled = false;

    private GaGtmLog() {
    }

    public static void enable(boolean enabled) {
        sEnabled = enabled;
    }
}
