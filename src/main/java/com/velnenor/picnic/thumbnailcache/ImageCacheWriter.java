/*
 * Writes decoded images into a thumbnail cache in three ways: queued on a small background pool,
 * run at once on the caller's thread, or written directly for a thumbnail request with the
 * committed entry returned. Queued and immediate writes go through pooled WriterDelegate
 * runnables. Each delegate builds a ThumbnailWriteValue from the request, asks the
 * WritableAreaProvider for an area and takes its DataWriteLock. It then encodes with ImageCacheIO
 * and commits, or aborts on failure, and sets the request's result status. The listener can be set
 * once and is called after each delegate run; shutdown either drops or runs queued writes and then
 * clears it.
 */
package com.velnenor.picnic.thumbnailcache;

import android.util.Log;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.WritableAreaProvider;
import com.velnenor.picnic.disklrucache.WritableThumbnailArea;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.imageio.ImageCacheIO;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.BackgroundThreadPoolExecutor;
import com.velnenor.picnic.util.ObjectPool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Writes decoded images to a {@link WritableAreaProvider} cache.
 */
public class ImageCacheWriter {

    /**
     * Background pool sizing: no threads kept alive when idle, at most two, and idle threads end
     * after 60 seconds.
     */
    private static final int MAX_NUM_THREADS = 2;
    private static final int CORE_NUM_THREADS = 0;
    private static final int THREAD_TIMEOUT_SECONDS = 60;
    private static final int SHUTDOWN_TIMEOUT_MS = 5000;
    /**
     * Counter appended to each writer thread's name, starting at 1, giving names such as
     * ImageWriterThread_1 then ImageWriterThread_2.
     */
    private static int sIndex = 1;

    /**
     * Receives callbacks when cache writes are complete.
     */
    public interface Listener {
        /**
         * Indicates that the cache write of the given request is complete.
         */
        public void onCacheWriteRequestComplete(final RetrievalRequest request);
    }

    private static final int MAX_OBJECTS_IN_POOL = 100;
    /**
     * Reuses WriterDelegate objects across writes instead of allocating one per request, with 100
     * passed as the pool's limit; delegates come back through run() or writeNow().
     */
    private final ObjectPool<WriterDelegate> mWriterPool = new AmountLimitedObjectPool<>(new ObjectPool.Factory<WriterDelegate>() {
        @Override
        public WriterDelegate create() {
            return new WriterDelegate();
        }
    }, MAX_OBJECTS_IN_POOL);

    private final ExecutorService mWriteExecutorService;
    private final WritableAreaProvider mCache;
    private final ImageCacheIO mImageIO;
    /**
     * Volatile because writer threads read it in run() while shutdown methods clear it from the
     * calling thread.
     */
    private volatile Listener mListener;

    public ImageCacheWriter(WritableAreaProvider cache, ImageCacheIO imageIO, int threadPriority) {
        mCache = cache;
        mImageIO = imageIO;
        // Writer threads are made by WriterThreadFactory, and the pool's priority is set from the
        // constructor's threadPriority argument.
        mWriteExecutorService = new BackgroundThreadPoolExecutor(
                CORE_NUM_THREADS,
                MAX_NUM_THREADS,
                THREAD_TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new WriterThreadFactory()
        ).setPriority(threadPriority);
    }

    private static final class WriterThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new ImageWriterThread(r);
        }
    }

    private static final class ImageWriterThread extends Thread {
        public ImageWriterThread(final Runnable runnable) {
            super(runnable);
            setName(ImageWriterThread.class.getSimpleName() + "_" + sIndex++);
        }
    }

    /**
     * Holds one request at a time; set() must come before the delegate is submitted. Its single
     * ThumbnailWriteValue is overwritten by every getMetadataFor call, so one delegate must not
     * serve two writes at once.
     */
    private class WriterDelegate implements Runnable {
        private volatile RetrievalRequest mRequest;
        private final ThumbnailWriteValue mWriteValue = new ThumbnailWriteValue();

        public WriterDelegate() {
        }

        public void set(final RetrievalRequest request) {
            mRequest = request;
        }

        @Override
        public void run() {
            doWrite(mRequest);
            // Copied to a local so a shutdown clearing the field between the null check and the
            // call cannot cause a null call.
            final Listener callback = mListener;
            if (callback != null) {
                callback.onCacheWriteRequestComplete(mRequest);
            }
            // Clearing and recycling come last, because once recycled another caller may take this
            // delegate and replace mRequest.
            mRequest = null;
            mWriterPool.recycle(this);
        }

        /**
         * Sets STATUS_OK only when an area was found and writeCache returned normally. A missing
         * area or a PicnicException is logged and gives STATUS_FAILED. OutOfMemoryError also
         * attaches an OUTOFMEMORY error, and runtime exceptions leave the status unset.
         */
        public void doWrite(RetrievalRequest request) {
            try {
                DecodedImage image = request.getResultData();
                boolean written = false;
                try {
                    // Width and height are read here only for the log message when no area fits.
                    int width = image.getWidth();
                    int height = image.getHeight();
                    ThumbnailWriteValue wv = getMetadataFor(request);
                    WritableThumbnailArea area = mCache.findThumbnailWriteArea(wv);
                    // A null area means the provider has no cache for this image's size, so
                    // nothing is locked or written.
                    if (area != null) {
                        DataWriteLock wl = area.write(wv);
                        writeCache(mImageIO, request, wl);
                        written = true;
                    } else {
                        Log.e("PICNIC", "Caching failed: no cache available for image of size " + width + "x" + height);
                    }
                } catch (PicnicException e) {
                    Log.e("PICNIC", "Failed writing to cache.", e);
                }
                request.setResultStatus(written ? RetrievalRequest.STATUS_OK
                        : RetrievalRequest.STATUS_FAILED);
            } catch (OutOfMemoryError oom) {
                request.setResultStatus(RetrievalRequest.STATUS_FAILED);
                request.setError(new ErrorInfo(ErrorInfo.ErrorTypes.OUTOFMEMORY, "Out of memory.", oom));
            } catch (RuntimeException re) {
                throw re;
            }
        }

        /**
         * Fills the delegate's reused value with the request path, cache key, image config,
         * decoded size, result metadata, source size and MIME type, which the provider uses to
         * pick an area.
         */
        private ThumbnailWriteValue getMetadataFor(final RetrievalRequest request) {
            String key = request.getRequestCacheKey();
            DecodedImage image = request.getResultData();
            int width = image.getWidth();
            int height = image.getHeight();
            mWriteValue.reset(
                    request.getRequestPath(),
                    key,
                    request.getRequestImageConfig().getConfig(),
                    width, height,
                    request.getResultMetadata(),
                    image.getSourceWidth(), image.getSourceHeight(),
                    request.getRequestMimeType()
            );
            return mWriteValue;
        }

        /**
         * Encodes the request's image into the lock's output stream and commits it. An IOException
         * becomes an IO_ERROR PicnicException, and any throwable first aborts the lock so it is
         * never left open, then propagates.
         */
        private void writeCache(
                ImageCacheIO io, RetrievalRequest req, DataWriteLock wl
        ) throws PicnicException {
            try {
                try {
                    boolean writeAlpha = req.getRequestImageConfig().getUseThumbnailAlpha();
                    // Flag value 2 is set only when the request config asks for thumbnail alpha;
                    // otherwise flags stay 0.
                    int flags = 0;
                    if (writeAlpha) {
                        flags |= 2;
                    }
                    // Empty map that the image writer may fill, then handed to commit along with
                    // the data.
                    Map<String, String> params = new HashMap<String, String>();
                    OutputStream os = wl.getOutput();
                    io.write(os, req.getResultData(), flags, params);
                    // Flushed before commit so bytes buffered in the stream reach the lock before
                    // it is finalized.
                    os.flush();
                    wl.commit(params);
                } catch (IOException e) {
                    throw new PicnicException(
                            new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Writing to cache.", e)
                    );
                }
            } catch (Throwable t) {
                // Release the write lock without committing on any failure.
                if (wl != null) {
                    wl.abort();
                }
                throw t;
            }
        }
    }

    /**
     * Only one listener may be set; a second call throws until a shutdown method clears the field.
     */
    public void setListener(Listener set) {
        if (mListener != null) {
            throw new IllegalStateException("Listener already set.");
        }
        mListener = set;
    }

    /**
     * Schedules a {@link RetrievalRequest} to be written to cache.
     */
    public void write(RetrievalRequest req) {
        // The delegate goes back to the pool at the end of its own run() on a writer thread.
        WriterDelegate wr = mWriterPool.get();
        wr.set(req);
        mWriteExecutorService.submit(wr);
    }

    /**
     * Immediately writes a cache, in the active thread.
     */
    public void writeNow(RetrievalRequest req) {
        // Runs on the calling thread, does not notify the listener, and returns the delegate to
        // the pool right after.
        WriterDelegate wr = mWriterPool.get();
        wr.doWrite(req);
        mWriterPool.recycle(wr);
    }

    /**
     * Writes an image to the cache
     */
    public CachedImage writeThumbnail(
            ImageThumbnailRequest request,
            String cacheKey,
            DecodedImage image,
            Map<String, String> metadata,
            String mimeType
    ) throws PicnicException {
        // Unlike the delegate path, this throws OPERATION_FAILED when no area fits instead of only
        // logging, and returns the committed CachedImage.
        ThumbnailWriteValue wv = getMetadataFor(request, cacheKey, image, metadata, mimeType);
        WritableThumbnailArea area = mCache.findThumbnailWriteArea(wv);
        if (area == null) {
            throw new PicnicException(
                    new ErrorInfo(
                            ErrorInfo.ErrorTypes.OPERATION_FAILED,
                            "No cache for the given thumbnail size is available."
                    )
            );
        }
        DataWriteLock wl = area.write(wv);
        return writeThumbnailToCache(
                wl,
                image, request.getImageRequestConfig().getUseThumbnailAlpha()
        );
    }

    /**
     * Shuts down the cache writer without completing the writes.
     *
     * May leave un-written values; use {@link #completeAndShutdown()} unless there is a specific
     * need to abort.
     */
    public void shutdown() {
        // shutdownNow discards queued writes and interrupts running ones; the wait is capped at
        // 5000 ms before the listener is cleared.
        mWriteExecutorService.shutdownNow();
        try {
            mWriteExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Log.w("PICNIC", "Got exception shutting down image cache writer.", ie);
        }
        mListener = null;
    }

    /**
     * Executes all enqueued writes in the calling thread and shuts down the writer.
     */
    public void completeAndShutdown() {
        // shutdownNow hands back the queued tasks that never started; running them here finishes
        // those writes on the caller's thread. The listener is still set, so it hears about them
        // before being cleared.
        List<Runnable> cancelled = mWriteExecutorService.shutdownNow();
        for (Runnable r : cancelled) {
            r.run();
        }
        try {
            // Waits up to 5000 ms for writes that were already running on writer threads.
            mWriteExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Log.w("PICNIC", "Got exception during shutdown.", ie);
        }
        mListener = null;
    }

    /**
     * Same encode, flush, commit or abort sequence as writeCache, but returns the committed
     * CachedImage to writeThumbnail.
     */
    private CachedImage writeThumbnailToCache(
            DataWriteLock wl,
            DecodedImage image, boolean useThumbnailAlpha
    ) throws PicnicException {
        try {
            int flags = 0;
            if (useThumbnailAlpha) {
                flags |= 2;
            }
            try {
                Map<String, String> params = new HashMap<String, String>();
                OutputStream os = wl.getOutput();
                mImageIO.write(os, image, flags, params);
                os.flush();
                return wl.commit(params);
            } catch (IOException ioe) {
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Writing to cache.", ioe)
                );
            }
        } catch (Throwable t) {
            // Release the write lock without committing on any failure.
            if (wl != null) {
                wl.abort();
            }
            throw t;
        }
    }

    /**
     * Allocates a new ThumbnailWriteValue on each call, so callers of writeThumbnail never share
     * one, unlike a delegate's reused value.
     */
    private static ThumbnailWriteValue getMetadataFor(
            ImageThumbnailRequest request, String cacheKey,
            DecodedImage image, Map<String, String> metadata, String mimeType
    ) {
        String key = cacheKey;
        int width = image.getWidth();
        int height = image.getHeight();
        ThumbnailWriteValue twv = new ThumbnailWriteValue();
        twv.reset(
                request.getPath(), key,
                request.getImageRequestConfig().getConfig(),
                width, height, metadata, image.getSourceWidth(), image.getSourceHeight(), mimeType);

        return twv;
    }
}
