/*
 * Drives the whole app once under Robolectric and prints what a user would see. It resolves and
 * builds the package's launcher activity, accepts the data-usage dialog and idles until the
 * channel grid or its empty view shows. With a non-empty feed property it builds the activity that
 * resolves an RSS ACTION_VIEW, then builds BrowserActivity from the intent that activity started.
 * It then waits for a notification, prints the grid and, if any channel exists, opens the first
 * one and prints its episodes. Without the property it prints the launcher screen's grid.
 */
package com.velnenor.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.podcast.browser.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app from its launcher under Robolectric, answers the first-run data-usage dialog, hands an
 * optional feed URL (-Dfeed=URL) to the app as ACTION_VIEW through EntryActivity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Limiting the launcher query to the app's own package keeps resolveActivity from matching
        // another app's launcher; the matched activity class is then loaded by name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo home = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Activity screen = Robolectric.buildActivity(
                Class.forName(home.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // The first run is expected to show the data-usage dialog under this tag, and clicking its
        // positive button accepts data usage.
        DialogFragment dataUsage = (DialogFragment) screen.getFragmentManager().findFragmentByTag("data_usage_dialog");
        ((AlertDialog) dataUsage.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Either view becoming visible means the channel list has finished loading, whether or not
        // any channel exists.
        host.idleUntil(() -> visible(screen, R.id.podcast_grid) || visible(screen, R.id.podcast_no_channels));

        String feed = System.getProperty("feed");
        if (feed != null && !feed.isEmpty()) {
            // As a browser hands on an RSS link: the URL with the feed's type.
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(feed), "application/rss+xml");
            Activity entry = Robolectric.buildActivity(Class.forName(RuntimeEnvironment.getApplication()
                    .getPackageManager().resolveActivity(view, 0).activityInfo.name).asSubclass(Activity.class), view)
                    .setup().get();
            // A VIEW from another app lands in that app's task, where the browser starts anew.
            Activity browser = Robolectric.buildActivity(BrowserActivity.class,
                    shadowOf(entry).getNextStartedActivity()).setup().get();
            NotificationManager notifications = browser.getSystemService(NotificationManager.class);
            // Waits until at least one notification is posted, then prints every posted one as its
            // title and text extras.
            host.idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            GridView grid = browser.findViewById(R.id.podcast_grid);
            // The grid reference is taken once, so the condition rereads its child count on each
            // check; the empty view ends the wait when no channel arrives.
            host.idleUntil(() -> grid.getChildCount() > 0 || visible(browser, R.id.podcast_no_channels));
            printGrid(browser);
            if (grid.getChildCount() > 0) {
                grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
                // The list exists only once the episodes fragment is attached, so the null test
                // must come first; a non-empty header title marks the channel as loaded.
                host.idleUntil(() -> browser.findViewById(android.R.id.list) != null
                        && text(browser.findViewById(android.R.id.list), R.id.podcast_episodes_header_title) != null);
                printEpisodes(browser.findViewById(android.R.id.list));
            }
        } else {
            printGrid(screen);
        }
    }

    /**
     * Each tile is built afresh with getView(i, null, grid), so every adapter item prints, not
     * only those laid out on screen; a missing badge is left off the line.
     */
    private static void printGrid(Activity screen) {
        System.out.println("== " + screen.getString(R.string.podcast_app_name_txt) + " ==");
        GridView grid = screen.findViewById(R.id.podcast_grid);
        if (grid.getCount() == 0) {
            System.out.println(screen.getString(R.string.podcast_no_podcast_txt));
        }
        for (int i = 0; i < grid.getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            String badge = text(tile, R.id.podcast_grid_item_badge);
            System.out.println(text(tile, R.id.podcast_grid_item_title) + " | "
                    + text(tile, R.id.podcast_grid_item_num_of_episodes) + (badge == null ? "" : " | new: " + badge));
        }
    }

    private static void printEpisodes(ListView list) {
        System.out.println("== " + text(list, R.id.podcast_episodes_header_title) + " | "
                + text(list, R.id.podcast_episodes_header_episodes_size) + " ==");
        // Rows from getHeaderViewsCount() up to getCount() minus the footers are the episodes;
        // with one header and two episodes, i runs over 1 and 2.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.podcast_list_item_title) + " | "
                    + text(row, R.id.podcast_list_item_pubdate) + " | " + text(row, R.id.podcast_list_item_action));
        }
    }

    private static boolean visible(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static String text(View parent, int id) {
        CharSequence text = ((TextView) parent.findViewById(id)).getText();
        // Null and empty text both come back as null, which lets callers treat an unset badge or
        // header title as absent.
        return text == null || text.length() == 0 ? null : text.toString();
    }
}
