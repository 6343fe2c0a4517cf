package com.velnenor.picnic;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

/**
 * The image cache: decodes images from their sources at a requested size, keeps thumbnails of them
 * on disk and answers later requests from there. Listeners are called on the cache's own threads,
 * never on the caller's UI thread.
 */
public interface ImageCache {

    /**
     * Receives the result of {@link #retrieveImage(ImageRequest)}.
     */
    public interface ImageListener {
        /**
         * The image was decoded; requestObject is the one set on the request.
         */
        void onImageRetrieveSuccess(DecodedImage image, Object requestObject);

        /**
         * The image could not be retrieved; error tells why.
         */
        void onImageRetrieveFail(ErrorInfo error, Object requestObject);
    }

    /**
     * Receives the outcome of a cache task such as a purge.
     */
    public interface TaskListener {
        void onPicnicTaskSuccess();

        void onPicnicTaskFail(ErrorInfo error);
    }

    /**
     * Retrieves an image asynchronously; the result goes to the request's listener.
     *
     * @return the request id accepted by {@link #cancelRequest(long)}, or -1 when the request was
     *         already answered.
     */
    long retrieveImage(ImageRequest request) throws IllegalArgumentException;

    /**
     * Decodes an image into the disk cache without delivering it.
     *
     * @return the request id accepted by {@link #cancelRequest(long)}.
     */
    long prefetch(ImageThumbnailRequest request) throws IllegalArgumentException;

    /**
     * Cancels a request that has not completed yet.
     *
     * @return true if the request was found and cancelled.
     */
    boolean cancelRequest(long requestId);

    /**
     * Removes every cached item stored under the given key. The listener may be null.
     */
    void purgeItemWithKey(String cacheKey, TaskListener listener);

    /**
     * Removes every cached item of the given source path. The listener may be null.
     */
    void purgeItemWithPath(String path, TaskListener listener);

    /**
     * Empties the memory and disk caches. The listener may be null.
     */
    void purge(TaskListener listener);

    /**
     * Closes the cache; it blocks until the disk cache is flushed and closed.
     */
    void close();

    /**
     * Opens a stream on the source data of a request.
     */
    InputStream getSourceStream(ImageSourceRequest request) throws PicnicException;

    /**
     * Describes what the disk cache holds.
     */
    CacheQueryResult queryCache(CacheQuery query) throws PicnicException;

    /**
     * Opens the cached thumbnail of a request, creating it first when it is not cached.
     */
    ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request) throws PicnicException;

    ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request,
            CancellationSignal cancellationSignal) throws PicnicException;

    /**
     * Opens the source file of a request, downloading it first where needed.
     */
    ParcelFileDescriptor getSourceFile(ImageSourceRequest request) throws PicnicException;

    ParcelFileDescriptor getSourceFile(ImageSourceRequest request,
            CancellationSignal cancellationSignal) throws PicnicException;

    /**
     * Decodes a thumbnail synchronously, from the disk cache when it holds a valid one.
     */
    DecodedImage decodeThumbnail(ImageThumbnailRequest request) throws PicnicException;

    DecodedImage decodeThumbnail(ImageThumbnailRequest request,
            CancellationSignal cancellationSignal) throws PicnicException;
}
