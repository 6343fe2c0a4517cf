/*
 * Downloads http and https URIs on a fixed-size thread pool whose threads set an Android thread
 * priority before running. requestDownload queues an HttpRequest that reports to a listener and
 * returns at once. getSourceStream and performDownload block until the data is available.
 * getSourceStream serves from the validator's cache first, while performDownload goes through a
 * request whenever offline mode is off. Cache keys default to a hash of the URI. close shuts the
 * executor down and destroys the validator, after which requestDownload throws.
 */
package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DownloadListener;
import com.velnenor.picnic.datasource.DownloadRequest;
import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.datasource.ReadLockInputStream;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.UriHash;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class HttpDownloader implements Downloader {

    /**
     * The priority is set inside the wrapped runnable because
     * android.os.Process.setThreadPriority(int) applies to the calling thread, which must be the
     * new pool thread, not the thread creating it. Every thread gets the same name.
     */
    private static final class PriorityThreadFactory implements ThreadFactory {

        /**
         * These are the ends of Android's niceness range, where a lower number means a higher
         * priority.
         */
        public static final int HIGHEST_ANDROID_THREAD_PRIORITY = -20;
        public static final int LOWEST_ANDROID_THREAD_PRIORITY = 19;

        private final int mThreadPriority;
        private final String mThreadName;

        public PriorityThreadFactory(int threadPriority, String threadName) {
            mThreadPriority = threadPriority;
            mThreadName = threadName;
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(new Runnable() {

                @Override
                public void run() {
                    android.os.Process.setThreadPriority(mThreadPriority);
                    runnable.run();
                }

            }, mThreadName);
        }

    }

    /** Handles validation of cached data. */
    private final HttpValidator mValidator;
    private final ExecutorService mExecutor;
    /**
     * volatile so that close on one thread is seen by requestDownload calls on other threads.
     */
    private volatile boolean mIsClosed = false;
    private final boolean mOfflineMode;

    /**
     * Core and maximum sizes are both numThreads, and the queue is an unbounded
     * LinkedBlockingDeque. Extra tasks therefore wait in the queue instead of being rejected, and
     * rejection happens only once the executor is shut down.
     */
    public HttpDownloader(HttpValidator validator, int numThreads, int threadPriority, boolean offlineMode) {
        mOfflineMode = offlineMode;
        if (validator == null) {
            throw new IllegalArgumentException("HttpValidationHandler must not be null.");
        }
        if (numThreads < 1) {
            throw new IllegalArgumentException("At least one processing thread is required.");
        }

        if (threadPriority < PriorityThreadFactory.HIGHEST_ANDROID_THREAD_PRIORITY
                || threadPriority > PriorityThreadFactory.LOWEST_ANDROID_THREAD_PRIORITY) {
            throw new IllegalArgumentException("The threadPriority must be between -20 and 19");
        }

        mValidator = validator;
        mExecutor = new ThreadPoolExecutor(numThreads, numThreads, 0, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(), new PriorityThreadFactory(threadPriority, "HttpDownloader"));
    }

    @Override
    public DownloadRequest requestDownload(String uri, String cacheKey,
            DownloadListener listener, boolean forceDownload, RequestParameterList parameters, Cancellation cancellation, Map<String, String> metadata)
            throws PicnicException {
        // Checks run in order: closed state, null listener, unsupported scheme, then offline mode.
        // Only offline mode raises a PicnicException.
        if (mIsClosed) {
            throw new IllegalStateException("Downloader is closed.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The OnlineRequestListener must not be null.");
        }

        if (!isProtocolSupported(uri)) {
            throw new RuntimeException("The protocol is not supported by this OnlineService.");
        }
        if (mOfflineMode) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,"Offline mode enabled."));
        }

        String key = cacheKey != null ? cacheKey : urlToKey(uri);
        DownloadRequest req = obtainRequest(uri, key, mValidator, forceDownload, listener, parameters, cancellation, metadata);
        // execute can be rejected if close shut the executor down after the mIsClosed check. The
        // request is recycled before rethrowing because the caller never receives it.
        try {
            mExecutor.execute(req);
        } catch (RejectedExecutionException e) {
            req.recycle();
            throw e;
        }
        return req;
    }

    /**
     * A cache hit returns without any network use. On a miss with offline mode off, the request
     * runs through doDownload on the executor, and a null result falls back to the request's
     * downloaded data. In offline mode a miss throws. The lock is passed into ReadLockInputStream
     * together with its input.
     */
    @Override
    public InputStream getSourceStream(String uri, String cacheKey,
            RequestParameterList params, Cancellation cancellation, Map<String, String> metadata)
            throws PicnicException {
        String key = cacheKey != null ? cacheKey : urlToKey(uri);

        DataReadLock lock = mValidator.getDownloadedStream(key);
        if (lock == null && !mOfflineMode) {
            final HttpRequest request = obtainRequest(uri, key, mValidator, false, null, params, cancellation, metadata);
            lock = request.doDownload(mExecutor);
            if (lock == null) {
                lock = request.getDownloadedData();
            }
        }
        if (lock == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Could not get downloaded stream."));
        }
        return new ReadLockInputStream(lock, lock.getInput());
    }

    /**
     * Unlike getSourceStream, this does not read the validator's cache first when online; the
     * request itself receives the validator. Offline mode reads only the cache, and a miss throws.
     */
    @Override
    public DataReadLock performDownload(String uri, String cacheKey, RequestParameterList parameters,
        Cancellation cancellation, Map<String, String> metadata)
        throws PicnicException {
        String key = cacheKey != null ? cacheKey : urlToKey(uri);

        DataReadLock downloadedStream;
        if (!mOfflineMode) {
            final HttpRequest request = obtainRequest(uri, key, mValidator, false, null, parameters, cancellation, metadata);
            downloadedStream = request.doDownload(mExecutor);
            if (downloadedStream == null) {
                downloadedStream = request.getDownloadedData();
            }
        } else {
            downloadedStream = mValidator.getDownloadedStream(key);
        }
        if (downloadedStream == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Could not get downloaded stream."));
        }
        return downloadedStream;
    }

    @Override
    public boolean isProtocolSupported(String url) {
        boolean supported = false;
        int colonIndex = url.indexOf(':');
        if (colonIndex != -1) {
            String protocol = url.substring(0, colonIndex);
            if (protocol != null && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
                supported = true;
            } else {
                supported = false;
            }
        }
        return supported;
    }

    /**
     * The flag makes a second close a no-op. shutdownNow interrupts running downloads and drops
     * queued ones.
     */
    @Override
    public void close() {
        if (!mIsClosed) {
            mExecutor.shutdownNow();
            mValidator.destroy();
            mIsClosed = true;
        }
    }

    /**
     * Overridable so a subclass can supply a different HttpRequest; all three download paths go
     * through here.
     */
    protected HttpRequest obtainRequest(String url, String key, HttpValidator validationHandler, boolean forceDownload,
            DownloadListener listener, RequestParameterList parameters, Cancellation cancellation, Map<String, String> metadata) {
        return HttpRequest.obtain(url, key, validationHandler, forceDownload, listener, parameters, cancellation, metadata);
    }

    /**
     * Used whenever the caller passes no cacheKey, so the same URI hashes to the same cache key on
     * every path.
     */
    private static String urlToKey(String url) {
        return UriHash.hash(url);
    }

}
