package com.velnenor.podcast.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velnenor.podcast.opml.ObserverService;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.stubs.media.MediaStoreProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part for the feed tests: RSS 2.0 feeds served from 127.0.0.1, a Wi-Fi connection,
 * data usage accepted, and the system's side of starting the update service.
 */
public final class FeedHost {

    /**
     * The system's binding of ObserverService: the service gets the very intent the app bound with,
     * result receiver included. Robolectric only hands back a binder registered in advance.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ObserverBinding extends ShadowContextImpl {
        public static int sBinds;

        @Override
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (intent.getComponent() == null
                    || !ObserverService.class.getName().equals(intent.getComponent().getClassName())) {
                return super.bindService(intent, connection, flags);
            }
            IBinder binder = Robolectric.buildService(ObserverService.class, intent).create().get().onBind(intent);
            sBinds++;
            new Handler(Looper.getMainLooper()).post(
                    () -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        }
    }

    public final Application mContext = RuntimeEnvironment.getApplication();
    /** Path to body; a path without a body answers 404. */
    public final Map<String, String> mBodies = new ConcurrentHashMap<>();
    /** A path in here holds its answer until the latch opens. */
    public final Map<String, CountDownLatch> mGates = new ConcurrentHashMap<>();
    public final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public FeedHost() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mRequests.add(path);
            CountDownLatch gate = mGates.get(path);
            if (gate != null) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String body = mBodies.get(path);
            byte[] bytes = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new PodcastSettings(mContext).enableDataUsage(true);
        // As on a device, unbinding does not call the client's onServiceDisconnected.
        shadowOf(mContext).setUnbindServiceCallsOnServiceDisconnected(false);
        // The system creates the providers on the main thread at start; Robolectric would at first
        // use, on any thread.
        Robolectric.setupContentProvider(PodcastProvider.class, PodcastProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** Serves an RSS 2.0 feed at path; each item is named by its guid, the last one newest. */
    public String serve(String path, String title, String... guids) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>")
                .append(title).append("</title>");
        for (int i = 0; i < guids.length; i++) {
            sb.append("<item><title>").append(guids[i]).append("</title><guid>").append(guids[i])
                    .append("</guid><pubDate>0").append(i + 1).append(" Jan 2024 10:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(url("/" + guids[i] + ".mp3"))
                    .append("\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        mBodies.put(path, sb.append("</channel></rss>").toString());
        return url(path);
    }

    /** Starts the service with an intent, as the system does, and waits until it stops itself. */
    public PodcastUpdateService start(Intent intent) {
        ServiceController<PodcastUpdateService> c =
                Robolectric.buildService(PodcastUpdateService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
        return c.get();
    }

    /** A running update service that the app's binds reach, as the system's binding would. */
    public PodcastUpdateService bindUpdateService() {
        PodcastUpdateService service = Robolectric.buildService(PodcastUpdateService.class).create().get();
        Intent intent = new Intent(mContext, PodcastUpdateService.class);
        shadowOf(mContext).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mContext, PodcastUpdateService.class), service.onBind(intent));
        return service;
    }

    /** The next intent the app started the update service with (other services are skipped). */
    public Intent nextStartedUpdateService() {
        Intent intent;
        do {
            intent = shadowOf(mContext).getNextStartedService();
        } while (intent != null
                && !PodcastUpdateService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    public static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), PodcastUpdateService.class).setAction(action);
    }

    /** Runs the main looper until done holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The id of the channel subscribed from url, or -1. */
    public int channelId(String url) {
        try (Cursor c = mContext.getContentResolver().query(PodcastProvider.getChannelsUri(),
                new String[] {"_id"}, "_data=?", new String[] {url}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    public int channelCount() {
        try (Cursor c = mContext.getContentResolver().query(PodcastProvider.getChannelsUri(),
                null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Guid to status of a channel's episodes. */
    public Map<String, String> episodes(int channelId) {
        Map<String, String> map = new HashMap<>();
        try (Cursor c = mContext.getContentResolver().query(PodcastProvider.getEpisodesUri(channelId),
                new String[] {"guid", "status"}, null, null, null)) {
            while (c.moveToNext()) {
                map.put(c.getString(0), c.getString(1));
            }
        }
        return map;
    }

    public Notification notification(int id) {
        return shadowOf(mContext.getSystemService(NotificationManager.class)).getNotification("Podcast", id);
    }

    public String text(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    public ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(mContext.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }
}
