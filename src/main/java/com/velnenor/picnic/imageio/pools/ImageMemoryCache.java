package com.velnenor.picnic.imageio.pools;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.velnenor.picnic.imageio.ImageDescription;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.ObjectPool;

/**
 * LruCache of images, keyed by cache key, rotation, size and color config.
 *
 * @param <T> Type of stored objects.
 */
public class ImageMemoryCache<T extends ImageDescription> {

    public interface EvictionListener<T> {
        void onEvict(T evicted);
    }

    private static final int MAX_IDENTIFIER_POOL_SIZE = 512;

    private final ObjectPool<ImageValue> mImageValuePool = new AmountLimitedObjectPool<>(
            new ObjectPool.Factory<ImageValue>() {
                @Override
                public ImageValue create() {
                    return new ImageValue();
                }
            }, MAX_IDENTIFIER_POOL_SIZE);

    private final EvictionListener<T> mEvictionListener;

    private boolean mIsTrimmingMemory;
    private final LruCache<ImageIdentifier, ImageValue> mLruCache;

    /**
     * Constructs an ImageMemoryCache with the set maximum amount of memory allocated.
     * @param listener The listener that will do something with evicted items. Typically, the
     * evicted object will be put back to some type of pool, static or dynamic.
     * @param maxSize maximum size in byte this cache should allocate. Note that the maximum size
     * does include Bitmap heap only.
     */
    public ImageMemoryCache(EvictionListener<T> listener, int maxSize) {
        mEvictionListener = listener;
        // LruCache rejects a maximum of zero or less, so one byte is added. A cache configured
        // with 0 bytes (caching disabled) still constructs and simply keeps no image.
        mLruCache = new LruCache<ImageIdentifier, ImageValue>(maxSize + 1) {
            @Override
            protected int sizeOf(ImageIdentifier key, ImageValue value) {
                // Cost is measured in bytes of the allocated bitmap, not the key size. Capacity
                // and the trimMemory amounts are therefore in bytes.
                return BitmapUtil.getBytesRequiredForBitmap(
                        value.value.getAllocatedWidth(), value.value.getAllocatedHeight(),
                        value.value.getKeyConfig());
            }

            // evicted is true both when a put pushes the size over the maximum and when trimToSize
            // drops entries. Only the flag set by trimMemory tells the two apart.
            @Override
            protected void entryRemoved(boolean evicted,
                    ImageIdentifier key, ImageValue oldValue, ImageValue newValue) {

                // Only hand over entries evicted by the LruCache, not entries removed
                // explicitly or while trimming memory.
                if (evicted && !mIsTrimmingMemory) {
                    mEvictionListener.onEvict(oldValue.value);
                    recycle(oldValue);
                }
            }
        };
    }

    /**
     * Add item using values constructed from the item directly
     * <p>
     * @param image The image to cache.
     */
    public synchronized void put(T image) {
        // The ImageValue is owned by the cache until the entry leaves it. Its key object is
        // reused, so the value must not be shared with another entry.
        final ImageValue imageValue = mImageValuePool.get();
        imageValue.set(image);
        mLruCache.put(imageValue.key, imageValue);
    }

    /**
     * Removes an image from the cache.
     * @param image Image to remove.
     */
    public synchronized void remove(T image) {
        // The pooled probe only serves as a lookup key and is recycled right after the removal.
        ImageValue toFind = mImageValuePool.get();
        toFind.set(image);
        ImageValue result = mLruCache.remove(toFind.key);
        recycle(toFind);
        if (result != null) {
            recycle(result);
        }
    }

    /**
     * Get item based on values from the original request
     * @param cacheKey The cache key that request that this bitmap is mapped to has used.
     * @param rotation Bitmap rotation
     * @param width Bitmap width
     * @param heigth Bitmap height
     * @param cfg Bitmap config
     * @param allowUpscaling Whether an item that needs to be upscaled to fit the requested
     *        size is OK to return.
     * @return The cached item or null if none was found.
     */
    public synchronized T get(
            String cacheKey, int rotation, int width, int heigth, Bitmap.Config cfg,
            boolean allowUpscaling) {

        ImageValue toFind = mImageValuePool.get();
        toFind.set(cacheKey, rotation, width, heigth, cfg, allowUpscaling);
        // A hit is removed, not just read, so the caller takes ownership of the image. It
        // re-enters the cache only through a later put.
        ImageValue found = mLruCache.remove(toFind.key);
        recycle(toFind);
        T result = null;
        if (found != null) {
            result = found.value;
            recycle(found);
        }
        return result;
    }

    /**
     * Reduce the size of the cache by the specified amount, or as far as possible.
     * <p>
     * Removed items are not passed to the EvictionListener.
     * Evicted entries will always be removed starting with entries used the longest ago.
     * @param maxBytesToRemove Maximum number of bytes to clear from the cache.
     * @return Number of bytes removed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public synchronized long trimMemory(int maxBytesToRemove) {
        // While set, trimToSize drops entries without handing them to the listener or recycling
        // their ImageValue. Trimmed images leave the cache and the pool alike, so their memory can
        // be freed.
        mIsTrimmingMemory = true;
        int currentSize = mLruCache.size();
        // The target is clamped at 0. trimToSize removes whole entries, so more than requested may
        // go. For example, three 400-byte entries trimmed by 300 target 900, drop one entry and
        // return 400.
        mLruCache.trimToSize(Math.max(0, currentSize - maxBytesToRemove));
        mIsTrimmingMemory = false;
        return currentSize - mLruCache.size();
    }

    /**
     * Clear all contents of the cache.
     * <p>
     * Removed items are passed to the EvictionListener.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public synchronized void purge() {
        // mIsTrimmingMemory is false here, so every entry goes to the listener and its ImageValue
        // is recycled.
        mLruCache.trimToSize(0);
    }

    /**
     * Clearing the value keeps a pooled ImageValue from holding on to an image.
     */
    private void recycle(ImageValue imageValue) {
        imageValue.value = null;
        mImageValuePool.recycle(imageValue);
    }

    /**
     * Key of a cached image.
     */
    private static class ImageIdentifier {
        private String mCacheKey;
        private int mRotation;
        private transient int mWidth;
        private transient int mHeight;
        private transient int mSourceWidth;
        private transient int mSourceHeight;
        private transient boolean mAllowUpscaling;
        private Bitmap.Config mConfig;

        public ImageIdentifier set(
                String cacheKey, int rotation, int width, int height,
                Bitmap.Config config, boolean allowUpscaling) {

            mCacheKey = cacheKey;
            mRotation = rotation;
            mWidth = width;
            mHeight = height;
            mConfig = config;
            mAllowUpscaling = allowUpscaling;
            // No source dimensions known:
            mSourceWidth = -1;
            mSourceHeight = -1;
            return this;
        }

        public ImageIdentifier set(ImageDescription desc) {
            mCacheKey = desc.getCacheKey();
            mRotation = desc.getKeyRotation();
            mWidth = desc.getKeyWidth();
            mHeight = desc.getKeyHeight();
            if (desc.hasSourceDimensions()) {
                mSourceWidth = desc.getSourceWidth();
                mSourceHeight = desc.getSourceHeight();
            } else {
                mSourceWidth = -1;
                mSourceHeight = -1;
            }
            mConfig = desc.getKeyConfig();
            // Stored entries never allow upscaling. Only a lookup built from a request can relax
            // the size match.
            mAllowUpscaling = false;
            return this;
        }

        /**
         * equals tolerates different rotation and sizes, so the hash may only use the cache key
         * and config. Keys that match fuzzily must land in the same bucket.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mCacheKey == null) ? 0 : mCacheKey.hashCode());
            result = prime * result + ((mConfig == null) ? 0 : mConfig.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ImageIdentifier other = (ImageIdentifier) obj;
            if (mCacheKey == null) {
                if (other.mCacheKey != null) {
                    return false;
                }
            } else if (!mCacheKey.equals(other.mCacheKey)) {
                return false;
            }
            if (mConfig != other.mConfig) {
                return false;
            }
            // A rotation of -1 on either side matches any rotation.
            if (mRotation != Constants.ROTATION_AUTO && other.mRotation != Constants.ROTATION_AUTO
                    && mRotation != other.mRotation) {
                return false;
            }

            // Only one dimension has to agree, so an image fitted to a box matches requests for
            // that box in either direction.
            if (mAllowUpscaling || other.mAllowUpscaling) {
                // Minimum fit is good enough.
                return (mHeight == other.mHeight || mWidth == other.mWidth);
            } else {

                // Account for smaller sources.
                int width0 = mWidth;
                int height0 = mHeight;
                // A known source size caps the other side's wanted size, since a decode can't
                // exceed its source. A request for 800x600 thus matches an entry keyed 400x300
                // whose source was 400x300. The -1 for unknown never caps.
                if (other.mSourceWidth > 0) {
                    width0 = Math.min(width0, other.mSourceWidth);
                    height0 = Math.min(height0, other.mSourceHeight);
                }

                int width1 = other.mWidth;
                int height1 = other.mHeight;
                if (mSourceWidth > 0) {
                    width1 = Math.min(width1, mSourceWidth);
                    height1 = Math.min(height1, mSourceHeight);
                }

                return (width0 == width1 || height0 == height1);
            }
        }
    }

    /**
     * Inner class so that it can hold T. A probe built from a request has a null value.
     */
    private class ImageValue {
        public final ImageIdentifier key = new ImageIdentifier();
        public T value;

        public ImageValue set(
                String cacheKey, int rotation, int width, int height,
                Bitmap.Config config, boolean allowUpscaling) {

            key.set(cacheKey, rotation, width, height, config, allowUpscaling);
            value = null;
            return this;
        }

        public ImageValue set(T value) {
            this.value = value;
            key.set(value);
            return this;
        }
    }
}
