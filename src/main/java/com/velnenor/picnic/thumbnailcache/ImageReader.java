package com.velnenor.picnic.thumbnailcache;

import android.util.Log;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.imageio.ImageCacheIO;
import com.velnenor.picnic.imageio.ImageFileInput;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.BackgroundThreadPoolExecutor;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Reads the images of retrieval requests on worker threads. A request passes through domains,
 * each with its own queue (ordered by the {@link RequestOrder}) and threads: domain 0 looks for a
 * valid thumbnail in the disk cache, domain 1 decodes local sources and domain 2 online ones, so
 * slow downloads do not hold up local decoding. Every request read is handed back exactly once
 * through {@link Listener#onCacheReadRequestComplete(RetrievalRequest)}, with its result status
 * set.
 */
class ImageReader {

    /**
     * Receives the requests the reader has finished.
     */
    public interface Listener {
        /**
         * The request's result status, source type, data and error are set.
         */
        void onCacheReadRequestComplete(RetrievalRequest request);

        /**
         * The cached thumbnails of the key no longer match their source.
         */
        void onCacheInvalidated(String cacheKey);
    }

    private static final int DOMAIN_CACHE = 0;
    private static final int DOMAIN_LOCAL = 1;
    private static final int DOMAIN_ONLINE = 2;

    private static final int THREAD_TIMEOUT_SECONDS = 60;
    private static final int SHUTDOWN_TIMEOUT_MS = 5000;

    private final ImageAndThumbnailCache mCache;
    private final ImageCacheIO mCacheIO;
    private final ImageFileInput mFileDecoder;
    private final Domain[] mDomains;
    private final Object mLock = new Object();
    /** The requests being read, with the cancellation of each. Guarded by mLock. */
    private final Map<RetrievalRequest, Cancellation> mRunning =
            new HashMap<RetrievalRequest, Cancellation>();
    /** Requests read and not yet completed. Guarded by mLock. */
    private int mPending;
    private volatile Listener mListener;

    private final SourceDataReader.SourceDataUpdateListener mUpdateListener =
            new SourceDataReader.SourceDataUpdateListener() {
                @Override
                public void onSourceInvalidated(String path, String cacheKey) {
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onCacheInvalidated(cacheKey);
                    }
                }
            };

    /**
     * One stage of reading: a queue in the request order and the threads that take from it.
     */
    private final class Domain implements Runnable {
        private final int mId;
        private final Queue<RetrievalRequest> mQueue;
        private final BackgroundThreadPoolExecutor mExecutor;
        private volatile boolean mEnabled = true;

        Domain(final int id, RequestOrder order, int coreThreads, int maxThreads,
                int threadPriority) {
            mId = id;
            mQueue = order.create();
            // Each queued request adds one task; a task serves whichever request the order puts
            // first, so the order decides, not the executor's own queue.
            mExecutor = new BackgroundThreadPoolExecutor(coreThreads, maxThreads,
                    THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        private int mIndex = 1;

                        @Override
                        public synchronized Thread newThread(Runnable r) {
                            return new Thread(r, "ImageReader-" + id + "_" + mIndex++);
                        }
                    }).setPriority(threadPriority);
        }

        /**
         * Called with mLock held.
         */
        void enqueue(RetrievalRequest request) {
            request.setDomainId(mId);
            mQueue.offer(request);
            mExecutor.execute(this);
        }

        @Override
        public void run() {
            RetrievalRequest request;
            Cancellation cancellation = new Cancellation();
            synchronized (mLock) {
                request = mQueue.poll();
                if (request == null) {
                    // Its request was cancelled meanwhile.
                    return;
                }
                mRunning.put(request, cancellation);
            }

            boolean done = true;
            if (mId == DOMAIN_CACHE) {
                done = readCached(request, mUpdateListener, cancellation);
            } else {
                readSource(request, cancellation);
            }

            synchronized (mLock) {
                mRunning.remove(request);
                if (!done && !cancellation.isCancelled()) {
                    // Not in the cache: on to the source's domain.
                    mDomains[sourceDomain(request)].enqueue(request);
                    return;
                }
            }
            complete(request, cancellation);
        }
    }

    public ImageReader(ImageAndThumbnailCache cache, ImageCacheIO cacheIO,
            ImageFileInput fileDecoder, DecodedImageImplMemoryPool pool, int threadPriority,
            RequestOrder order, int coreThreadsPerDomain, int maxThreadsPerDomain) {
        // The pool is not used here: the decoders take their images from it.
        mCache = cache;
        mCacheIO = cacheIO;
        mFileDecoder = fileDecoder;
        mDomains = new Domain[] {
                new Domain(DOMAIN_CACHE, order, coreThreadsPerDomain, maxThreadsPerDomain,
                        threadPriority),
                new Domain(DOMAIN_LOCAL, order, coreThreadsPerDomain, maxThreadsPerDomain,
                        threadPriority),
                new Domain(DOMAIN_ONLINE, order, coreThreadsPerDomain, maxThreadsPerDomain,
                        threadPriority)
        };
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Enables or disables a domain. A request for a disabled cache domain goes straight to its
     * source; one for a disabled source domain fails.
     */
    public void setDomainEnabled(int domain, boolean enabled) {
        mDomains[domain].mEnabled = enabled;
    }

    /**
     * Queues a request; its source reader must be set.
     */
    public void read(RetrievalRequest request) {
        synchronized (mLock) {
            mPending++;
            int domain = request.getDomainId();
            if (domain == DOMAIN_CACHE && !mDomains[DOMAIN_CACHE].mEnabled) {
                domain = sourceDomain(request);
            }
            mDomains[domain].enqueue(request);
        }
    }

    /**
     * Cancels a request: a queued one is completed at once without being read, a running one is
     * told to stop.
     */
    public void cancel(RetrievalRequest request) {
        boolean dequeued = false;
        synchronized (mLock) {
            Cancellation running = mRunning.get(request);
            if (running != null) {
                running.cancel();
            } else {
                for (Domain d : mDomains) {
                    if (d.mQueue.remove(request)) {
                        dequeued = true;
                        break;
                    }
                }
            }
        }
        if (dequeued) {
            request.setResultStatus(RetrievalRequest.STATUS_FAILED);
            request.setError(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING,
                    "Request cancelled."));
            complete(request, null);
        }
    }

    /**
     * Stops now: queued requests are dropped and running ones cancelled.
     */
    public void shutdown() {
        synchronized (mLock) {
            for (Domain d : mDomains) {
                d.mQueue.clear();
            }
            for (Cancellation c : mRunning.values()) {
                c.cancel();
            }
        }
        for (Domain d : mDomains) {
            d.mExecutor.shutdownNow();
        }
        awaitTermination();
        mListener = null;
    }

    /**
     * Finishes the queued and running requests, waiting up to five seconds, then stops.
     */
    public void completeAndShutdown() {
        long end = System.currentTimeMillis() + SHUTDOWN_TIMEOUT_MS;
        synchronized (mLock) {
            long left;
            while (mPending > 0 && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        shutdown();
    }

    private void awaitTermination() {
        try {
            for (Domain d : mDomains) {
                d.mExecutor.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.w("PICNIC", "Got exception shutting down image reader.", e);
        }
    }

    private void complete(RetrievalRequest request, Cancellation cancellation) {
        if (cancellation != null && cancellation.isCancelled()
                && request.getResultStatus() == RetrievalRequest.STATUS_OK) {
            // A request cancelled while it was read gets no image; the listener recycles it.
            request.setResultStatus(RetrievalRequest.STATUS_FAILED);
            request.setError(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING,
                    "Request cancelled."));
        }
        Listener listener = mListener;
        if (listener != null) {
            listener.onCacheReadRequestComplete(request);
        }
        synchronized (mLock) {
            mPending--;
            mLock.notifyAll();
        }
    }

    private int sourceDomain(RetrievalRequest request) {
        SourceDataReader reader = request.getRequestSourceDataReader();
        return reader != null && reader.isOnline() ? DOMAIN_ONLINE : DOMAIN_LOCAL;
    }

    /**
     * Reads a request synchronously on the calling thread: from a valid cached thumbnail if
     * there is one, else from the source.
     */
    void readNow(RetrievalRequest request, SourceDataReader.SourceDataUpdateListener listener,
            Cancellation cancellation) {
        if (!mDomains[DOMAIN_CACHE].mEnabled || !readCached(request, listener, cancellation)) {
            readSource(request, cancellation);
        }
    }

    /**
     * Looks for a thumbnail in the disk cache and checks it against its source. A prefetch
     * whose thumbnail is valid needs no decoding.
     *
     * @return true if the request is answered, false if it must be read from its source.
     */
    boolean readCached(RetrievalRequest request, SourceDataReader.SourceDataUpdateListener listener,
            Cancellation cancellation) {
        String key = request.getRequestCacheKey();
        ImageRequestConfig config = request.getRequestImageConfig();
        // Until a thumbnail is found stale, the source is the original.
        request.setResultSourceType(RetrievalRequest.SOURCE_ORIGINAL);
        ThumbnailReadLock lock;
        try {
            lock = mCache.findAndLock(new ThumbnailSearchValue(key, config.getConfig(),
                    config.getWidth(), config.getHeight()));
        } catch (PicnicException e) {
            return false;
        }
        if (lock == null) {
            return false;
        }
        try {
            SourceDataReader reader = request.getRequestSourceDataReader();
            Map<String, String> metadata = lock.getFileMetadata();
            int valid = reader.validateSourceData(request.getRequestPath(), key, metadata,
                    listener, cancellation, request.getRequestParameters());
            if (valid != 2) {
                request.setResultSourceType(RetrievalRequest.SOURCE_CACHE_MISMATCH);
                mUpdateListener.onSourceInvalidated(request.getRequestPath(), key);
                return false;
            }
            if (request.isPrefetch()) {
                request.setResultStatus(RetrievalRequest.STATUS_NOT_NECESSARY);
            } else {
                DecodedImageImpl image = mCacheIO.read(lock.getInput(), config.getWidth(),
                        config.getHeight(), config.getConfig(), request.getRequestRotation(),
                        config.getUseThumbnailAlpha() ? 2 : 0, metadata);
                image.setCacheKey(key);
                request.setResultData(image);
                request.setResultStatus(RetrievalRequest.STATUS_OK);
            }
            request.setResultMetadata(metadata);
            request.setResultSourceType(RetrievalRequest.SOURCE_CACHE_MATCH);
            try {
                mCache.updateLastAccess(lock);
            } catch (PicnicException e) {
                // The thumbnail only loses its place in the LRU order.
            }
            return true;
        } catch (IOException e) {
            // An unreadable thumbnail is made again from the source.
            return false;
        } catch (RuntimeException e) {
            return false;
        } catch (OutOfMemoryError e) {
            request.setResultStatus(RetrievalRequest.STATUS_FAILED);
            request.setError(new ErrorInfo(ErrorInfo.ErrorTypes.OUTOFMEMORY, "Out of memory.", e));
            return true;
        } finally {
            lock.close();
        }
    }

    /**
     * Reads and decodes the request's source; sets the result or the error.
     */
    void readSource(RetrievalRequest request, Cancellation cancellation) {
        ErrorInfo error = null;
        try {
            if (!mDomains[sourceDomain(request)].mEnabled) {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                        "Reading this source is disabled."));
            }
            String path = request.getRequestPath();
            String key = request.getRequestCacheKey();
            ImageRequestConfig config = request.getRequestImageConfig();
            DataReadLock lock = request.getRequestSourceDataReader().read(path, key, cancellation,
                    request.getRequestParameters());
            try {
                if (cancellation != null) {
                    cancellation.throwIfCancelled();
                }
                String mimeType = request.getRequestMimeType() != null
                        ? request.getRequestMimeType() : lock.getMimeType();
                DecodedImageImpl image;
                String file = lock.getFileName();
                if (file != null) {
                    // The request config has no crop option.
                    image = mFileDecoder.read(file, mimeType, config.getWidth(),
                            config.getHeight(), config.getConfig(), request.getRequestRotation(),
                            false, config.getUseExifThumbnail(), config.getUseSomcMetadata());
                } else {
                    image = mFileDecoder.read(lock.getInput(), mimeType, config.getWidth(),
                            config.getHeight(), config.getConfig(), request.getRequestRotation());
                }
                image.setCacheKey(key);
                request.setResultData(image);
                // The source's validation info is stored with the thumbnail made from it.
                request.setResultMetadata(lock.getFileMetadata());
                if (request.getResultSourceType() != RetrievalRequest.SOURCE_CACHE_MISMATCH) {
                    request.setResultSourceType(RetrievalRequest.SOURCE_ORIGINAL);
                }
            } finally {
                lock.close();
            }
        } catch (PicnicException e) {
            error = e.getError();
        } catch (IOException e) {
            error = new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Reading " + request.getRequestPath(), e);
        } catch (OutOfMemoryError e) {
            error = new ErrorInfo(ErrorInfo.ErrorTypes.OUTOFMEMORY, "Out of memory.", e);
        } catch (RuntimeException e) {
            error = new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED, e.getMessage(), e);
        }
        if (error != null) {
            request.setResultStatus(RetrievalRequest.STATUS_FAILED);
            request.setError(error);
        } else {
            request.setResultStatus(RetrievalRequest.STATUS_OK);
        }
    }
}
