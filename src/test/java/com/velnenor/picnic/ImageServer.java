package com.velnenor.picnic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves images from 127.0.0.1 for the tests, answering conditional requests by ETag and
 * Last-Modified, and counts the requests per path.
 */
public class ImageServer {

    /** What a path serves. */
    public static class Image {
        public volatile byte[] mBody;
        public volatile String mType;
        public volatile String mEtag;
        public volatile String mLastModified;
        public volatile String mCacheControl;
        /** When set, the answer waits until it is counted down. */
        public volatile CountDownLatch mGate;
    }

    private final HttpServer mServer;
    private final Map<String, Image> mImages = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> mHits = new ConcurrentHashMap<>();
    private final Map<String, Headers> mLastHeaders = new ConcurrentHashMap<>();

    public ImageServer() throws IOException {
        lookUpGraphicsClasses();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /**
     * Serves the body at the path; returns the image to change it later.
     */
    public Image put(String path, byte[] body, String type) {
        Image image = new Image();
        image.mBody = body;
        image.mType = type;
        mImages.put(path, image);
        return image;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public int hits(String path) {
        AtomicInteger hits = mHits.get(path);
        return hits != null ? hits.get() : 0;
    }

    public Headers lastHeaders(String path) {
        return mLastHeaders.get(path);
    }

    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Headers request = exchange.getRequestHeaders();
        mLastHeaders.put(path, request);
        mHits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        Image image = mImages.get(path);
        try {
            if (image == null) {
                send(exchange, 404, new byte[] {'n', 'o'});
                return;
            }
            if (image.mGate != null) {
                image.mGate.await(10, TimeUnit.SECONDS);
            }
            Headers response = exchange.getResponseHeaders();
            if (image.mEtag != null) {
                response.add("ETag", image.mEtag);
            }
            if (image.mLastModified != null) {
                response.add("Last-Modified", image.mLastModified);
            }
            if (image.mCacheControl != null) {
                response.add("Cache-Control", image.mCacheControl);
            }
            String ifNoneMatch = request.getFirst("If-None-Match");
            String ifModifiedSince = request.getFirst("If-Modified-Since");
            boolean unchanged = ifNoneMatch != null ? ifNoneMatch.equals(image.mEtag)
                    : ifModifiedSince != null && ifModifiedSince.equals(image.mLastModified);
            if (unchanged) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            response.add("Content-Type", image.mType);
            send(exchange, 200, image.mBody);
        } catch (InterruptedException e) {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Robolectric's native graphics look up their JNI classes once, on first use; a lookup on a thread that picnic
     * has interrupted (a cancelled request's worker) fails and aborts the JVM. This makes that first use on the
     * caller's thread.
     */
    public static void lookUpGraphicsClasses() throws IOException {
        try (FileInputStream in = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
    }

    /**
     * @return a w x h image of one colour, encoded as PNG or JPEG.
     */
    public static byte[] encode(int w, int h, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }
}
