/*
 * Checks that an update-feed start whose intent names no channel refreshes every subscribed
 * channel and reports them all in one notification. Two feeds are served and subscribed, then
 * served again with one extra episode each, so the added episodes are the only ones that can come
 * out pending.
 */
package com.velnenor.podcast.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.velnenor.podcast.AppHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshAllTest {

    @Rule
    public final AppHost mHost = new AppHost().online();

    @Test
    public void updateFeedWithoutIdRefreshesEveryChannelWithOneNotification() {
        String a = mHost.serve("/a.xml", "A", "a1");
        String b = mHost.serve("/b.xml", "B", "b1");
        FeedUpdater updater = new FeedUpdater(mHost.mContext);
        updater.subscribeChannel(a);
        updater.subscribeChannel(b);
        // Serving the same paths again with one more episode makes a2 and b2 the only entries that
        // did not exist at subscribe time.
        mHost.serve("/a.xml", "A", "a1", "a2");
        mHost.serve("/b.xml", "B", "b1", "b2");

        // The intent carries no data URI, which is the case under test: no single channel is
        // named.
        mHost.start(AppHost.intent(PodcastUpdateService.ACTION_UPDATE_FEED));

        assertEquals("pending", mHost.episodes(mHost.channelId(a)).get("a2"));
        assertEquals("pending", mHost.episodes(mHost.channelId(b)).get("b2"));
        List<Notification> all =
                shadowOf(mHost.mContext.getSystemService(NotificationManager.class)).getAllNotifications();
        // Both channels share one notification, not one each.
        assertEquals(1, all.size());
        CharSequence[] lines = all.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The text lines list B before A, the reverse of the order in which the channels were
        // subscribed.
        assertEquals(Arrays.asList("B", "A"), Arrays.asList(lines[0].toString(), lines[1].toString()));
    }
}
