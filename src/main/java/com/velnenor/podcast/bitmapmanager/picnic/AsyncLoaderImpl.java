/*
 * Loads thumbnails through the Picnic ImageCache and reports each result, with the caller's tag,
 * to the caller's Callback. open must run before loadBitmap or getCacheRemovable, and close shuts
 * the cache and returns any semaphore permit. loadBitmap resolves the Uri to a path and wraps
 * callback and tag in a CallbackInfo that travels as the request object, which the shared listener
 * unpacks on success or failure. Video requests share one permit from the semaphore passed in,
 * held while any of this loader's video requests is outstanding. Removal handles share an
 * availability flag with the loader, so removals after close are skipped.
 */
package com.velnenor.podcast.bitmapmanager.picnic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.util.Constants;
import com.velnenor.podcast.Logger;
import com.velnenor.podcast.bitmapmanager.BitmapLoadOption;
import com.velnenor.podcast.bitmapmanager.IAsyncLoader;
import com.velnenor.podcast.bitmapmanager.ICacheRemovable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation class for AsyncLoader using Picnic API.
 *
 */
public class AsyncLoaderImpl implements IAsyncLoader {

    private static final String VIDEO_MIME_PREFIX = "video";

    /**
     * Set true by open and false by close, and shared with every ICacheRemovableImpl handed out.
     */
    private final AtomicBoolean mImageCacheAvailable = new AtomicBoolean(false);

    private Context mContext;
    private ImageCache mImageCache;
    private final RequestPermissionManager mPermissionManager;

    /**
     * ImageCache calls back with the CallbackInfo that was set on the request; each path removes
     * that request id, which frees the semaphore permit once no video request remains.
     */
    private ImageCache.ImageListener mImageListener = new ImageCache.ImageListener() {

        @Override
        public void onImageRetrieveSuccess(DecodedImage image, Object requestObject) {
            if (image == null) {
                Logger.e("onImageRetrieveSuccess invoked with null DecodedImage. "
                        + "Illegal situation?");
                return;
            }
            if (requestObject != null) {
                final CallbackInfo callbackInfo = (CallbackInfo) requestObject;
                mPermissionManager.removeRequest(callbackInfo.hashCode());
                // A success without bitmap data still removes the request but never calls the
                // callback.
                if (image.getData() != null) {
                    callbackInfo.mCallback.onLoaded(callbackInfo.mTag, image.getData());
                }
            }
        }

        @Override
        public void onImageRetrieveFail(ErrorInfo error, Object requestObject) {
            final CallbackInfo callbackInfo = (CallbackInfo) requestObject;
            // The callback receives null as the bitmap to signal the failure.
            callbackInfo.mCallback.onLoaded(callbackInfo.mTag, null);
            mPermissionManager.removeRequest(callbackInfo.hashCode());
        }
    };

    /**
     * Constructor.
     *
     * @param semaphore the semaphore object for video bitmap loading
     */
    public AsyncLoaderImpl(Semaphore semaphore) {
        if (semaphore == null) {
            throw new IllegalArgumentException("semaphore cannot be null!");
        }
        mPermissionManager = new RequestPermissionManager(semaphore);
    }

    /**
     * Opens this AsyncLoader.
     *
     * @param context the context for caller
     * @throws IOException
     */
    public void open(Context context) throws IOException {
        // A second open without close is rejected; because close sets mImageCache to null, open
        // may run again afterwards.
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null.");
        }
        if (mImageCache != null) {
            throw new IllegalStateException("This AsyncLoaderImpl is already opened!");
        }

        mContext = context;
        mImageCache = ImageCacheFactoryWrapper.createImageCache(context);
        mImageCacheAvailable.set(true);
    }

    /** {@inheritDoc} */
    @Override
    public Error loadBitmap(
            Uri uri, String mimeType, BitmapLoadOption bitmapOption,
            long bitmapId, Callback callback, Object tag) {
        if (uri == null || TextUtils.isEmpty(mimeType) || bitmapOption == null
                || callback == null) {
            throw new IllegalArgumentException(
                    "no parameters is allowed to be null or empty!");
        }
        if (mImageCache == null) {
            throw new IllegalStateException("AsyncLoaderImpl object is not opened yet.");
        }

        // Its hash code serves as this request's id in the permission manager for the request's
        // whole life.
        final CallbackInfo callbackInfo = new CallbackInfo(callback, tag);

        // Video requests need a permit from the shared Semaphore; without one
        // the request is reported as Error.TemporarilyResourceUnavailable.
        if (mimeType.startsWith(VIDEO_MIME_PREFIX)
                && !mPermissionManager.addRequestId(callbackInfo.hashCode())) {
            return Error.TemporarilyResourceUnavailable;
        }

        final ImageRequestConfig config = buildImageRequestConfig(bitmapOption);

        // A file Uri gives its path, a content Uri under the external video content Uri is looked
        // up in MediaStore, any other content Uri leaves path null, and any other scheme passes
        // the whole Uri string.
        String path = null;
        String scheme;
        if (Utils.SCHEME_FILE.equals(scheme = uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            if (Utils.isValidMediaProviderUri(uri)) {
                path = MetadataUtils.getPathFromMediaStore(mContext, uri);
            }
        } else {
            path = uri.toString();
        }
        // Non-video requests were never added, so removeRequest finds nothing and leaves the
        // permit alone.
        if (path == null) {
            mPermissionManager.removeRequest(callbackInfo.hashCode());
            return Error.InvalidArgument;
        }

        final ImageRequest request = new ImageRequest(path, config, mImageListener);
        // The bitmap id doubles as the cache key, in the same string form that ICacheRemovableImpl
        // purges.
        request.setCacheKey(String.valueOf(bitmapId));
        request.setMimeType(mimeType);
        request.setRotation(Constants.ROTATION_0);
        request.setDrmStatus(Constants.DRM_NO_PROTECTION);
        request.setRequestObject(callbackInfo);

        try {
            mImageCache.retrieveImage(request);
        } catch (IllegalStateException e) {
            Logger.w("retrieveImage faild: " + e.getMessage());
            mPermissionManager.removeRequest(callbackInfo.hashCode());
            return Error.InvalidArgument;
        }
        return Error.None;
    }

    @Override
    public ICacheRemovable getCacheRemovable() {
        if (mImageCache == null) {
            throw new IllegalStateException("AsyncLoaderImpl object is not opened yet.");
        }

        // The handle refers to the current cache weakly and does nothing once close clears the
        // shared flag.
        return new ICacheRemovableImpl(mImageCache, mImageCacheAvailable);
    }

    /**
     * Closes this loader object and release any system resources.
     */
    public void close() {
        // The flag is cleared before the cache closes, so handles stop purging first.
        if (mImageCache != null) {
            mImageCacheAvailable.set(false);
            mImageCache.close();
            mImageCache = null;
        }
        // Returns the video permit even while requests are still pending.
        mPermissionManager.release();
        mContext = null;
    }

    /**
     * Requests cached ARGB_8888 bitmaps at the option's width and height, with EXIF thumbnails
     * turned off.
     */
    private ImageRequestConfig buildImageRequestConfig(BitmapLoadOption bitmapOption) {
        final ImageRequestConfig.Builder requestConfigBuilder =
                new ImageRequestConfig.Builder(bitmapOption.getWidth(), bitmapOption.getHeight());
        requestConfigBuilder.setUseCaching(true);
        requestConfigBuilder.setUseExifThumbnail(false);

        requestConfigBuilder.setConfig(Bitmap.Config.ARGB_8888);

        return requestConfigBuilder.create();
    }

    /**
     * Holds at most one permit of the shared semaphore for all of this loader's video requests.
     * For example, with two video requests: the first add acquires the permit, the second only
     * joins the list, the first remove leaves one id, and the second remove releases the permit.
     */
    private static class RequestPermissionManager {

        private final Semaphore mSemaphore;
        private final List<Integer> mRequestIds = new LinkedList<Integer>();
        private boolean mHasPermit;

        RequestPermissionManager(Semaphore semaphore) {
            this.mSemaphore = semaphore;
        }

        private synchronized boolean addRequestId(int id) {
            if (mHasPermit) {
                mRequestIds.add(id);
            } else {
                // tryAcquire does not block; if other holders have taken all permits, the request
                // is refused.
                mHasPermit = mSemaphore.tryAcquire();
                if (mHasPermit) {
                    mRequestIds.add(id);
                }
            }
            return mHasPermit;
        }

        private synchronized void removeRequest(int id) {
            final boolean success = mRequestIds.remove(Integer.valueOf(id));
            // An unknown or already removed id removes nothing and so cannot release the permit.
            if (success && mRequestIds.isEmpty() && mHasPermit) {
                mHasPermit = false;
                mSemaphore.release();
            }
        }

        private synchronized void release() {
            if (mHasPermit) {
                mHasPermit = false;
                mSemaphore.release();
            }
            mRequestIds.clear();
        }
    }

    private static final class CallbackInfo {
        final Callback mCallback;
        final Object mTag;

        public CallbackInfo(Callback callback, Object tag) {
            this.mCallback = callback;
            this.mTag = tag;
        }
    }

    private static final class MetadataUtils {
        public static String getPathFromMediaStore(
                Context context, Uri mediaUri) {
            if (context == null || mediaUri == null) {
                throw new IllegalArgumentException("Parameters should not be null.");
            }

            String filepath = null;
            final String[] columns = new String[] {
                    MediaStore.MediaColumns.DATA
            };

            Cursor c = null;
            try {
                // Queries only the DATA column; any exception is logged and yields null, and the
                // cursor is closed in every case.
                c = context.getContentResolver().query(mediaUri, columns, null, null, null);
                if (c != null && c.moveToFirst()) {
                    final int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                    filepath = c.getString(index);
                }
            } catch (Exception e) {
                Logger.w("getString(c.getColumnIndex()) Exception!!");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return filepath;
        }

    }

    private static final class Utils {

        public static final String SCHEME_FILE = "file";

        public static boolean isValidMediaProviderUri(Uri media) {
            // Only Uris beneath the external video content Uri pass, so image or audio content
            // Uris are rejected.
            final String mediaPrefix = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
            return media.toString().startsWith(mediaPrefix);
        }

    }

    private static class ICacheRemovableImpl implements ICacheRemovable {

        private final WeakReference<ImageCache> mImageCacheRef;
        private final AtomicBoolean mImageCacheAvailable;

        private ICacheRemovableImpl(
                ImageCache imageCache, AtomicBoolean imageCacheAvailable) {
            mImageCacheRef = new WeakReference<ImageCache>(imageCache);
            mImageCacheAvailable = imageCacheAvailable;
        }

        @Override
        public void remove(long id) {
            final ImageCache cache = mImageCacheRef.get();
            final boolean available = mImageCacheAvailable.get();
            // Purges from the Picnic cache by the id's string form; LruBitmapCache calls this on
            // eviction with its long key. An IllegalStateException, such as one from a cache
            // closing at the same moment, is only logged.
            if (available && cache != null) {
                try {
                    cache.purgeItemWithKey(String.valueOf(id), null);
                } catch (IllegalStateException e) {
                    Logger.w("purgeItemWithKey faild: " + e.getMessage());
                }
            }
        }

    }

}
