/*
 * At process start, reads the data-usage setting and initializes the tracker singleton only when
 * that setting is enabled.
 */
package com.velnenor.podcast;

import android.app.Application;

import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;

/**
 * Generic application class.
 */
public class PodcastApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PodcastSettings settings = new PodcastSettings(getApplicationContext());
        boolean isDataUsageEnabled = settings.isDataUsageEnabled();
        // When the setting is off, the tracker is not initialized here.
        if (isDataUsageEnabled) {
            PodcastTracker.getInstance().init(getApplicationContext());
        }
    }

}
