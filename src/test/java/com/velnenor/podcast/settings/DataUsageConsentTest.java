/*
 * Checks the data-usage consent dialog in two places: answered on the browser's first run, and the
 * confirmation it asks for when data usage is checked in the settings screen. Each test starts its
 * activity itself, so a test can write preferences before the activity reads them. answer() finds
 * the dialog fragment by tag, clicks a button and idles the main looper. optionsMenu() builds a
 * fresh menu, so the tests can read whether its items are enabled. The tracker singleton is turned
 * off after every test.
 */
package com.velnenor.podcast.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;

import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.BrowserActivity;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.tracker.PodcastTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DataUsageConsentTest {

    private final SharedPreferences mPrefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void createProvider() {
        // The device creates providers on the main thread at start; Robolectric would do it on the loader's thread.
        Robolectric.setupContentProvider(PodcastProvider.class, PodcastProvider.AUTHORITY);
    }

    @After
    public void stopTracker() {
        // The tracker is a singleton that outlives the test, so it is switched off here whatever
        // the test turned on.
        PodcastTracker.getInstance().enableTracker(null, false);
    }

    /** Answers the data-usage dialog that the activity shows, with the button given. */
    private static void answer(Activity activity, int button) {
        // If no fragment has this tag, the call on the null fragment throws and the test fails.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("data_usage_dialog");
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        // Runs the work the click posted, so the preference writes and any re-enabling of items
        // have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu as the platform builds it for the action bar. */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // The enabled state read from the items is whatever the activity sets while it fills this
        // menu; a new menu is built on each call.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    @Test
    public void acceptingOnFirstRunTurnsDataUsageAndTrackerOn() {
        // No preferences are written first, so this is the first run, on which the consent dialog
        // is shown.
        BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
        answer(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(mPrefs.getBoolean("data_usage", false));
        // show_data_usage ends false after either answer, so the dialog is not shown on the next
        // start.
        assertFalse(mPrefs.getBoolean("show_data_usage", true));
        assertTrue(PodcastTracker.getInstance().isInitialized());
        assertTrue(optionsMenu(activity).findItem(R.id.podcast_action_store).isEnabled());
    }

    @Test
    public void decliningOnFirstRunLeavesThemOffAndGreysStoreAndRefresh() {
        BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
        answer(activity, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(mPrefs.getBoolean("data_usage", true));
        assertFalse(mPrefs.getBoolean("show_data_usage", true));
        // The tracker is only initialized when the user accepts.
        assertFalse(PodcastTracker.getInstance().isInitialized());
        Menu menu = optionsMenu(activity);
        assertFalse(menu.findItem(R.id.podcast_action_store).isEnabled());
        assertFalse(menu.findItem(R.id.podcast_action_refresh).isEnabled());
    }

    @Test
    public void checkingDataUsageInSettingsAsksFirst() {
        // With show_data_usage off, no consent dialog opens on start, and data_usage is still
        // unset, so the settings box starts unchecked.
        mPrefs.edit().putBoolean("show_data_usage", false).commit();
        BrowserActivity browser = Robolectric.setupActivity(BrowserActivity.class);
        shadowOf(browser).clickMenuItem(R.id.podcast_action_settings);
        // The shadow records the started activity instead of launching it, so the test builds
        // SettingsActivity itself from that intent.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference("data_usage_tentative");
        // Checking the box only opens the dialog; the box stays unchecked until the user confirms.
        SettingsActivityTest.click(fragment, "data_usage_tentative");
        assertFalse(box.isChecked());
        // The settings screen shows the dialog under the same tag as the browser, so answer()
        // works for both activities.
        answer(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(mPrefs.getBoolean("data_usage", false));
        assertTrue(box.isChecked());
        // auto_update is enabled only once data_usage has become true.
        assertTrue(fragment.findPreference("auto_update").isEnabled());
    }
}
