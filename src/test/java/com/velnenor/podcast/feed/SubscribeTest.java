/*
 * Drives subscriptions through the update service's subscribe action and through the browser
 * activities, checking the stored channel and episode rows, the notification text, the alarm, the
 * boot receiver and the failure cases. subscribe starts the service with the feed URL as intent
 * data. The two browser tests run under the ObserverBinding shadow. One binds a live update
 * service and feeds it the queued starts by hand. The other makes a first subscribe fail on a
 * closed port, then serves the feed from a separate local HTTP server on that same port for the
 * retry.
 */
package com.velnenor.podcast.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import com.velnenor.podcast.AppHost;
import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.BrowserActivity;
import com.velnenor.podcast.browser.EntryActivity;
import com.velnenor.podcast.settings.PodcastSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @Rule
    public final AppHost mHost = new AppHost().online();

    private void subscribe(String url) {
        mHost.start(AppHost.intent(PodcastUpdateService.ACTION_SUBSCRIBE_FEED).setData(Uri.parse(url)));
    }

    @Test
    public void subscribeFillsTablesNotifiesAndArmsTheAlarm() {
        String url = mHost.serve("/show.xml", "Show", "old", "new");
        subscribe(url);

        int id = mHost.channelId(url);
        Map<String, String> episodes = mHost.episodes(id);
        // Subscribing stores both served episodes but marks only "new" pending, while "old" stays
        // online.
        assertEquals(2, episodes.size());
        assertEquals("pending", episodes.get("new"));
        assertEquals("online", episodes.get("old"));
        assertEquals(mHost.mContext.getString(R.string.podcast_notification_2nd_subscription_success_txt),
                mHost.text(id));
        // The first channel arms the periodic update, one day ahead by default.
        ShadowAlarmManager.ScheduledAlarm alarm = mHost.alarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm check here allows a minute of slack around the one-day trigger time.
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs(), 60000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mHost.mContext.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mHost.mContext, PodcastBootReceiver.class)));
    }

    @Test
    @Config(shadows = AppHost.ObserverBinding.class)
    public void viewOfAFeedSubscribesThroughTheBrowserAlsoWhenItReachesARunningEntry() {
        // Marks the data-usage question as already answered before any browser activity starts.
        new PodcastSettings(mHost.mContext).setShowDataUsage(false);
        // Binding yields the live service instance whose onStartCommand the loop below calls
        // directly.
        PodcastUpdateService service = mHost.bindUpdateService();
        String url = mHost.serve("/show.xml", "Show", "old", "new");
        // The entry activity is first set up on another URL and its started activity discarded, so
        // the next view intent reaches an entry that is already running.
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mHost.url("/first.xml")))).setup();
        shadowOf(entry.get()).getNextStartedActivity();
        entry.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The browser intent started for the second URL carries that URL in EXTRA_SUBSCRIBE_URI.
        Intent browser = shadowOf(entry.get()).getNextStartedActivity();
        assertEquals(url, browser.getStringExtra(EntryActivity.EXTRA_SUBSCRIBE_URI));

        Robolectric.buildActivity(BrowserActivity.class, browser).setup();
        // The system delivers the browser's service starts to the running update service.
        for (Intent start; (start = mHost.nextStartedUpdateService()) != null; ) {
            service.onStartCommand(start, 0, 1);
        }
        // Subscription completes asynchronously, so the test polls for it; the channelId check
        // comes first because the notification is looked up by that id.
        AppHost.waitFor(() -> mHost.channelId(url) >= 0 && mHost.notification(mHost.channelId(url)) != null);
        assertEquals("pending", mHost.episodes(mHost.channelId(url)).get("new"));
    }

    @Test
    @Config(shadows = AppHost.ObserverBinding.class)
    public void retryTapOfAFailedSubscriptionSubscribesInTheRunningBrowser() throws IOException {
        new PodcastSettings(mHost.mContext).setShowDataUsage(false);
        ActivityController<BrowserActivity> browser =
                Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Nothing listens on a port that was just released, so the first subscribe fails as
        // network unavailable, notified under id -1.
        int port = freePort();
        String url = "http://127.0.0.1:" + port + "/show.xml";
        subscribe(url);
        assertEquals(mHost.mContext.getString(R.string.podcast_notification_2nd_network_unavailable_txt),
                mHost.text(-1));
        // The failure notification's content intent is the retry, replayed later through
        // EntryActivity.
        Intent retry = shadowOf(mHost.notification(-1).contentIntent).getSavedIntent();

        // The network is back: the feed is served at the failed URL.
        byte[] feed = mHost.mBodies.get(new URL(mHost.serve("/show.xml", "Show", "old", "new")).getPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/show.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            // EntryActivity turns the retry into a browser intent, which is delivered to the
            // already running browser with newIntent.
            browser.newIntent(shadowOf(Robolectric.buildActivity(EntryActivity.class, retry).setup().get())
                    .getNextStartedActivity());
            mHost.idleUntil(() -> mHost.channelId(url) >= 0 && mHost.notification(mHost.channelId(url)) != null);
        } finally {
            // The server is stopped in finally, so the port is released even when the wait fails.
            server.stop(0);
        }
        assertEquals(mHost.mContext.getString(R.string.podcast_notification_2nd_subscription_success_txt),
                mHost.text(mHost.channelId(url)));
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed again so the caller
     * can use that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void failedSubscriptionsNotifyAndAddNoChannel() throws IOException {
        int freePort = freePort();
        // An HTML page served successfully gives the unknown-error case, distinct from a missing
        // path (invalid URL) and a closed port (network unavailable).
        mHost.mBodies.put("/page.html", "<html><body>not a feed</body></html>".getBytes());
        Object[][] cases = {
                {mHost.url("/missing.xml"), R.string.podcast_notification_2nd_invalid_url_txt},
                {mHost.url("/page.html"), R.string.podcast_notification_2nd_unknown_error_txt},
                {"http://127.0.0.1:" + freePort + "/feed.xml",
                        R.string.podcast_notification_2nd_network_unavailable_txt},
        };
        for (Object[] c : cases) {
            subscribe((String) c[0]);
            // A failed new URL is notified under id -1.
            assertEquals((String) c[0], mHost.mContext.getString((Integer) c[1]), mHost.text(-1));
        }
        // With no channel stored after any failure, no periodic alarm is armed either.
        assertEquals(0, mHost.channelCount());
        assertNull(mHost.alarm());
    }
}
