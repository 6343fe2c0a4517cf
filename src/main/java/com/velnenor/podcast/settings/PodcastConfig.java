package com.velnenor.podcast.settings;

import android.os.Build;

/**
 * Configuration of StrictMode and GA.
 */
public class PodcastConfig {

    // Whether StrictMode violations are checked. Default is false.
    public static final boolean STRICTMODE = false;

    private static final String BUILD_TYPE_USER = "user";
    private static boolean sAutoTestRunning = false;

    /**
     * Return commercial mode, true --> commercial, false --> debug
     * @return true --> commercial
     */
    public static boolean isCommercialMode() {
        // Only "user" builds count as commercial; any other build type is treated as debug.
        return Build.TYPE.equals(BUILD_TYPE_USER);
    }

    /**
     * @return True: enable Google Analytics; False: disabled
     */
    public static boolean isGaEnabled() {
        // Always true on user builds. On other builds it is true unless an auto test has been
        // flagged.
        return isCommercialMode() || !isAutoTestRunning();
    }

    /**
     * Set the flag of an auto test is in progress.
     * @param isRunning Turn it on if there is an auto test running, otherwise, turn it off.
     */
    public static void setAutoTestRunning(boolean isRunning) {
        // This is a static flag, so it resets to false whenever the process restarts.
        sAutoTestRunning = isRunning;
    }

    /**
     * @return true on condition that an auto test is running.
     */
    public static boolean isAutoTestRunning() {
        return sAutoTestRunning;
    }
}
