/*
 * Serves image and thumbnail requests from an in-memory decoded-image cache, a disk cache, an
 * asynchronous reader and a writer, with most state changes funnelled as messages to one Handler
 * thread. Public calls such as retrieveImage, prefetch, purge and close build a pooled
 * RetrievalRequest or a key/listener pair and post it; handleMessage dispatches it, and
 * doRetrieveImage resolves DRM status, MIME type and source reader before handing the request to
 * the reader. The reader's completion callback sends new results to the writer and notifies the
 * caller's listener. mRequestsInProgress, guarded by mRequestLock, decides which path may still
 * answer a request. start must run first, and the blocking accessors wait on mStartLatch until
 * INIT_CACHE has tried to open the disk cache.
 */
package com.velnenor.picnic.thumbnailcache;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.DrmRecognizer;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.imageio.pools.DecodedImageMemoryCache;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.ObjectPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives completions from the reader and writer and invalidations from source readers, in
 * addition to serving the public cache API.
 */
class ImageCacheImpl implements ImageReader.Listener, ImageCacheWriter.Listener,
        ImageCache, SourceDataReader.SourceDataUpdateListener {

    // Stop the processing loop
    private static final int REQUEST_QUIT = 0;

    // A generated image retrieval request
    private static final int REQUEST_RETRIEVE_IMAGE = 1;

    // Stop the processing loop, letting the reader and writer complete pending requests
    private static final int REQUEST_QUIT_SYNC = 4;

    // Remove one item from the memory and disk caches
    private static final int REMOVE_FROM_CACHE = 5;

    // Completely purge the memory and disk caches
    private static final int PURGE_CACHE = 6;

    // A cache invalidation at a lower level has occurred
    private static final int CACHE_INVALIDATED = 2;

    // Initialize the cache
    private static final int INIT_CACHE = 3;

    /**
     * Policy for a cache write that would push mCurrentWriteMemory past mMaxWriteMemory: write
     * synchronously with writeNow, or skip the write.
     */
    public static final int CACHE_BUSY_WRITE_BLOCK = 0;
    public static final int CACHE_BUSY_WRITE_DISCARD = 1;

    /**
     * Total size of decoded images handed to the asynchronous writer and not yet completed.
     * writeToCache adds to it and completeAsyncWriteRequest subtracts. It is also subtracted
     * straight away when a write goes over budget.
     */
    private final AtomicInteger mCurrentWriteMemory = new AtomicInteger(0);
    private final int mMaxWriteMemory;

    private final int mCacheWriteBusyRule;

    /**
     * Released once, when INIT_CACHE is handled, whether or not the disk cache opened;
     * awaitStartup and queryCache wait on it.
     */
    private final CountDownLatch mStartLatch = new CountDownLatch(1);

    /**
     * Set by start and read by every thread that posts messages, hence volatile.
     */
    private volatile Handler mHandler;
    /**
     * Created anew by doDestroy and counted down by handleRequestQuit on the handler thread, so
     * the closing thread can wait for shutdown.
     */
    private volatile CountDownLatch mDestroyLatch;
    /**
     * Read and written only inside synchronized(this) blocks or synchronized methods.
     */
    private boolean mIsDestroyed = false;

    /**
     * Set on the handler thread when opening the disk cache fails, and read by isReadOnly from the
     * reader's completion path.
     */
    private volatile boolean mIsReadOnly;

    private final MimeTypeRecognition mMimeTypeRecognition = new MimeTypeRecognition();
    /**
     * Reuses RetrievalRequest objects up to MAX_REQUESTS_IN_POOL. The factory hands each new
     * request the pool it belongs to; the field is already assigned by the time create is called.
     */
    private final ObjectPool<RetrievalRequest> mRetrievalRequestPool
            = new AmountLimitedObjectPool<RetrievalRequest>(
                    new ObjectPool.Factory<RetrievalRequest>() {

                        @Override
                        public RetrievalRequest create() {
                            return new RetrievalRequest(mRetrievalRequestPool);
                        }
                    },
                    MAX_REQUESTS_IN_POOL);

    private static final int MAX_REQUESTS_IN_POOL = 100;

    /**
     * A request counts as live only while it is in this list. Whichever path removes it first
     * (cancelRequest, read completion, instant response, missing source or shutdown) is the only
     * one that answers its listener.
     */
    private final ArrayList<RetrievalRequest> mRequestsInProgress = new ArrayList<>();
    private final Object mRequestLock = new Object();
    /**
     * Ids start at 1 and only increase, so the -1 returned by retrieveImage never matches a real
     * request.
     */
    private final AtomicLong mRequestCount = new AtomicLong(0L);

    /**
     * Registers this object as listener on both the reader and the writer; no work starts until
     * start posts INIT_CACHE.
     */
    public ImageCacheImpl(ImageAndThumbnailCache diskCache,
            SourceDataReaderSet protocolHandlers,
            DrmRecognizer drmRecognizer,
            ImageReader reader, ImageCacheWriter writer,
            DecodedImageMemoryCache decodedImageMemoryCache,
            DecodedImageImplMemoryPool decodedImageMemoryPool,
            int cacheWriteMaxMemory,
            int cacheWriteBusyRule) {

        mDiskCache = diskCache;
        mDrmRecognizer = drmRecognizer;
        mMaxWriteMemory = cacheWriteMaxMemory;
        mCacheWriteBusyRule = cacheWriteBusyRule;
        mDecodedImageMemoryCache = decodedImageMemoryCache;
        mDecodedImageMemoryPool = decodedImageMemoryPool;
        mProtocolHandlers = protocolHandlers;
        mReader = reader;
        mReader.setListener(this);
        mWriter = writer;
        mWriter.setListener(this);
    }

    /**
     * Every later message is sent through this handler, so start must be called before
     * retrieveImage, prefetch, the purge methods or close, which would otherwise dereference a
     * null mHandler.
     */
    public void start(Handler handler, ImageCache.TaskListener openListener) {
        mHandler = handler;

        // Initialize the cache on the handler's thread
        mHandler.obtainMessage(INIT_CACHE, openListener).sendToTarget();
    }

    @Override
    public long retrieveImage(ImageRequest request)
            throws IllegalArgumentException {
        checkClosed();
        // The request is put in the in-progress list before any response attempt, so a
        // memory-cache hit below can claim it.
        RetrievalRequest rr = generateImageRequest(request);
        // With synchronous response enabled, the memory cache is checked here on the caller's
        // thread; otherwise doRetrieveImage checks it later on the handler thread.
        boolean completeInstantly = (request.getImageRequestConfig().isSynchronousResponseEnabled());
        if (completeInstantly) {
            completeInstantly = tryInstantResponse(rr);
        }

        // Returns -1 when the request was answered at once or has become a prefetch. Example: a
        // memory hit with cache refresh enabled answers the listener, but tryInstantResponse turns
        // the request into a prefetch with a new id and returns false, so -1 is returned and the
        // request is still posted to refresh the caches.
        long id = (!completeInstantly && !rr.isPrefetch()) ? rr.getRequestId() : -1L;
        if (!completeInstantly) {
            mHandler.obtainMessage(REQUEST_RETRIEVE_IMAGE, rr).sendToTarget();
        }
        return id;
    }

    @Override
    public long prefetch(ImageThumbnailRequest request)
            throws IllegalArgumentException {
        checkClosed();
        // A prefetch has no listener, but its id is returned so the caller can cancel it.
        RetrievalRequest rr = generatePrefetchRequest(request);
        long id = rr.getRequestId();
        mHandler.obtainMessage(REQUEST_RETRIEVE_IMAGE, rr).sendToTarget();
        return id;
    }

    @Override
    public boolean cancelRequest(long requestId) {
        checkClosed();
        boolean ret = false;
        // The search, the removal and the reader cancel happen under one lock, so
        // executeReadRequest cannot start a read for a request cancelled here. Ids of requests
        // that already finished are not found, and the method returns false.
        synchronized (mRequestLock) {
            int size = mRequestsInProgress.size();
            for (int i = 0; i < size; i++) {
                RetrievalRequest rr = mRequestsInProgress.get(i);
                if (rr.getRequestId() == requestId) {
                    removeRequestInProgress(rr);
                    mReader.cancel(rr);
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Carries the cache key and an optional listener in a single Message.obj for
     * REMOVE_FROM_CACHE.
     */
    private static class KeyAndListener extends Pair<String, ImageCache.TaskListener> {
        public KeyAndListener(String first, ImageCache.TaskListener second) {
            super(first, second);
        }
    }

    @Override
    public void purgeItemWithKey(String cacheKey, ImageCache.TaskListener listener) {
        checkClosed();
        if (cacheKey == null) {
            throw new IllegalArgumentException("CacheKey may not be null.");
        }
        // A null listener is allowed; the REMOVE_FROM_CACHE handler checks it before calling back.
        mHandler.obtainMessage(REMOVE_FROM_CACHE, new KeyAndListener(cacheKey, listener)).sendToTarget();
    }

    @Override
    public void purgeItemWithPath(String path, ImageCache.TaskListener listener) {
        checkClosed();
        if (path == null) {
            throw new IllegalArgumentException("Path may not be null.");
        }
        // The path is turned into the same form of cache key that purgeItemWithKey takes directly.
        String key = CacheUtil.convertPathToCacheKey(path);
        mHandler.obtainMessage(REMOVE_FROM_CACHE, new KeyAndListener(key, listener)).sendToTarget();
    }

    @Override
    public void purge(ImageCache.TaskListener listener) {
        checkClosed();
        // The memory and disk purge runs later on the handler thread; the listener may be null.
        mHandler.obtainMessage(PURGE_CACHE, listener).sendToTarget();
    }

    @Override
    public void close() {
        // checkClosed makes a second close throw IllegalStateException; the synchronized block
        // below settles a race between two threads closing at the same moment.
        checkClosed();
        synchronized (this) {
            if (mIsDestroyed) {
                return;
            }
            mIsDestroyed = true;
        }
        // Blocks until the handler thread has shut down the reader, the writer and the disk cache.
        doDestroy(REQUEST_QUIT);
    }

    ///////////////////////////////////////////////////////////////////////
    //    Callbacks from ImageReader, ImageCacheWriter and source readers
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void onCacheReadRequestComplete(RetrievalRequest req) {
        // The image is captured before writeToCache, which may take it away from the request.
        DecodedImage img = req.getResultData();
        // False means the request was cancelled or dropped at shutdown, so no listener is called.
        boolean isInProgress = removeRequestInProgress(req);

        if (isInProgress) {
            if (!isReadOnly()) {
                writeToCache(req);
                // Read again because, for a prefetch, constructAsyncWriteRequest moves the image
                // to the write request and nulls it here. img then becomes null and is not
                // recycled below while the writer still owns it.
                img = req.getResultData();
            }
        }

        if (isInProgress && !req.isPrefetch()) {
            // Only OK and FAILED statuses produce a callback; any other status ends silently.
            if (req.getResultStatus() == RetrievalRequest.STATUS_OK) {
                req.getRequestImageListener().onImageRetrieveSuccess(img, req.getRequestObject());
            } else if (req.getResultStatus() == RetrievalRequest.STATUS_FAILED) {
                req.getRequestImageListener().onImageRetrieveFail(req.getError(), req.getRequestObject());
            }
        }

        // A request that was cancelled, or already answered, gets no callback, and a prefetch
        // image not handed to the writer goes nowhere, so such a decoded image is recycled here.
        // Otherwise it would never be returned.
        if ((!isInProgress || req.isPrefetch()) && img != null) {
            img.recycle();
        }

        // The read request goes back to the pool on every path.
        req.recycle();
    }

    @Override
    public void onCacheWriteRequestComplete(RetrievalRequest req) {
        completeAsyncWriteRequest(req);
    }

    @Override
    public void onCacheInvalidated(String cacheKey) {
        // Invalidation is posted so the memory and disk removal runs on the handler thread,
        // serialised with other cache messages.
        mHandler.obtainMessage(CACHE_INVALIDATED, cacheKey).sendToTarget();
    }

    @Override
    public void onSourceInvalidated(String path, String cacheKey) {
        onCacheInvalidated(cacheKey);
    }

    ///////////////////////////////////////////////////////////////////////
    //    Source stream access
    ///////////////////////////////////////////////////////////////////////

    @Override
    public InputStream getSourceStream(ImageSourceRequest request) throws PicnicException {
        if (request == null) {
            throw new IllegalArgumentException("The request may not be null.");
        }
        // Throws if closed, and blocks until INIT_CACHE has been handled.
        awaitStartup();
        String path = request.getPath();
        String key = CacheUtil.getCacheKey(request.getCacheKey(), path);
        // Without a DrmRecognizer every path is treated as non-DRM when choosing the source
        // reader.
        boolean isDrm = (mDrmRecognizer != null) && mDrmRecognizer.isDrm(path);
        SourceDataReader reader = mProtocolHandlers.findSource(path, isDrm);
        InputStream ret = null;
        // Returns null when no source reader matches the path.
        if (reader != null) {
            ret = reader.getSourceStream(path, key, request.getRequestParameterList());
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //      Request a cache query
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public synchronized CacheQueryResult queryCache(CacheQuery query) throws PicnicException {
        if (query == null) {
            throw new IllegalArgumentException("CacheQuery may not be null");
        }
        CacheQueryResult result = null;

        if (!mIsDestroyed) {
            boolean instant = query.isInstant();
            boolean started = false;
            try {
                if (!instant) {
                    mStartLatch.await();
                    started = true;
                } else {
                    // A zero timeout only samples the latch, so an instant query never blocks on
                    // startup.
                    started = mStartLatch.await(0, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Treated as not started
            }

            if (started) {
                if (!instant || mDiskCache.isInMemory()) {
                    result = mDiskCache.query(query);
                }
            }
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //      Request access to a file descriptor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request)
        throws PicnicException {
        // Delegates with no cancellation signal; the next two methods do the same.
        return getThumbnailFile(request, null);
    }

    @Override
    public ParcelFileDescriptor getSourceFile(ImageSourceRequest request)
        throws PicnicException {
        return getSourceFile(request, null);
    }

    @Override
    public DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request) throws PicnicException {
        return decodeThumbnail(request, null);
    }

    @Override
    public DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request,
            CancellationSignal cancellationSignal) throws PicnicException {
        // Runs on the caller's thread and blocks until startup; the Android CancellationSignal is
        // wrapped in the library's Cancellation type only when supplied.
        awaitStartup();
        SourceDataReader sdr = CacheUtil.findSourceDataReader(mProtocolHandlers, request.getPath(),
                request.getDrmStatus(), mDrmRecognizer);
        Cancellation cancellation = null;
        if (cancellationSignal != null) {
            cancellation = new Cancellation(cancellationSignal);
        }
        return CacheUtil.decodeThumbnail(mDiskCache, request, mReader, mWriter, sdr, this,
                cancellation);
    }

    @Override
    public ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request,
            CancellationSignal cancellationSignal) throws PicnicException {
        awaitStartup();
        SourceDataReader sdr = CacheUtil.findSourceDataReader(mProtocolHandlers, request.getPath(),
                request.getDrmStatus(), mDrmRecognizer);
        Cancellation cancellation = null;
        if (cancellationSignal != null) {
            cancellation = new Cancellation(cancellationSignal);
        }
        // An existing cached thumbnail is preferred. Otherwise one is generated and stored, but
        // only when the request allows caching, since the file must live in the cache to be
        // opened.
        ParcelFileDescriptor ret = CacheUtil.getExistingThumbnailFile(mDiskCache, request, sdr, this, cancellation);
        if (ret == null) {
            if (!request.getImageRequestConfig().getUseCaching()) {
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                                "The requested thumbnail is not in the cache, and caching is disabled."));
            }
            CachedImage ci = CacheUtil.compressToThumbnail(request, mReader, mWriter, sdr, cancellation);
            ret = CacheUtil.openFd(ci.getFile());
        }
        return ret;
    }

    @Override
    public ParcelFileDescriptor getSourceFile(ImageSourceRequest request,
            CancellationSignal cancellationSignal) throws PicnicException {
        awaitStartup();
        SourceDataReader sdr = CacheUtil.findSourceDataReader(mProtocolHandlers, request.getPath(),
                Constants.DRM_UNKNOWN, mDrmRecognizer);
        Cancellation cancellation = null;
        if (cancellationSignal != null) {
            cancellation = new Cancellation(cancellationSignal);
        }
        // The source lock is held only while the descriptor is opened, and the finally block
        // releases it even when opening throws.
        DataReadLock readLock = CacheUtil.getSourceLock(request, sdr, cancellation);
        try {
            String source = readLock.getFileName();
            if (source == null) {
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                                "Could not access the underlying file."));
            }
            return CacheUtil.openFd(source);
        } finally {
            readLock.close();
        }
    }

    /**
     * Same as close, except that REQUEST_QUIT_SYNC lets the reader and writer finish pending work
     * before shutdown.
     */
    void destroyWithCompletion() {
        checkClosed();
        synchronized (this) {
            if (mIsDestroyed) {
                return;
            }
            mIsDestroyed = true;
        }
        doDestroy(REQUEST_QUIT_SYNC);
    }

    private void doDestroy(int message) {
        // The latch is created before the quit message is posted, so handleRequestQuit always
        // finds one to count down. If the wait is interrupted, the error is logged and the method
        // returns before shutdown has finished.
        mDestroyLatch = new CountDownLatch(1);
        mHandler.obtainMessage(message).sendToTarget();
        try {
            mDestroyLatch.await();
        } catch (InterruptedException e) {
            Log.e("PICNIC", "Got exception destroying image cache", e);
        }
    }

    /**
     * Runs on the handler thread. The non-sync quit calls shutdown on the reader and writer
     * instead of completeAndShutdown.
     */
    private void handleRequestQuit(int message) {
        // Shut down the reader and writer before the cache on disk is closed.
        if (mReader != null) {
            if (message == REQUEST_QUIT_SYNC) {
                mReader.completeAndShutdown();
            } else {
                mReader.shutdown();
            }
        }
        if (mWriter != null) {
            if (message == REQUEST_QUIT_SYNC) {
                mWriter.completeAndShutdown();
            } else {
                mWriter.shutdown();
            }
        }
        // Close the source data readers and drop the pending requests.
        mProtocolHandlers.close();
        // Clearing the list makes late reader completions see isInProgress false, so they recycle
        // their images without calling listeners.
        synchronized (mRequestLock) {
            mRequestsInProgress.clear();
        }
        if (mDecodedImageMemoryCache != null) {
            mDecodedImageMemoryCache.purge();
        }
        if (mDecodedImageMemoryPool != null) {
            mDecodedImageMemoryPool.clear();
        }
        // Drops queued messages such as pending retrievals, so none run after shutdown.
        mHandler.removeCallbacksAndMessages(null);
        // myLooper is the handler thread's own looper because this runs there.
        Looper.myLooper().quit();
        if (mDiskCache != null) {
            mDiskCache.flush();
            mDiskCache.close();
        }
        // Counted down last, so the thread waiting in doDestroy resumes only after the disk cache
        // is flushed and closed.
        mDestroyLatch.countDown();
    }

    /**
     * Runs on the handler thread, so cache messages are handled one at a time in posting order.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case REQUEST_QUIT:
            case REQUEST_QUIT_SYNC:
                handleRequestQuit(msg.what);
                break;
            case REQUEST_RETRIEVE_IMAGE:
                RetrievalRequest req = (RetrievalRequest) msg.obj;
                doRetrieveImage(req);
                break;
            case CACHE_INVALIDATED:
                String cacheKey = (String) msg.obj;
                if (mDecodedImageMemoryCache != null) {
                    mDecodedImageMemoryCache.invalidate(cacheKey);
                }
                // A failure to remove thumbnails from disk is ignored; the memory entry has
                // already been invalidated.
                try {
                    if (mDiskCache != null) {
                        mDiskCache.removeThumbnails(cacheKey);
                    }
                } catch (PicnicException e) {
                    // Do not do anything
                }
                break;
            case INIT_CACHE:
                ImageCache.TaskListener openListener = (ImageCache.TaskListener) msg.obj;
                try {
                    // A failed open does not fail startup: the listener still gets success and the
                    // latch is released, but the cache turns read-only and domain 0 of the reader
                    // is disabled.
                    mDiskCache.open();
                } catch (PicnicException e) {
                    mIsReadOnly = true;
                    mReader.setDomainEnabled(0, false);
                }

                if (openListener != null) {
                    openListener.onPicnicTaskSuccess();
                }

                // Released last, so threads waking from awaitStartup see mIsReadOnly already set.
                mStartLatch.countDown();
                break;
            case REMOVE_FROM_CACHE:
                KeyAndListener kal = (KeyAndListener) msg.obj;
                cacheKey = kal.first;
                ImageCache.TaskListener listener = kal.second;
                if (mDecodedImageMemoryCache != null) {
                    mDecodedImageMemoryCache.invalidate(cacheKey);
                }
                // The listener gets success only if the disk removal does not throw; the memory
                // entry is invalidated either way.
                try {
                    if (mDiskCache != null) {
                        mDiskCache.remove(cacheKey);
                    }
                    if (listener != null) {
                        listener.onPicnicTaskSuccess();
                    }
                } catch (PicnicException e) {
                    if (listener != null) {
                        listener.onPicnicTaskFail(e.getError());
                    }
                }

                break;
            case PURGE_CACHE:
                listener = (ImageCache.TaskListener) msg.obj;
                if (mDecodedImageMemoryCache != null) {
                    mDecodedImageMemoryCache.purge();
                }
                // As with REMOVE_FROM_CACHE, the memory purge always happens, while success or
                // failure reflects the disk purge.
                try {
                    if (mDiskCache != null) {
                        mDiskCache.purge();
                    }
                    if (listener != null) {
                        listener.onPicnicTaskSuccess();
                    }
                } catch (PicnicException e) {
                    if (listener != null) {
                        listener.onPicnicTaskFail(e.getError());
                    }
                }

                break;
            default:
                // Unknown message, just ignore
        }
    }

    private void doRetrieveImage(RetrievalRequest req) {
        // Non-prefetch requests without synchronous response get their first memory check here.
        // Example: synchronous response disabled means retrieveImage skipped the check, so it
        // happens now; enabled means it was already tried on the caller's thread and is skipped.
        boolean completeInstantly = (
                !req.isPrefetch()
                && !req.getRequestImageConfig().isSynchronousResponseEnabled());
        if (completeInstantly) {
            completeInstantly = tryInstantResponse(req);
        }

        if (!completeInstantly) {
            boolean isDrm = false;
            // DRM status: 3 = unknown, 2 = not DRM, 1 = DRM
            if (req.getRequestDrmStatus() == Constants.DRM_UNKNOWN) {
                isDrm = (mDrmRecognizer != null) && mDrmRecognizer.isDrm(req.getRequestPath());
                req.setRequestDrmStatus(!isDrm ? Constants.DRM_NO_PROTECTION
                        : Constants.DRM_PROTECTION);
            } else if (req.getRequestDrmStatus() == Constants.DRM_PROTECTION) {
                isDrm = true;
            }

            // A MIME type supplied in the request is kept; otherwise DRM paths ask the DRM
            // recognizer and all others use MimeTypeRecognition.
            if (req.getRequestMimeType() == null) {
                if (isDrm && (mDrmRecognizer != null)) {
                    req.setRequestMimeType(
                            mDrmRecognizer.getMimeType(req.getRequestPath()));
                } else {
                    req.setRequestMimeType(
                            mMimeTypeRecognition.getMimeType(req.getRequestPath()));
                }
            }

            req.setRequestSourceDataReader(mProtocolHandlers.findSource(req.getRequestPath(), isDrm));
            if (req.getRequestSourceDataReader() != null) {
                // executeReadRequest skips the read if the request was cancelled meanwhile.
                executeReadRequest(req);
            } else {
                // With no matching reader the request fails, but the listener is called only if
                // the request was still live and is not a prefetch.
                boolean inProgress = removeRequestInProgress(req);
                if (inProgress && !req.isPrefetch()) {
                    req.getRequestImageListener().onImageRetrieveFail(new ErrorInfo(
                                    ErrorInfo.ErrorTypes.UNRECOGNIZED_PROTOCOL,
                                    "Could not find a source reader for path: "
                                            + req.getRequestPath()),
                                    req.getRequestObject());
                }
            }
        }
    }

    /**
     * Writes only successful results that did not come from a cache match, when the request allows
     * caching and a writer exists.
     */
    private void writeToCache(RetrievalRequest req) {
        boolean canWrite = (
                req.getResultStatus() == RetrievalRequest.STATUS_OK
                && req.getResultSourceType() != RetrievalRequest.SOURCE_CACHE_MATCH);
        if (canWrite) {
            canWrite = req.getRequestImageConfig().getUseCaching() && (mWriter != null);
        }

        if (canWrite) {
            DecodedImage img = req.getResultData();
            ImageRequestConfig config = req.getRequestImageConfig();
            // Caches only when the source is larger than the request in either dimension, unless
            // forced. Example: a 4000x3000 source for a 512x512 request is cached; a 300x200
            // source for the same request is not.
            boolean isValidSizeForCaching = (
                    (img.getSourceWidth() > config.getWidth())
                    || (img.getSourceHeight() > config.getHeight()));
            if (isValidSizeForCaching || config.getForceThumbnailCaching()) {
                int size = req.getResultData().getSize();
                // The size is reserved first and then checked. Example: with a limit of 10 MB and
                // 8 MB reserved, a 3 MB image gives 11 MB, which is not below 10 MB, so it is not
                // queued and the 3 MB is released again.
                int increasedSize = mCurrentWriteMemory.addAndGet(size);
                if (increasedSize < mMaxWriteMemory) {
                    RetrievalRequest writeReq = constructAsyncWriteRequest(req);
                    mWriter.write(writeReq);
                } else {
                    if (mCacheWriteBusyRule == CACHE_BUSY_WRITE_BLOCK) {
                        // Write synchronously, blocking until the write is complete.
                        mWriter.writeNow(req);
                    } else if (mCacheWriteBusyRule == CACHE_BUSY_WRITE_DISCARD) {
                        // The image is not written
                    }
                    // The memory is not kept reserved in either case.
                    mCurrentWriteMemory.addAndGet(-size);
                }
            }
        }
    }

    private void completeAsyncWriteRequest(RetrievalRequest writeRequest) {
        // Releases the size reserved in writeToCache, then recycles the writer's image and the
        // pooled write request.
        mCurrentWriteMemory.addAndGet(-writeRequest.getResultData().getSize());
        writeRequest.getResultData().recycle();
        writeRequest.recycle();
    }

    /**
     * Used when a memory hit already answered the listener but cache refresh is on; the request
     * keeps running as a prefetch so no second callback is made.
     */
    private void convertToPrefetch(RetrievalRequest req) {
        req.setPrefetch(true);
        // A fresh id means cancelRequest with the id the caller may already hold no longer matches
        // this request.
        req.setRequestId(mRequestCount.incrementAndGet());

        synchronized (mRequestLock) {
            // Moves 'req' to the end of the list.
            mRequestsInProgress.remove(req);
            mRequestsInProgress.add(req);
        }
    }

    private RetrievalRequest constructAsyncWriteRequest(RetrievalRequest readRequest) {
        // The write request comes from the same pool and is recycled in completeAsyncWriteRequest.
        RetrievalRequest writeRequest = mRetrievalRequestPool.get();
        writeRequest.set(readRequest);
        if (readRequest.isPrefetch()) {
            // Because it's a prefetch, the data will not be sent anywhere else. Thus we
            // can reuse it.
            writeRequest.setResultData(readRequest.getResultData());
            readRequest.setResultData(null);
        } else {
            // The decoded data is also handed to the listener, so the writer gets its own copy.
            DecodedImageImpl dup = readRequest.getResultData().copy();
            writeRequest.setResultData(dup);
        }
        return writeRequest;
    }

    private void addRequestInProgress(RetrievalRequest rr) {
        synchronized (mRequestLock) {
            mRequestsInProgress.add(rr);
        }
    }

    /**
     * The check and the read start happen under the lock that cancelRequest takes, so a cancel
     * cannot fall between them.
     */
    private void executeReadRequest(RetrievalRequest rr) {
        synchronized (mRequestLock) {
            // Only read requests that have not been cancelled
            if (mRequestsInProgress.contains(rr)) {
                mReader.read(rr);
            }
        }
    }

    /**
     * Returns whether the request was present; callers use true as the right to respond.
     */
    private boolean removeRequestInProgress(RetrievalRequest rr) {
        synchronized (mRequestLock) {
            return mRequestsInProgress.remove(rr);
        }
    }

    /**
     * Returns true only when the memory hit was delivered and no refresh is wanted. A hit on a
     * request that was already removed from the list answers no one and returns false; the later
     * read is then skipped by executeReadRequest.
     */
    private boolean tryInstantResponse(RetrievalRequest rr) {
        boolean requestCompleted = false;
        String key = rr.getRequestCacheKey();
        ImageRequestConfig config = rr.getRequestImageConfig();
        int rotation = rr.getRequestRotation();
        DecodedImage image = findImageInMemory(key, config, rotation);
        if (image != null) {
            boolean inProgress = removeRequestInProgress(rr);
            if (inProgress) {
                rr.getRequestImageListener().onImageRetrieveSuccess(image, rr.getRequestObject());
                if (rr.getRequestImageConfig().isCacheRefreshEnabled()) {
                    convertToPrefetch(rr);
                } else {
                    requestCompleted = true;
                }
            }
        }
        return requestCompleted;
    }

    /**
     * Needs an exact match on key, rotation, width, height, bitmap config and upscaling flag;
     * returns null when there is no memory cache.
     */
    private DecodedImage findImageInMemory(String cacheKey, ImageRequestConfig config, int rotation) {
        DecodedImage ret = null;
        if (mDecodedImageMemoryCache != null) {
            ret = mDecodedImageMemoryCache.findExact(cacheKey, rotation,
                    config.getWidth(), config.getHeight(),
                    config.getConfig(), config.isUpscalingEnabled());
        }
        return ret;
    }

    /**
     * Fills the fields shared by prefetch and retrieval requests; generateImageRequest also calls
     * it with an ImageRequest. The cache key comes from CacheUtil, using the request's own key or
     * its path.
     */
    private void fillPrefetchRequest(RetrievalRequest rr, ImageThumbnailRequest request) {
        rr.setRequestPath(request.getPath());
        rr.setRequestMimeType(request.getMimeType());
        rr.setRequestDrmStatus(request.getDrmStatus());
        rr.setRequestConfig(request.getImageRequestConfig());
        rr.setRequestRotation(request.getRotation());
        rr.setRequestParameters(request.getRequestParameterList());
        String cacheKey = CacheUtil.getCacheKey(request.getCacheKey(), request.getPath());
        rr.setRequestCacheKey(cacheKey);
        // Each fill takes a new id, so a reused pooled object never keeps an old id.
        rr.setRequestId(mRequestCount.incrementAndGet());
    }

    private RetrievalRequest generatePrefetchRequest(ImageThumbnailRequest request) {
        RetrievalRequest rr = mRetrievalRequestPool.get();
        fillPrefetchRequest(rr, request);
        // Marked prefetch and added to the in-progress list so it can be cancelled.
        rr.setPrefetch(true);
        addRequestInProgress(rr);
        return rr;
    }

    private RetrievalRequest generateImageRequest(ImageRequest request) {
        // A retrieval must have a listener because every non-prefetch outcome is reported to it.
        if (request.getListener() == null) {
            throw new IllegalArgumentException("ImageListener may not be null");
        }

        RetrievalRequest rr = mRetrievalRequestPool.get();
        fillPrefetchRequest(rr, request);

        rr.setRequestObject(request.getRequestObject());
        rr.setRequestImageListener(request.getListener());
        rr.setPrefetch(false);

        // Added to the list before retrieveImage tries an instant response.
        addRequestInProgress(rr);
        return rr;
    }

    private final DrmRecognizer mDrmRecognizer;
    private final SourceDataReaderSet mProtocolHandlers;
    private final ImageReader mReader;
    private final ImageCacheWriter mWriter;
    private final ImageAndThumbnailCache mDiskCache;
    private final DecodedImageMemoryCache mDecodedImageMemoryCache;
    private final DecodedImageImplMemoryPool mDecodedImageMemoryPool;

    /**
     * Synchronized so it sees mIsDestroyed as written by close and destroyWithCompletion.
     */
    private synchronized void checkClosed() {
        if (mIsDestroyed) {
            throw new IllegalStateException("Picnic instance has already been closed.");
        }
    }

    /**
     * Read-only if opening failed at startup or the disk cache itself reports read-only;
     * writeToCache is then skipped.
     */
    private synchronized boolean isReadOnly() {
        return mIsReadOnly || mDiskCache.isReadOnly();
    }

    /**
     * Waits with no timeout; an interrupt becomes a PicnicException of type OPERATION_FAILED.
     */
    private void awaitStartup() throws PicnicException {
        checkClosed();
        try {
            mStartLatch.await();
        } catch (InterruptedException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                            "Got interrupted waiting for startup."));
        }
    }
}
