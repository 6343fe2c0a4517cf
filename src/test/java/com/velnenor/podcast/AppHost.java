package com.velnenor.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velnenor.podcast.feed.PodcastUpdateService;
import com.velnenor.podcast.opml.ObserverService;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.stubs.media.MediaStoreProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part under Robolectric (../shared/NOTES.md): the media provider stand-in, HTTP from 127.0.0.1, and the
 * system's delivery of PodcastUpdateService's starts and of the app's service binds, which Robolectric only records.
 */
public final class AppHost {

    private ServiceController<PodcastUpdateService> mUpdateService;

    /** Registers the providers and lets binds of PodcastUpdateService reach one running instance. */
    public AppHost() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The system creates the app's provider on the main thread at start; Robolectric would on first use, on any
        // thread.
        Robolectric.setupContentProvider(PodcastProvider.class, Podcast.AUTHORITY);
        mUpdateService = Robolectric.buildService(PodcastUpdateService.class).create();
        bind(PodcastUpdateService.class, mUpdateService.get().onBind(new Intent()));
        // The OPML scan runs in onBind when the bind carries the app's result receiver; bound here without one, the
        // observer scans nothing.
        bind(ObserverService.class, Robolectric.buildService(ObserverService.class).create().get().onBind(new Intent()));
    }

    private static void bind(Class<?> service, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Serves each path's bytes from 127.0.0.1 on a free port. */
    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands PodcastUpdateService the intents the app started it with; other starts are left recorded. */
    public void deliverStarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(PodcastUpdateService.class.getName())) {
                mUpdateService.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /** Runs the main looper (its clock 10 ms a round), the service starts and the app's own threads until the condition holds. */
    public void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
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
}
