/*
 * Checks that the browser's channel and episode sort choices are stored in preferences and that
 * the lists reload in the new order. The test inserts channels and episodes through the podcast
 * provider, starts the browser, and reads the titles off the adapter views. The lists fill from a
 * loader, so assertShown polls until the expected order appears or gives up. sortBy opens a sort
 * dialog from the menu and picks a row in it by position.
 */
package com.velnenor.podcast.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.BrowserActivity;
import com.velnenor.podcast.provider.PodcastProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private int add(Uri uri, String title, long date, String... more) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", "http://127.0.0.1/" + title);
        values.put("date", date);
        for (int i = 0; i < more.length; i += 2) {
            values.put(more[i], more[i + 1]);
        }
        return (int) ContentUris.parseId(mApp.getContentResolver().insert(uri, values));
    }

    private static List<String> titles(AdapterView<?> view) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++) {
            // Only Cursor items are read, so rows that are not backed by the cursor are skipped.
            Object item = view.getItemAtPosition(i);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                titles.add(c.getString(c.getColumnIndex("title")));
            }
        }
        return titles;
    }

    /** Waits up to 5 s for the loader to show the titles in the order given. */
    private static void assertShown(AdapterView<?> view, String... expected) throws InterruptedException {
        // Up to 100 tries of 50 ms, about 5 s. Each sleep gives the loader's thread time to
        // finish, and the idle then delivers its result on the main looper.
        for (int tries = 0; tries < 100 && !titles(view).equals(Arrays.asList(expected)); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeats the comparison with assertEquals, so a timeout fails with both lists in the
        // message.
        assertEquals(Arrays.asList(expected), titles(view));
    }

    private static void sortBy(BrowserActivity activity, int menuItem, int choice) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Lets the dialog the menu item opens be shown before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
    }

    @Test
    public void sortingChannelsStoresTheOrderAndReloads() throws Exception {
        // Registered before the inserts, which go through it.
        Robolectric.setupContentProvider(PodcastProvider.class, PodcastProvider.AUTHORITY);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Skips the first-run consent dialog, so it does not open over the browser.
        prefs.edit().putBoolean("show_data_usage", false).commit();
        // The channels are inserted as Beta, Alpha, Gamma with dates 1, 3, 2. The expected Gamma,
        // Alpha, Beta is the reverse of the insert order, not of the dates, which would give
        // Alpha, Gamma, Beta.
        add(PodcastProvider.getChannelsUri(), "Beta", 1);
        // Alpha's id is kept as the episodes' channel_id and as the id for the grid click.
        int alpha = add(PodcastProvider.getChannelsUri(), "Alpha", 3);
        add(PodcastProvider.getChannelsUri(), "Gamma", 2);
        // Dates 10 and 20 give Newer before Older by default, and the reverse under
        // published_oldest.
        add(PodcastProvider.getEpisodesUri(), "Older", 10, "channel_id", String.valueOf(alpha));
        add(PodcastProvider.getEpisodesUri(), "Newer", 20, "channel_id", String.valueOf(alpha));
        BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
        AdapterView<?> grid = activity.findViewById(R.id.podcast_grid);
        // Newest subscription first.
        assertShown(grid, "Gamma", "Alpha", "Beta");

        // The fifth entry of the channel sort dialog is stored as title_a_to_z.
        sortBy(activity, R.id.podcast_action_sort_channels, 4);
        assertEquals("title_a_to_z", prefs.getString("channel_sort_order", null));
        assertShown(grid, "Alpha", "Beta", "Gamma");

        // After the sort, Alpha is at position 0, and its id is passed as the row id.
        grid.performItemClick(null, 0, alpha);
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> episodes = activity.findViewById(android.R.id.list);
        assertShown(episodes, "Newer", "Older");
        // The second entry of the episode sort dialog is stored as published_oldest.
        sortBy(activity, R.id.podcast_action_sort_episodes, 1);
        assertEquals("published_oldest", prefs.getString("episode_sort_order", null));
        assertShown(episodes, "Older", "Newer");
    }
}
