package com.velnenor.podcast;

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
import com.velnenor.picnic.ImageServer;
import com.velnenor.podcast.feed.PodcastUpdateService;
import com.velnenor.podcast.opml.ObserverService;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.stubs.media.MediaStoreProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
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
 * The host's part under Robolectric: the media provider stand-in, HTTP (RSS 2.0 feeds among
 * it) from 127.0.0.1, and the system's delivery of PodcastUpdateService's starts and of the app's service binds,
 * which Robolectric only records. As a test's @Rule it stops its HTTP server after the test.
 */
public final class AppHost extends ExternalResource {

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
    public final Map<String, byte[]> mBodies = new ConcurrentHashMap<>();
    /** A path in here holds its answer until the latch opens. */
    public final Map<String, CountDownLatch> mGates = new ConcurrentHashMap<>();
    public final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;
    private ServiceController<PodcastUpdateService> mUpdateService;

    /** Registers the providers, serves mBodies and lets binds of PodcastUpdateService reach one running instance. */
    public AppHost() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The system creates the app's provider on the main thread at start; Robolectric would on first use, on any
        // thread.
        Robolectric.setupContentProvider(PodcastProvider.class, Podcast.AUTHORITY);
        // As on a device, unbinding does not call the client's onServiceDisconnected.
        shadowOf(mContext).setUnbindServiceCallsOnServiceDisconnected(false);
        bindUpdateService();
        // The OPML scan runs in onBind when the bind carries the app's result receiver; bound here without one, the
        // observer scans nothing (ObserverBinding passes the app's intent on).
        bind(ObserverService.class, Robolectric.buildService(ObserverService.class).create().get().onBind(new Intent()));
        try {
            ImageServer.lookUpGraphicsClasses();
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
            byte[] body = mBodies.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
            exchange.close();
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** A Wi-Fi connection and data usage accepted, as the feed jobs want them. */
    public AppHost online() {
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new PodcastSettings(mContext).enableDataUsage(true);
        return this;
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void bind(Class<?> service, IBinder binder) {
        shadowOf(mContext).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, service),
                new ComponentName(mContext, service), binder);
    }

    /** A running update service that the app's binds reach and deliverStarts() starts, as the system's would. */
    public PodcastUpdateService bindUpdateService() {
        mUpdateService = Robolectric.buildService(PodcastUpdateService.class).create();
        bind(PodcastUpdateService.class, mUpdateService.get().onBind(new Intent(mContext, PodcastUpdateService.class)));
        return mUpdateService.get();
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
        mBodies.put(path, sb.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
        return url(path);
    }

    /** Starts the service with an intent, as the system does, and waits until it stops itself. */
    public PodcastUpdateService start(Intent intent) {
        ServiceController<PodcastUpdateService> c =
                Robolectric.buildService(PodcastUpdateService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
        return c.get();
    }

    /** The next intent the app started the update service with (other services' starts are dropped). */
    public Intent nextStartedUpdateService() {
        Intent intent;
        do {
            intent = shadowOf(mContext).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !PodcastUpdateService.class.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Hands the bound PodcastUpdateService the intents the app started it with; other starts are dropped. */
    public void deliverStarts() {
        for (Intent intent; (intent = nextStartedUpdateService()) != null; ) {
            mUpdateService.withIntent(intent).startCommand(0, 0);
        }
    }

    public static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), PodcastUpdateService.class).setAction(action);
    }

    /** Runs the main looper until done holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier done) {
        poll(() -> {
            ShadowLooper.idleMainLooper();
            return done.getAsBoolean();
        }, 15000);
    }

    /** Runs the main looper (its clock 10 ms a round), the service starts and the app's own threads until the condition holds. */
    public void idleUntil(BooleanSupplier condition) {
        poll(() -> {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        }, 20000);
    }

    /** Repeats the round, 10 ms apart for the app's own threads, until it returns true. */
    private static void poll(BooleanSupplier round, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!round.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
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
