/*
 * Checks UpdateServiceBridge against a bound PodcastUpdateService. A feed is subscribed through
 * AppHost and then served with changed items. A gate holds the server's answer, so the bridge's
 * refreshing state can be seen mid-refresh. The gate is then released, and the test checks the end
 * state and the episodes the refresh left.
 */
package com.velnenor.podcast.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.velnenor.podcast.AppHost;
import com.velnenor.podcast.feed.PodcastUpdateService;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceBridgeTest {

    @Test
    public void startRefreshUpdatesTheChannelAndReportsItsState() throws Exception {
        AppHost host = new AppHost().online();
        String url = host.serve("/a.xml", "A", "a1", "a2");
        host.start(AppHost.intent(PodcastUpdateService.ACTION_SUBSCRIBE_FEED).setData(Uri.parse(url)));
        int id = host.channelId(url);

        // The system binds the bridge to the update service.
        PodcastUpdateService service = host.bindUpdateService();
        UpdateServiceBridge bridge = new UpdateServiceBridge(host.mContext);
        CopyOnWriteArrayList<Integer> changes = new CopyOnWriteArrayList<>();
        bridge.setListener(new UpdateServiceBridge.SubscribeListener() {
            @Override
            public void onSubscribeCompleted(boolean result) {
            }

            @Override
            public void onRefreshChanged(int channelId) {
                changes.add(channelId);
            }
        });

        // a1 leaves the feed and a3 is new; the answer waits until the state has been seen.
        CountDownLatch gate = new CountDownLatch(1);
        // The server holds its /a.xml answer until the latch counts down.
        host.mGates.put("/a.xml", gate);
        host.serve("/a.xml", "A", "a2", "a3");
        // Cleared so that the wait below sees only the fetch made by this refresh.
        host.mRequests.clear();
        bridge.startRefresh(id);
        // The first change reports that the refresh started, and the request shows the fetch is
        // waiting at the gate.
        AppHost.waitFor(() -> changes.size() == 1 && host.mRequests.contains("/a.xml"));
        assertTrue(bridge.isRefreshing(id));
        assertArrayEquals(new int[] {id}, bridge.getRefreshList());
        gate.countDown();
        // The second change reports that the refresh ended.
        AppHost.waitFor(() -> changes.size() == 2);

        assertFalse(bridge.isRefreshing(id));
        Map<String, String> episodes = host.episodes(id);
        // Two episodes remain because a1 left the feed; the new a3 is stored as "pending".
        assertEquals(2, episodes.size());
        assertEquals("pending", episodes.get("a3"));
        bridge.release();
        // After the bridge releases and the service is unbound, the service stops itself.
        service.onUnbind(null);
        AppHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
        host.stop();
    }
}
