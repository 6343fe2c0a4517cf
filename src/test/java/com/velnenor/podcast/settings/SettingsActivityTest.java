/*
 * Exercises the settings screen: it picks values in the list dialogs, checks what they store, and
 * checks that unchecking data usage greys the settings that depend on it. openSettings turns
 * consent on and builds the activity before each test, so the dependent settings start enabled.
 * click() taps a preference's row in the list and is also used by DataUsageConsentTest; choose()
 * taps a row in the latest dialog. Both idle the main looper so that the preference writes and
 * posted work finish before the asserts.
 */
package com.velnenor.podcast.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnenor.podcast.R;
import com.velnenor.podcast.feed.PodcastUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences mPrefs;
    private PreferenceFragment mFragment;

    @Before
    public void openSettings() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        mPrefs.edit().putBoolean("data_usage", true).commit();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        mFragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Clicks the preference's row in the settings list, as a tap would. */
    static void click(PreferenceFragment fragment, String key) {
        // The list has the standard android.R.id.list id, inside the fragment's view.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is compared by identity with the preference object, so the caller
            // does not need to know the row's position. The position is passed as both position
            // and id.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row holds that preference, for example when the key is not on the
        // screen.
        throw new AssertionError("no row " + key);
    }

    /**
     * getLatestDialog is the dialog shown most recently, so this must follow the click that opens
     * it. index counts from the dialog list's first row.
     */
    private static void choose(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preferencesStoreTheirValues() {
        assertEquals("1.0", mFragment.findPreference("app_version").getSummary());

        click(mFragment, "auto_update");
        // The third entry of the auto_update list is stored as "weekly".
        choose(2);
        assertEquals("weekly", mPrefs.getString("auto_update", null));
        // getNextStartedService returns the oldest unread start. This test starts no other service
        // first, so this is the start that changing auto_update caused.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PodcastUpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.velnenor.podcast.action.SET_SCHEDULER", service.getAction());

        click(mFragment, "auto_download");
        // The third auto_download entry stores "three", the same value the auto-download dialog
        // stores for its third choice.
        choose(2);
        assertEquals("three", mPrefs.getString("auto_download", null));

        // The box starts unchecked with no stored value, so a single tap stores true.
        click(mFragment, "mobile_usage_auto_download");
        assertTrue(mPrefs.getBoolean("mobile_usage_auto_download", false));

        // With three episodes downloaded, keeping only one or two is greyed out.
        click(mFragment, "keep_episodes");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.settings_dialog_keep_episodes_listview);
        // Every position below is offset by the header rows, as in the auto-download dialog.
        int headers = list.getHeaderViewsCount();
        assertFalse(list.getAdapter().isEnabled(headers + 2));
        assertFalse(list.getAdapter().isEnabled(headers + 3));
        assertTrue(list.getAdapter().isEnabled(headers + 4));
        // Tapping an enabled row stores its value and closes the dialog with no button press, as
        // the last assertion checks.
        list.performItemClick(null, headers + 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("five", mPrefs.getString("keep_episodes", null));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void uncheckingDataUsageDisablesTheDependentSettings() {
        // auto_update starts enabled because openSettings stored data_usage as true.
        assertTrue(mFragment.findPreference("auto_update").isEnabled());
        // Unlike checking, unchecking opens no confirmation dialog: one tap stores false and greys
        // the four dependent settings.
        click(mFragment, "data_usage_tentative");
        assertFalse(mPrefs.getBoolean("data_usage", true));
        assertFalse(mFragment.findPreference("auto_update").isEnabled());
        assertFalse(mFragment.findPreference("auto_download").isEnabled());
        assertFalse(mFragment.findPreference("mobile_usage_auto_download").isEnabled());
        assertFalse(mFragment.findPreference("keep_episodes").isEnabled());
    }
}
