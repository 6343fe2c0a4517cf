/*
 * Checks that tracker calls made before the analytics container has loaded are held back and
 * pushed into the data layer once it loads, but only when data usage is on. startAndTrack stores
 * the preference and runs the application's onCreate again. It then tracks a page and an event and
 * asserts that nothing has reached the data layer yet. Idling the main looper then runs the
 * container load posted by GaGtmUtils.getInstance and the load listener.
 */
package com.velnenor.podcast.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.podcast.PodcastApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastTrackerTest {

    private final PodcastApplication mApp = (PodcastApplication) RuntimeEnvironment.getApplication();

    @After
    public void stopTracker() {
        PodcastTracker.getInstance().enableTracker(null, false);
    }

    /** Starts the application with data usage as given, tracks a page and an event, and lets the container load. */
    private DataLayer startAndTrack(boolean dataUsage, String page, String action) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("data_usage", dataUsage).commit();
        // Run again so that it reads the data_usage value just stored.
        mApp.onCreate();
        PodcastTracker.getInstance().trackPageView(page);
        PodcastTracker.getInstance().trackEvent("action", action, "audio", 7);
        // If an init call left a listener pending, this call posts the container load to the main
        // looper and clears the pending listener.
        DataLayer dataLayer = GaGtmUtils.getInstance(mApp).getDataLayer();
        // Nothing is pushed before the container has loaded.
        assertNotEquals(page, dataLayer.get("screenName"));
        // Runs the posted load, whose listener is told the result and can push the held calls.
        shadowOf(Looper.getMainLooper()).idle();
        return dataLayer;
    }

    @Test
    public void withDataUsageCallsQueuedBeforeTheContainerLoadsArePushed() {
        DataLayer dataLayer = startAndTrack(true, "library_play", "play_local");
        assertEquals("library_play", dataLayer.get("screenName"));
        assertEquals("play_local", dataLayer.get("eventAction"));
        // pushEvent takes the value as a long, so 7 is stored as a Long, and an Integer 7 would
        // not be equal to it.
        assertEquals(7L, dataLayer.get("eventValue"));
        assertEquals(Build.MODEL, dataLayer.get("podcast-model"));
    }

    @Test
    public void withoutDataUsageNothingIsPushed() {
        DataLayer dataLayer = startAndTrack(false, "store_subscribe", "subscribe_from_url");
        assertNotEquals("store_subscribe", dataLayer.get("screenName"));
        assertNotEquals("subscribe_from_url", dataLayer.get("eventAction"));
    }
}
