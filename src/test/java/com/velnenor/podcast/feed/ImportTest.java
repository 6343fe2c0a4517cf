package com.velnenor.podcast.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velnenor.podcast.opml.OpmlFile;
import com.velnenor.podcast.opml.OpmlUpdater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * IMPORT_FEEDS and CANCEL_IMPORT through the update service's binder, as UpdateServiceBridge
 * calls them for ImportToastService.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private FeedHost mHost;
    private PodcastUpdateService mService;
    private IPodcastUpdateService mBinder;
    private final Intent mBindIntent = FeedHost.intent(null);
    private final List<Boolean> mSubscribed = new CopyOnWriteArrayList<>();
    private final List<Boolean> mImported = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mHost = new FeedHost();
        mService = Robolectric.buildService(PodcastUpdateService.class).create().get();
        mBinder = IPodcastUpdateService.Stub.asInterface(mService.onBind(mBindIntent));
        mBinder.registerCallback(new IPodcastUpdateServiceCallback.Stub() {
            @Override
            public void onSubscribeCompleted(boolean result) {
                mSubscribed.add(result);
            }

            @Override
            public void onImportOpmlCompleted(boolean result) {
                mImported.add(result);
            }

            @Override
            public void onUpdateChanged(int channelId) {
            }

            @Override
            public void onUpdatesChanged() {
            }
        });
    }

    @After
    public void tearDown() {
        // The client unbinds; the service stops once its tasks are done.
        mService.onUnbind(mBindIntent);
        FeedHost.waitFor(() -> shadowOf(mService).isStoppedBySelf());
        mHost.stop();
    }

    private OpmlFile opml(String name, String... outlines) throws IOException {
        File file = new File(mHost.mContext.getFilesDir(), name);
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?><opml version=\"1.0\"><head/><body>"
                + String.join("", outlines) + "</body></opml>").getBytes(StandardCharsets.UTF_8));
        return new OpmlFile(file.getPath(), String.valueOf(file.lastModified()));
    }

    private static String outline(String url) {
        return "<outline type=\"rss\" text=\"t\" xmlUrl=\"" + url + "\"/>";
    }

    @Test
    public void importSubscribesEveryNewFeedOfTheFilesAndRecordsThem() throws Exception {
        String a = mHost.serve("/a.xml", "A", "a1");
        String b = mHost.serve("/b.xml", "B", "b1");
        String c = mHost.serve("/c.xml", "C", "c1");
        new FeedUpdater(mHost.mContext).subscribeChannel(c);
        List<OpmlFile> files = Arrays.asList(
                opml("one.opml", "<outline text=\"group\">" + outline(a) + "</outline>", outline(c)),
                opml("two.opml", outline(b), outline(a)));

        mBinder.importFeeds(files);
        FeedHost.waitFor(() -> !mImported.isEmpty());

        assertEquals(Collections.singletonList(true), mImported);
        assertEquals(Arrays.asList(true, true), mSubscribed);
        assertEquals(3, mHost.channelCount());
        // The subscribed feed and the repeated one are fetched once each.
        assertEquals(1, Collections.frequency(mHost.mRequests, "/a.xml"));
        assertEquals(1, Collections.frequency(mHost.mRequests, "/c.xml"));
        assertFalse(mBinder.isImporting());
        OpmlUpdater opmlUpdater = new OpmlUpdater(mHost.mContext);
        for (OpmlFile file : files) {
            assertEquals(OpmlUpdater.STATUS.IMPORTED, opmlUpdater.importStatus(file));
        }
    }

    @Test
    public void cancelStopsTheImportBeforeTheNextFeed() throws Exception {
        String a = mHost.serve("/a.xml", "A", "a1");
        String b = mHost.serve("/b.xml", "B", "b1");
        CountDownLatch gate = new CountDownLatch(1);
        mHost.mGates.put("/a.xml", gate);
        OpmlFile file = opml("one.opml", outline(a), outline(b));

        mBinder.importFeeds(Collections.singletonList(file));
        FeedHost.waitFor(() -> mHost.mRequests.contains("/a.xml"));
        assertTrue(mBinder.isImporting());
        mBinder.cancelImport();
        ShadowLooper.idleMainLooper();
        assertFalse(mBinder.isImporting());
        gate.countDown();
        FeedHost.waitFor(() -> !mImported.isEmpty());

        assertEquals(Collections.singletonList(false), mImported);
        assertEquals(1, mHost.channelCount());
        assertFalse(mHost.mRequests.contains("/b.xml"));
        assertEquals(OpmlUpdater.STATUS.NEW, new OpmlUpdater(mHost.mContext).importStatus(file));
    }
}
