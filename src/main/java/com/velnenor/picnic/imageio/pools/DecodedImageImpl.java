package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;
import android.os.Build;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.BitmapConverter;
import com.velnenor.picnic.imageio.ImageDescription;
import com.velnenor.picnic.util.SizedObject;

/**
 * A bitmap backed {@link DecodedImage}, optionally allocated from a memory pool.
 * 
 */
public class DecodedImageImpl implements DecodedImage, SizedObject, ImageDescription {
    /**
     * True from recycle() until reset(). Accessors that call checkNotInPool throw while it is set.
     */
    private boolean mIsInPool = false;
    private final DecodedImageImplMemoryPool mPool;
    private final Bitmap mData;
    /**
     * Allocated size and config, captured at creation so recycle() can restore them after a
     * reconfigure.
     */
    private final int mDataWidth;
    private final int mDataHeight;
    private final Bitmap.Config mDataConfig;
    /**
     * Logical image size, which may be smaller than the backing bitmap.
     */
    private int mWidth;
    private int mHeight;
    private int mSourceWidth;
    private int mSourceHeight;
    private int mSourceRotation;
    private String mSourceKey;
    private CacheInvalidationObject mCacheInvalidation;
    private boolean mIsFreed;

    /**
     * Wrapping constructor: with no pool, recycle() recycles the caller's bitmap itself.
     */
    private DecodedImageImpl(Bitmap bitmap) {
        mPool = null;
        mData = bitmap;
        mDataWidth = mData.getWidth();
        mDataHeight = mData.getHeight();
        mDataConfig = mData.getConfig();
    }

    /**
     * Constructor.
     * 
     * @param pool The memory pool that this object will be allocated from.
     * @param maxWidth Max width of the underlying data.
     * @param maxHeight Max height of the underlying data.
     * @param config Configuration of the data.
     */
    public DecodedImageImpl(DecodedImageImplMemoryPool pool, int maxWidth, int maxHeight,
            Bitmap.Config config) {

        mPool = pool;
        mData = Bitmap.createBitmap(maxWidth, maxHeight, config);
        mDataWidth = mData.getWidth();
        mDataHeight = mData.getHeight();
        mDataConfig = mData.getConfig();
    }

    /**
     * Reset this object.
     * 
     * This method must be called when taking this object out from the memory pool. The
     * instance will then be ready to be used by the client.
     */
    public synchronized void reset() {
        mIsInPool = false;
    }

    @Override
    public synchronized int getSourceWidth() {
        return mSourceWidth;
    }

    @Override
    public synchronized int getSourceHeight() {
        return mSourceHeight;
    }

    @Override
    public synchronized int getSourceRotation() {
        return mSourceRotation;
    }

    /**
     * Invalidate this objects cache. The next time getCacheKey() is
     * requested, null will be returned indicating that this object
     * cannot be cached.
     */
    @Override
    public synchronized void invalidateData() {
        // No need to invalidate if we don't have a cache key
        if (mSourceKey != null) {
            // Only replace a missing or still valid invalidation object
            if (mCacheInvalidation == null || mCacheInvalidation.isValid()) {
                // The replacement holds a null key, so it matches no tracker entry, and being
                // invalid makes getCacheKey return null. An object that is already invalid is left
                // in place.
                mCacheInvalidation = new CacheInvalidationObject(null);
                mCacheInvalidation.invalidate();
            }
        }
    }

    /**
     * Set cache key for this object. Clears any CacheInvalidationObject.
     * 
     * @param sourceKey Key identifying the source of this image.
     */
    public synchronized void setCacheKey(String sourceKey) {
        mSourceKey = sourceKey;
        // Dropping the invalidation object makes the new key valid straight away.
        mCacheInvalidation = null;
    }

    @Override
    public synchronized String getCacheKey() {
        String ret = null;
        // A missing invalidation object counts as valid.
        if (mCacheInvalidation == null || mCacheInvalidation.isValid()) {
            ret = mSourceKey;
        }
        return ret;
    }

    @Override
    public synchronized int getWidth() {
        checkNotInPool();
        return mWidth;
    }

    @Override
    public synchronized int getHeight() {
        checkNotInPool();
        return mHeight;
    }

    @Override
    public synchronized Bitmap getData() {
        checkNotInPool();
        return mData;
    }

    @Override
    public synchronized void recycle() {
        checkNotInPool();
        if (mData.isRecycled()) {
            throw new IllegalStateException(
                    "The data belonging to this image has been recycled. "
                            + "In that case, the image can't be recycled for re-use");
        }
        if (mPool != null) {
            // A null config means the bitmap no longer has its original setup. The allocated size
            // and config are restored before pooling, and the image stops being cached under its
            // old key.
            if (mData.getConfig() == null) {
                mData.reconfigure(mDataWidth, mDataHeight, mDataConfig);
                invalidateData();
            }
            mPool.recycle(this);
        } else {
            mData.recycle();
        }
        // Set on both paths, so any later use of this instance throws until it is reset().
        mIsInPool = true;
    }

    @Override
    public synchronized DecodedImageImpl copy() {
        DecodedImageImpl result;
        if (mPool != null) {
            result = mPool.get(mWidth, mHeight, mData.getConfig());
        } else {
            result = new DecodedImageImpl(
                    null, mWidth, mHeight, mData.getConfig());
        }

        // reset() must come before reconfigure and init, because init throws for an instance still
        // flagged as pooled.
        result.reset();
        // On API levels below 19 this does nothing and returns false.
        result.reconfigure(mData.getWidth(), mData.getHeight(), mData.getConfig());
        // init() clears the cache key, so the key is set only after it.
        result.init(mWidth, mHeight, mSourceWidth, mSourceHeight, mSourceRotation);
        result.setCacheKey(mSourceKey);
        result.setInvalidationObject(mCacheInvalidation);
        result.getData().setHasAlpha(mData.hasAlpha());

        // Only the logical mWidth x mHeight region is copied, with no rotation.
        BitmapConverter.blit(mData, 0, 0, mWidth, mHeight, 0.0F,
                result.mData, 0, 0, result.mWidth, result.mHeight, true);

        return result;
    }

    @Override
    public synchronized int getSize() {
        // A freed image reports zero so it no longer counts toward the size total.
        if (mIsFreed)
            return 0;
        // From API 19 the full allocation is reported, which can exceed the byte count of a
        // reconfigured bitmap.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                mData.getAllocationByteCount() : mData.getByteCount();
    }

    @Override
    public synchronized boolean reconfigure(int width, int height, Bitmap.Config config) {
        // Bitmap.reconfigure is used only from API 19; false tells the caller nothing changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mData.reconfigure(width, height, config);
            return true;
        }
        return false;
    }

    @Override
    public synchronized int getAllocatedWidth() {
        return mDataWidth;
    }

    @Override
    public synchronized int getAllocatedHeight() {
        return mDataHeight;
    }

    @Override
    public synchronized int getKeyWidth() {
        // getKeyWidth and getKeyHeight are same as getWidth and getHeight for DecodedImageImpl;
        return mWidth;
    }

    @Override
    public synchronized int getKeyHeight() {
        return mHeight;
    }

    @Override
    public synchronized int getKeyRotation() {
        return mSourceRotation;
    }

    @Override
    public synchronized Bitmap.Config getKeyConfig() {
        return mData.getConfig();
    }

    @Override
    public boolean hasSourceDimensions() {
        return true;
    }

    /**
     * Initialize this data object.
     * 
     * @param width Desired width of this data.
     * @param height Desired height of this data.
     * @param sourceWidth Width of the image for which this is a copy of or
     *            a result from.
     * @param sourceHeight Height of the image for which this is a copy of or
     *            a result from.
     * @param sourceRotation Orientation of the image for which this is a
     *            a copy of or a result from.
     */
    public synchronized void init(int width, int height,
            int sourceWidth, int sourceHeight, int sourceRotation) {
        checkNotInPool();
        // Checked against the current bitmap size, which reflects any reconfigure.
        if (width > mData.getWidth()) {
            throw new IllegalArgumentException("The width of the data may not be greater than "
                    + "that of the bitmap: " + width + " > " + mData.getWidth());
        }
        if (height > mData.getHeight()) {
            throw new IllegalArgumentException("The height of the data may not be greater than "
                    + "that of the bitmap:" + height + " > " + mData.getHeight());
        }

        mWidth = width;
        mHeight = height;
        mSourceWidth = sourceWidth;
        mSourceHeight = sourceHeight;
        mSourceRotation = sourceRotation;
        // Every init drops the cache key and its invalidation object; callers set a key
        // afterwards.
        mSourceKey = null;
        mCacheInvalidation = null;
    }

    synchronized Bitmap getRecycledData() {
        return mData;
    }

    /**
     * Marks the DecodedImageImpl as freed, and recycles it.
     */
    synchronized void free() {
        // Freeing twice throws instead of recycling the bitmap again.
        if (mIsFreed) {
            throw new IllegalStateException("Already freed.");
        }
        mIsFreed = true;
        mData.recycle();
    }

    synchronized void setInvalidationObject(CacheInvalidationObject invalidation) {
        mCacheInvalidation = invalidation;
    }

    synchronized boolean hasInvalidationObject() {
        return mCacheInvalidation != null;
    }

    /**
     * Wraps an already decoded bitmap in a DecodedImage.
     * The returned DecodedImage uses the given width and height, and
     * the bitmap dimensions as its source dimensions.
     * 
     * @param bitmap The bitmap to wrap.
     * @param width The width of the bitmap to use.
     * @param height The height of the bitmap to use.
     * @return a {@link DecodedImage} instance.
     */
    public static DecodedImage wrap(Bitmap bitmap, int width, int height) {
        DecodedImageImpl decodedImage = new DecodedImageImpl(bitmap);
        decodedImage.init(width, height, bitmap.getWidth(), bitmap.getHeight(), 0);
        // A new instance is never flagged as pooled, so this reset() changes no state.
        decodedImage.reset();

        return decodedImage;
    }

    /**
     * Wraps an already decoded bitmap in a DecodedImage.
     * The returned DecodedImage is initialized with the given bitmap
     * and its regular bitmap dimensions as well.
     * 
     * @param bitmap The bitmap to wrap.
     * @return a {@link DecodedImageImpl} instance.
     */
    public static DecodedImageImpl wrap(Bitmap bitmap) {
        DecodedImageImpl decodedImage = new DecodedImageImpl(bitmap);
        decodedImage.init(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getWidth(), bitmap.getHeight(), 0);
        decodedImage.reset();

        return decodedImage;
    }

    private synchronized void checkNotInPool() {
        if (mIsInPool) {
            throw new IllegalStateException("DecodedImage is recycled.");
        }
    }
}
