/*
 * Drives the auto-download dialog that the browser shows when it is started with the init-setting
 * extra. It checks what each way of closing the dialog leaves in the default shared preferences,
 * and whether a start of the auto-download service is requested. The @Before method registers the
 * podcast provider, puts the network in a disconnected mobile state and writes the consent
 * preferences. It then builds the activity and finds the dialog fragment by its tag, and each test
 * acts on that fragment. The @After method turns the tracker singleton off so that its state does
 * not carry into the next test.
 */
package com.velnenor.podcast.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadDialogTest {

    /**
     * The same default store the activity writes to, so the assertions can read what the dialog
     * stored.
     */
    private final SharedPreferences mPrefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private DialogFragment mDialog;

    @Before
    public void openBrowserAfterSubscribing() {
        Robolectric.setupContentProvider(PodcastProvider.class, PodcastProvider.AUTHORITY);
        // The mobile network is down, so the browser starts no OPML scan.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // Consent on and show_data_usage off are what answering the consent dialog leaves (see
        // DataUsageConsentTest), so only the auto-download dialog is left to answer.
        mPrefs.edit().putBoolean("data_usage", true).putBoolean("show_data_usage", false).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("com.velnenor.podcast.extra.INIT_SETTING", true);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Runs the work posted to the main looper during setup, so any fragment transaction has
        // run before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        mDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("auto_download_dialog");
    }

    @After
    public void stopTracker() {
        // Passing null with false turns the tracker singleton off, so it does not stay on for the
        // next test.
        PodcastTracker.getInstance().enableTracker(null, false);
    }

    /**
     * Reads ShadowApplication's queue of started services until it finds the auto-download action
     * or the queue is empty. Each intent read is removed from the queue, so a second call sees
     * only services started after the first call.
     */
    private static boolean autoDownloadStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null;) {
            if ("com.velnenor.podcast.action.START_AUTO_DOWNLOAD".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void okStoresTheChoiceAndStartsAutoDownload() {
        ListView list = mDialog.getDialog().findViewById(R.id.settings_dialog_auto_download_listview);
        // Positions in the list include header rows, so headers + 2 is the third choice. With no
        // headers that is position 2, which is stored as "three".
        int headers = list.getHeaderViewsCount();
        list.performItemClick(null, headers + 2, 0);
        // The footer after the four choices and a divider holds the mobile-network check box.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(headers + 5, null, list);
        ((CheckBox) footer.getChildAt(0)).setChecked(true);
        ((AlertDialog) mDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, so the preference writes and the service start happen
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("three", mPrefs.getString("auto_download", null));
        // The default of true makes the assertion fail if the key was never written, not only if
        // it was written as true.
        assertFalse(mPrefs.getBoolean("init_auto_download", true));
        assertTrue(mPrefs.getBoolean("mobile_usage_auto_download", false));
        assertTrue(autoDownloadStarted());
    }

    @Test
    public void cancelStoresThatItWasShown() {
        // Cancelling is the back-key path, which is distinct from either button.
        mDialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling still records that the dialog was shown, and auto-download still starts with
        // whatever setting was already stored.
        assertFalse(mPrefs.getBoolean("init_auto_download", true));
        assertTrue(autoDownloadStarted());
    }
}
