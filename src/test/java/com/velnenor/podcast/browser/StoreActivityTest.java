/*
 * Drives StoreActivity under Robolectric. setUp serves two feeds through AppHost, turns data usage
 * on, builds the activity, and captures both the store WebView and the object registered on it as
 * "MediaGoHandle". The tests call that object's methods by reflection, as the page's script would.
 * They then wait on the provider's channel titles, on started intents, or on the WebView's last
 * loaded URL. Two more tests cover the network error dialog's buttons and closing the store when
 * data usage is off.
 */
package com.velnenor.podcast.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.velnenor.podcast.AppHost;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    /**
     * RSS template whose %s is the channel title, so titles() can tell the two subscriptions
     * apart; each feed has a single audio item with an enclosure.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>%s</title>"
            + "<item><title>One</title><guid>g1</guid>"
            + "<enclosure url=\"http://127.0.0.1:9/1.mp3\" type=\"audio/mpeg\" length=\"7\"/></item></channel></rss>";

    @Rule
    public final AppHost mHost = new AppHost();
    private ActivityController<StoreActivity> mStore;
    private WebView mView;
    private ShadowWebView mWebView;
    /**
     * The page-side interface object, reached only through call().
     */
    private Object mHandle;

    @Before
    public void setUp() throws Exception {
        mHost.mBodies.put("/a.xml", String.format(FEED, "Store Pick").getBytes(StandardCharsets.UTF_8));
        mHost.mBodies.put("/b.xml", String.format(FEED, "Typed In").getBytes(StandardCharsets.UTF_8));
        // Set before the activity is built; storeClosesWithDataUsageOff shows the store finishes
        // when this is off.
        new PodcastSettings(RuntimeEnvironment.getApplication()).enableDataUsage(true);
        mStore = Robolectric.buildActivity(StoreActivity.class).setup();
        // setup() has run the fragment transaction, so the fragment can be found by its tag here.
        mView = ((StoreFragment) mStore.get().getFragmentManager().findFragmentByTag(StoreFragment.TAG)).getWebView();
        mWebView = shadowOf(mView);
        mHandle = mWebView.getJavascriptInterface("MediaGoHandle");
    }

    /** Calls the page's JavaScript interface by name. */
    private Object call(String method, Object... args) throws Exception {
        // The first public method with a matching name is invoked, so overloads are not told apart
        // and the arguments must fit that method's parameter types.
        for (java.lang.reflect.Method m : mHandle.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(mHandle, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void pageSubscribesValidatesAndOpensWebsite() throws Exception {
        assertEquals(StoreUriFactory.getStoreUri(), mWebView.getLastLoadedUrl());

        call("SubscribeToFeed", mHost.url("/a.xml"));
        // The subscription finishes off the calling thread, so the test idles until the provider
        // lists the new channel.
        mHost.idleUntil(() -> titles().contains("Store Pick|"));
        // A completed subscribe starts BrowserActivity with the INIT_SETTING extra set to true.
        Intent back = awaitStarted();
        assertEquals(BrowserActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("com.velnenor.podcast.extra.INIT_SETTING", false));

        // The result comes back as a javascript: URL calling the named callback: "not a url" gives
        // cb(true), while the served feed gives cb(false).
        call("ValidateFeedUrl", "not a url", "cb");
        mHost.idleUntil(() -> "javascript:cb(true)".equals(mWebView.getLastLoadedUrl()));
        call("ValidateFeedUrl", mHost.url("/b.xml"), "cb");
        mHost.idleUntil(() -> "javascript:cb(false)".equals(mWebView.getLastLoadedUrl()));
        // Validating a served feed also subscribes it; titles are in _id order, so the store pick
        // comes first.
        assertEquals("Store Pick|Typed In|", titles());
        assertEquals(BrowserActivity.class.getName(), awaitStarted().getComponent().getClassName());

        call("OpenFeedWebsite", "http://127.0.0.1:9/site");
        // Opening the website starts the view intent at once, so no wait is needed.
        Intent site = shadowOf(mStore.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://127.0.0.1:9/site", site.getDataString());

        assertEquals(true, call("IsWelcomeDialogVisible"));
        call("SetWelcomeDialogVisible", false);
        assertFalse(new PodcastSettings(RuntimeEnvironment.getApplication()).getShowWelcome());
        assertEquals(false, call("IsWelcomeDialogVisible"));
    }

    @Test
    public void lostConnectionOrPageErrorShowsNetworkErrorDialogWhoseRetryReloadsAndCancelCloses() throws Exception {
        // The active network is kept so that it can be restored before Retry is pressed.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clearing the active network and broadcasting the change is what brings up the dialog
        // here.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AlertDialog dialog = awaitNetworkErrorDialog();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Loading a blank page first means the next assertion can only pass if Retry itself loaded
        // the store URI.
        mView.loadUrl("about:blank");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(StoreUriFactory.getStoreUri(), mWebView.getLastLoadedUrl());

        // Once the page has loaded, a page error's Retry reloads too.
        call("IsWelcomeDialogVisible");
        mView.loadUrl("about:blank");
        // A page error reported through the WebViewClient opens the same dialog as a lost
        // connection.
        mWebView.getWebViewClient().onReceivedError(mView, -2, "offline", StoreUriFactory.getStoreUri());
        click(awaitNetworkErrorDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(StoreUriFactory.getStoreUri(), mWebView.getLastLoadedUrl());

        mWebView.getWebViewClient().onReceivedError(mView, -2, "offline", StoreUriFactory.getStoreUri());
        click(awaitNetworkErrorDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Cancel on the error dialog finishes the store activity.
        assertTrue(mStore.get().isFinishing());
    }

    @Test
    public void storeClosesWithDataUsageOff() {
        new PodcastSettings(RuntimeEnvironment.getApplication()).enableDataUsage(false);
        // Cycling pause and resume makes the activity check the data-usage setting again.
        mStore.pause().resume();
        assertTrue(mStore.get().isFinishing());
    }

    private AlertDialog awaitNetworkErrorDialog() {
        mHost.idleUntil(() -> mStore.get().getFragmentManager().findFragmentByTag("network_error_dialog") != null);
        return (AlertDialog) ((DialogFragment) mStore.get().getFragmentManager()
                .findFragmentByTag("network_error_dialog")).getDialog();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Waits until the dialog fragment is removed, so a later awaitNetworkErrorDialog cannot
        // return the dismissed dialog.
        mHost.idleUntil(() -> mStore.get().getFragmentManager().findFragmentByTag("network_error_dialog") == null);
    }

    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent. getNextStartedActivity takes it off
        // the queue, so each call returns the next start.
        mHost.idleUntil(() -> (started[0] = shadowOf(mStore.get()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String titles() {
        StringBuilder titles = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PodcastProvider.getChannelsUri(), new String[] {"title"}, null, null, "_id")) {
            while (c.moveToNext()) {
                titles.append(c.getString(0)).append('|');
            }
        }
        return titles.toString();
    }
}
