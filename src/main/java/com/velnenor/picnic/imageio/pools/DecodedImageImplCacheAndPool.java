/*
 * Keeps decoded images in one pool per configured size and color space, plus an optional generic
 * pool, and uses the same pools both as a cache of keyed images and as a supply of reusable
 * buffers. Callers take buffers with get, look up cached images with findExact, and hand images
 * back through recycle, which picks the first pool whose space fits the image and falls back to
 * the generic pool. Before pooling, and after each lookup, free heap is compared with a configured
 * minimum, and the largest pooled images are freed while it stays below. Pooled images with a key
 * share one invalidation object per key, so invalidate and purge can mark them stale. Every public
 * method is synchronized because all calls share one mutable search key.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap.Config;
import android.os.Build;

import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.imageio.ImageDescription;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.MemoryUsage;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * An implementation of a cache and pool for {@link DecodedImageMemoryCache} and {@link DecodedImageImplMemoryPool}
 */
public class DecodedImageImplCacheAndPool implements DecodedImageMemoryCache, DecodedImageImplMemoryPool {
    /**
     * One entry per configured space, in config order; every search walks this list and stops at
     * the first pool that matches.
     */
    private final ArrayList<ConfigAndPool> mPools = new ArrayList<ConfigAndPool>();
    /**
     * Reused by getSearchKey for every lookup, so a returned key is only valid until the next
     * call, while the caller still holds the lock.
     */
    private final ImageConfig mTmpConfigForSearch = new ImageConfig(null, 0, 0, 0, null);
    /**
     * An inner instance rather than a static one because its compare reads mMaxWaste.
     */
    private final FuzzyCompareIgnoresKey sFuzzyCompareIgnoresKey = new FuzzyCompareIgnoresKey();

    /**
     * Only honored when bitmaps cannot be reconfigured; see get.
     */
    private final boolean mUseExact;
    /**
     * Takes images that no configured pool accepts; null when the default space gives neither
     * cache nor pool memory.
     */
    private final ImagePool mGenericImagePool;
    /**
     * Free heap bytes to keep; recycle and checkMemory trim the pools when free heap drops below
     * this.
     */
    private final int mMinHeapAvailable;
    /**
     * Largest number of unused bytes allowed when a larger buffer serves a smaller request.
     */
    private final int mMaxWaste;
    private final boolean mCachingEnabled;
    /**
     * Each invalidation object maps to a weak reference to itself, so the value does not hold the
     * key and entries vanish once no image holds the object. Lookups build a new object from the
     * key, so they find an entry only if CacheInvalidationObject equality matches on the key.
     */
    private final WeakHashMap<CacheInvalidationObject, WeakReference<CacheInvalidationObject>> mCacheInvalidation;

    private static final ExactSizeImageSearch sExactSizeSearch = new ExactSizeImageSearch();
    private static final ExactKeyImageSearch sExactImageSearch = new ExactKeyImageSearch();
    private static final UpscaledExactImageSearch sUpscaledExactImageSearch = new UpscaledExactImageSearch();
    private static final ImagePoolSearch sImagePoolSearch = new ImagePoolSearch();

    /**
     * Matches an image with the same cache key, rotation (unless any rotation, -1, is requested)
     * and config, whose longer side has the requested length.
     */
    private static class UpscaledExactImageSearch implements Comparator<ImageDescription> {
        /**
         * Only a zero result counts as a match; callers never use the sign. Starting at -1 makes a
         * candidate without a cache key never match, and keyToFind's key is dereferenced whenever
         * the candidate has one, so it must be non-null. Only the candidate's longer side is
         * compared: a request of 800x450 matches an 800x600 candidate of the same key and config.
         */
        @Override
        public int compare(final ImageDescription keyToFind, final ImageDescription rhs) {
            int r = -1;
            if (rhs.getCacheKey() != null) {
                r = keyToFind.getCacheKey().compareTo(rhs.getCacheKey());
            }
            if (0 == r) {
                if (keyToFind.getKeyRotation() != -1) {
                    r = keyToFind.getKeyRotation() - rhs.getKeyRotation();
                }
            }
            if (0 == r) {
                if (rhs.getKeyWidth() >= rhs.getKeyHeight()) {
                    r = keyToFind.getKeyWidth() - rhs.getKeyWidth();
                } else {
                    r = keyToFind.getKeyHeight() - rhs.getKeyHeight();
                }
            }
            if (0 == r) {
                r = keyToFind.getKeyConfig().ordinal() - rhs.getKeyConfig().ordinal();
            }
            return r;
        }
    }

    /**
     * Strict equality match on cache key, rotation (unless any rotation, -1, is requested) and config.
     * If the frame of the found image doesn't fit the requested size, it is counted as a non equal.
     */
    private static class ExactKeyImageSearch implements Comparator<ImageDescription> {
        /**
         * A frame mismatch forces -1 even when key and rotation matched, so the config is only
         * compared for images whose frame fits.
         */
        @Override
        public int compare(final ImageDescription keyToFind, final ImageDescription rhs) {
            int r = -1;
            if (rhs.getCacheKey() != null) {
                r = keyToFind.getCacheKey().compareTo(rhs.getCacheKey());
            }
            if (0 == r) {
                if (keyToFind.getKeyRotation() != -1) {
                    r = keyToFind.getKeyRotation() - rhs.getKeyRotation();
                }
            }
            boolean imageFrameMismatch = checkIfImagesFrameMismatch(keyToFind, rhs);
            if (!imageFrameMismatch) {
                // Only do the config check if the frames match
                if (0 == r) {
                    r = keyToFind.getKeyConfig().ordinal() - rhs.getKeyConfig().ordinal();
                }
            } else {
                r = -1;
            }
            return r;
        }

        /**
         * Clamps the requested size to the candidate's source size when known, then needs equal
         * longer sides and a requested shorter side no smaller than the candidate's. Example:
         * request 1000x800 with source 640x480 is clamped to 640x480, which fits candidates
         * 640x480 and 480x640 because min and max ignore orientation.
         */
        private boolean checkIfImagesFrameMismatch(ImageDescription keyToFind, ImageDescription rhs) {
            int keyToFindSideWidth = 0;
            int keyToFindSideHeight = 0;
            if (rhs.hasSourceDimensions()) {
                keyToFindSideWidth = Math.min(keyToFind.getKeyWidth(), rhs.getSourceWidth());
                keyToFindSideHeight = Math.min(keyToFind.getKeyHeight(), rhs.getSourceHeight());
            } else {
                keyToFindSideWidth = keyToFind.getKeyWidth();
                keyToFindSideHeight = keyToFind.getKeyHeight();
            }


            int minKeyToFindSideValue = Math.min(keyToFindSideWidth, keyToFindSideHeight);
            int maxKeyToFindSideValue = Math.max(keyToFindSideWidth, keyToFindSideHeight);

            int minRhsSideValue = Math.min(rhs.getKeyWidth(), rhs.getKeyHeight());
            int maxRhsSideValue = Math.max(rhs.getKeyWidth(), rhs.getKeyHeight());

            boolean theShortestSidesIsEqualOrLarger = minKeyToFindSideValue >= minRhsSideValue;
            return !(theShortestSidesIsEqualOrLarger && maxKeyToFindSideValue == maxRhsSideValue);
        }
    }

    /**
     * Matches an image with exactly the requested allocated width, height and config,
     * ignoring any other attributes.
     */
    private static class ExactSizeImageSearch implements Comparator<ImageDescription> {
        /**
         * Compares against allocated size, so a reconfigured image still matches by the buffer it
         * really holds.
         */
        @Override
        public int compare(final ImageDescription keyToFind, final ImageDescription rhs) {
            int r = keyToFind.getKeyWidth() - rhs.getAllocatedWidth();
            if (0 == r) {
                r = keyToFind.getKeyHeight() - rhs.getAllocatedHeight();
            }
            if (0 == r) {
                r = keyToFind.getKeyConfig().ordinal() - rhs.getKeyConfig().ordinal();
            }
            return r;
        }
    }

    /**
     * Matches a pool whose size equals the requested longer side, whose other side is not
     * smaller than requested, and which has the same config.
     */
    private static class ImagePoolSearch implements Comparator<ImageDescription> {
        /**
         * Takes the request's longer side and compares it with the pool's side on the same axis;
         * the other side must not exceed the pool's. Example: pool 1024x768 accepts 1024x700 but
         * not 1024x800, and a portrait 700x1024 fails because its height 1024 differs from 768.
         */
        @Override
        public int compare(final ImageDescription keyToFind, final ImageDescription rhs) {
            int r;
            if (keyToFind.getKeyWidth() >= keyToFind.getKeyHeight()) {
                r = keyToFind.getKeyWidth() - rhs.getKeyWidth();
                if (keyToFind.getKeyHeight() > rhs.getKeyHeight()) {
                    r = -1;
                }
            } else {
                r = keyToFind.getKeyHeight() - rhs.getKeyHeight();
                if (keyToFind.getKeyWidth() > rhs.getKeyWidth()) {
                    r = -1;
                }
            }
            if (0 == r) {
                r = keyToFind.getKeyConfig().ordinal() - rhs.getKeyConfig().ordinal();
            }
            return r;
        }
    }

    /**
     * Matches an image of the same config where one allocated side equals the requested one and
     * the other is not smaller, ignoring the cache key. Counts as a non equal if the computed
     * waste exceeds mMaxWaste.
     */
    private class FuzzyCompareIgnoresKey implements Comparator<ImageDescription> {
        /**
         * A match needs one allocated side equal to the request and the other not smaller.
         * Example: request 300x200 on a 300x300 buffer gives rw 0 and rh -100, a match; waste is
         * then the byte size of 300x300 minus that of 300x200 in the candidate's config, and any
         * waste above mMaxWaste forces -1.
         */
        @Override
        public int compare(final ImageDescription keyToFind, final ImageDescription toMatch) {
            int rw = keyToFind.getKeyWidth() - toMatch.getAllocatedWidth();
            int rh = keyToFind.getKeyHeight() - toMatch.getAllocatedHeight();

            boolean match = (rw == 0 || rh == 0) && (rw <= 0 && rh <= 0);

            int r = rw;
            if (match) {
                r = 0;
            } else {
                if (rw == 0) {
                    r = rh;
                }
            }
            if (0 == r) {
                r = keyToFind.getKeyConfig().ordinal() - toMatch.getKeyConfig().ordinal();
            }

            int waste = BitmapUtil.getBytesRequiredForBitmap(toMatch.getAllocatedWidth(),
                    toMatch.getAllocatedHeight(), toMatch.getKeyConfig())
                    - BitmapUtil.getBytesRequiredForBitmap(keyToFind.getKeyWidth(),
                    keyToFind.getKeyHeight(), toMatch.getKeyConfig());
            if (waste > mMaxWaste) {
                r = -1;
            }
            return r;
        }
    }

    
    /**
     * Pools get rotation -1 and no key because ImagePoolSearch looks only at size and config.
     */
    public DecodedImageImplCacheAndPool(ImageCacheConfig config) {
        mUseExact = config.getUseExactBitmapSize();
        mMinHeapAvailable = config.getMinFreeBytes();
        mMaxWaste = config.getMaxPoolWaste();

        List<ImageCacheSpace> configList = config.getConfigList();
        for (ImageCacheSpace space : configList) {
            ImageConfig imageConf = new ImageConfig(null, -1, space.getSize().mWidth,
                    space.getSize().mHeight, space.getColor());
            int cacheSpace = space.getCacheMemorySpace();
            int poolSpace = space.getPoolMemorySpace();

            ImagePool pool = new ImagePool(cacheSpace, poolSpace);
            mPools.add(new ConfigAndPool(imageConf, pool));
        }

        long poolSpace = 0;
        long cacheSpace = 0;
        ImageCacheSpace defaultSpace = config.getConfigDefault();
        if (defaultSpace != null) {
            poolSpace = defaultSpace.getPoolMemorySpace();
            cacheSpace = defaultSpace.getCacheMemorySpace();
        }

        // With no default space, or one with zero cache and pool memory, there is no generic pool
        // and images no configured pool accepts are never pooled.
        if (poolSpace > 0 || cacheSpace > 0) {
            mGenericImagePool = new ImagePool(cacheSpace, poolSpace);
        } else {
            mGenericImagePool = null;
        }

        mCachingEnabled = config.isMemoryCachingEnabled();
        // With caching disabled the map stays null; every use of it is guarded by mCachingEnabled.
        if (mCachingEnabled) {
            mCacheInvalidation = new WeakHashMap<CacheInvalidationObject, WeakReference<CacheInvalidationObject>>();
        } else {
            mCacheInvalidation = null;
        }
    }

    /**
     * Returns a buffer at least the requested size, reusing a pooled one when possible and
     * allocating otherwise; the result never carries a cache key.
     */
    @Override
    public synchronized DecodedImageImpl get(int minWidth, int minHeight, Config minConfig) {
        ImageDescription cfg = getSearchKey(null, Constants.ROTATION_AUTO, minWidth, minHeight,
                minConfig);
        DecodedImageImpl image = null;

        // Reconfigurable bitmaps can serve a smaller request from a larger buffer, so exact search
        // is only used when that is not possible and exact sizes were asked for.
        boolean reconf = canReconfigure();
        boolean exact = !reconf && mUseExact;
        
        Comparator<ImageDescription> poolCmp = sImagePoolSearch;
        Comparator<ImageDescription> cmp = exact ? sExactSizeSearch : sFuzzyCompareIgnoresKey;
        
        // Passing true leaves pools that hold less than their cache share untouched, so buffers
        // are not taken out of images kept for findExact.
        image = findInPool(cfg, poolCmp, cmp, true);

        // Runs after the search so a reused image no longer counts against the pools when
        // trimming.
        checkMemory();

        if (null == image) {
            int w = minWidth, h = minHeight;
            // Allocates a square of the longer side when the waste allows it, so the buffer fits
            // later requests in either orientation. Example: 400x300 requested becomes 400x400 if
            // the extra 400x100 pixels cost no more than mMaxWaste bytes.
            if (!exact) {
                int maxDim = Math.max(w, h);
                int bytesNeeded = BitmapUtil.getBytesRequiredForBitmap(w, h, minConfig);
                int overAlloc = BitmapUtil.getBytesRequiredForBitmap(maxDim, maxDim, minConfig);

                int waste = overAlloc - bytesNeeded;

                if (waste <= mMaxWaste) {
                    w = maxDim;
                    h = maxDim;
                }
            }
            image = new DecodedImageImpl(this, w, h, minConfig);
        }
        image.reset();
        // Clearing the key stops a buffer handed out for new content from being found later as the
        // old cached image.
        image.setCacheKey(null);
        if (reconf) {
            image.reconfigure(minWidth, minHeight, minConfig);
        }
        return image;
    }

    /**
     * Returns a cached image for the key, or null; nothing is allocated here.
     */
    @Override
    public synchronized DecodedImageImpl findExact(String key, int rotation, int minWidth, int minHeight,
            Config minConfig, boolean upscaling) {
        ImageDescription cfg = getSearchKey(key, rotation, minWidth, minHeight, minConfig);

        DecodedImageImpl image = null;
        Comparator<ImageDescription> poolCmp = sImagePoolSearch;
        Comparator<ImageDescription> cmp = sExactImageSearch;
        if (upscaling) {
            cmp = sUpscaledExactImageSearch;
        }
        // Passing false lets cached images be found even in pools still below their cache share.
        image = findInPool(cfg, poolCmp, cmp, false);

        if (null != image) {
            image.reset();
        }

        checkMemory();

        return image;
    }

    @Override
    public synchronized void invalidate(String cacheKey){
        if(mCachingEnabled) {
            CacheInvalidationObject invalid = findInvalidationObject(cacheKey);
            if(invalid!=null) {
                invalid.invalidate();
                mCacheInvalidation.remove(invalid);
            }
        }
    }
    
    @Override
    public synchronized void purge() {
        if (mCachingEnabled) {
            for (WeakReference<CacheInvalidationObject> inv : mCacheInvalidation.values()) {
                CacheInvalidationObject v = inv.get();
                if (v != null) {
                    v.invalidate();
                }
            }
            mCacheInvalidation.clear();
        }
    }

    @Override
    public synchronized void clear() {
        purge();
        for (ConfigAndPool cap : mPools) {
            cap.mPool.clear();
        }
        if (mGenericImagePool != null) {
            mGenericImagePool.clear();
        }
    }

    /**
     * Pools the image only if free heap minus its size stays above mMinHeapAvailable; otherwise
     * its data is recycled.
     */
    @Override
    public synchronized void recycle(DecodedImageImpl toRecycle) {
        ImagePool pool = findPoolForImage(toRecycle, sImagePoolSearch);

        if (pool == null) {
            pool = mGenericImagePool;
        }

        boolean wasPooled = false;

        long numBytesFree = MemoryUsage.getNumFreeBytesOnHeap();
        // Positive when free heap is already below the minimum, negative by how much it is above
        // it.
        long toAddExceedsUsage = mMinHeapAvailable - numBytesFree;

        // Example with a minimum of 8 MB: 20 MB free and a 4 MB image gives -12 + 4 < 0, so it is
        // pooled; 10 MB free gives -2 + 4 > 0, so it is not pooled and nothing is trimmed; 6 MB
        // free gives 2 MB to trim.
        if (toAddExceedsUsage + toRecycle.getSize() < 0) {
            if (pool != null) {
                wasPooled = pool.recycle(toRecycle);
            }
        } else if (toAddExceedsUsage > 0) {
            removeMemoryFromPools(toAddExceedsUsage);
        }

        if (wasPooled) {
            if (mCachingEnabled) {
                String cacheKey = toRecycle.getCacheKey();
                // Images that already hold an invalidation object keep it; others share the object
                // of any pooled image with the same key.
                if (cacheKey != null && !toRecycle.hasInvalidationObject()) {
                    CacheInvalidationObject invalidation = findInvalidationObject(toRecycle.getCacheKey());
                    if (invalidation == null) {
                        invalidation = new CacheInvalidationObject(cacheKey);
                        mCacheInvalidation.put(invalidation, new WeakReference<CacheInvalidationObject>(invalidation));
                    }
                    toRecycle.setInvalidationObject(invalidation);
                }
            }
        } else {
            // recycle the raw data if the image couldn't be pooled
            toRecycle.getData().recycle();
        }
    }

    /**
     * Each round frees the largest image of the generic pool and then of each configured pool in
     * list order until the target is met; the loop ends when a round frees nothing, so empty pools
     * cannot make it spin.
     */
    private void removeMemoryFromPools(long numBytesToRemove) {
        boolean imageWasRemoved = true;
        // Despite its name this holds the bytes still to free, not the bytes freed.
        long memRemoved = numBytesToRemove;
        while (imageWasRemoved && memRemoved > 0) {
            long bytesRemoved = mGenericImagePool != null ? mGenericImagePool.removeLargestImageFromPool() : 0;
            memRemoved -= bytesRemoved;
            for (ConfigAndPool cap : mPools) {
                if (memRemoved > 0) {
                    long poolBytesRemoved = cap.mPool.removeLargestImageFromPool();
                    bytesRemoved += poolBytesRemoved;
                    memRemoved -= poolBytesRemoved;
                } else {
                    break;
                }
            }
            imageWasRemoved = bytesRemoved > 0;
        }
    }

    /**
     * Synchronized like its callers; the lock is reentrant, so calling it from get and findExact
     * does not block.
     */
    private synchronized void checkMemory() {
        long heapAvailable = MemoryUsage.getNumFreeBytesOnHeap();
        long needsToFree = mMinHeapAvailable - heapAvailable;
        if (needsToFree > 0) {
            removeMemoryFromPools(needsToFree);
        }
    }

    /**
     * Bitmap reconfiguration is only used on KitKat and later.
     */
    private boolean canReconfigure() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Returns null when caching is off, the key is unknown, or the object was already collected.
     */
    private CacheInvalidationObject findInvalidationObject(String cacheKey) {
        CacheInvalidationObject invalid = null;
        if (mCachingEnabled) {
            WeakReference<CacheInvalidationObject> weakInv = mCacheInvalidation
                    .get(new CacheInvalidationObject(cacheKey));
            if (weakInv != null) {
                invalid = weakInv.get();
            }
        }
        return invalid;
    }

    /**
     * Returns the first configured pool that accepts the image, or null so the caller can fall
     * back to the generic pool.
     */
    private ImagePool findPoolForImage(final ImageDescription key, Comparator<ImageDescription> cmp) {
        ImagePool ret = null;

        int numPools = mPools.size();
        for (int i = 0; i < numPools; i++) {
            ConfigAndPool cap = mPools.get(i);
            if (0 == cmp.compare(key, cap.mConfig)) {
                ret = cap.mPool;
                break;
            }
        }

        return ret;
    }

    /**
     * Finds the first image in any pool matching the given parameters. Both pool and image
     * comparisons must be 0 for a successful match.
     *
     * @param key The key to find
     * @param poolCmp The comparator comparing an ImageDescription to find in a pool against an
     *            ImageDescription representing the pool
     * @param imageCmp The comparator comparing an ImageDescription to find against an
     *            ImageDescription representing a potential match in a pool
     */
    private DecodedImageImpl findInPool(final ImageDescription key,
                                        final Comparator<ImageDescription> poolCmp,
                                        final Comparator<ImageDescription> imageCmp,
                                        boolean respectPoolMinimumSize) {
        DecodedImageImpl img = null;
        int numPools = mPools.size();
        for (int i = 0; i < numPools && img == null; i++) {
            ConfigAndPool cap = mPools.get(i);
            if (0 == poolCmp.compare(key, cap.mConfig)) {
                img = cap.mPool.get(key, imageCmp, respectPoolMinimumSize);
            }
        }
        // The generic pool is searched without a pool comparison, so it can serve any size.
        if (img == null && mGenericImagePool != null) {
            img = mGenericImagePool.get(key, imageCmp, respectPoolMinimumSize);
        }
        return img;
    }

    /**
     * Overwrites the shared search key instead of allocating a new one for each lookup.
     */
    private ImageDescription getSearchKey(String toFind, int findRotation, int minWidth, int minHeight,
            Config bitmapConfig) {
        ImageConfig cfg = mTmpConfigForSearch;
        cfg.mRotation = findRotation;
        cfg.mKey = toFind;
        cfg.mWidth = minWidth;
        cfg.mHeight = minHeight;
        cfg.mConfig = bitmapConfig;
        return cfg;
    }

    /**
     * A pool for {@link DecodedImageImpl}s.
     */
    private static class ImagePool {
        private final Deque<DecodedImageImpl> mGenericPool = new ArrayDeque<DecodedImageImpl>();
        private final long mCacheSize;
        private final long mPoolAndCacheSize;
        private long mCurrentSize;

        public ImagePool(long cacheSize, long poolSize) {
            mCacheSize = cacheSize;
            mPoolAndCacheSize = cacheSize + poolSize;
        }

        /**
         * Frees the data of every pooled image and resets the byte count to match the empty deque.
         */
        public synchronized void clear() {
            // recycle the raw data as well
            for (DecodedImageImpl img : mGenericPool) {
                img.getRecycledData().recycle();
            }
            mGenericPool.clear();
            mCurrentSize = 0;
        }

        /**
         * Returns the oldest matching image, or null; with respectMinimumSize it returns null
         * while the pool holds fewer bytes than its cache share.
         */
        public synchronized DecodedImageImpl get(ImageDescription toFind, Comparator<ImageDescription> cmp,
                boolean respectMinimumSize) {
            DecodedImageImpl ret = null;
            if ((respectMinimumSize && mCurrentSize < mCacheSize)) {
                return ret;
            }
            Iterator<DecodedImageImpl> iter = mGenericPool.iterator();
            while (iter.hasNext()) {
                DecodedImageImpl img = iter.next();
                if (0 == cmp.compare(toFind, img)) {
                    iter.remove();
                    onRemove(img);
                    ret = img;
                    break;
                }
            }
            return ret;
        }

        /**
         * Frees the largest image, keeping the first one found on ties, and returns its size, or 0
         * when the pool is empty.
         */
        public synchronized long removeLargestImageFromPool() {
            long maxBytesFound = 0;
            DecodedImageImpl maxFound = null;

            Iterator<DecodedImageImpl> iter = mGenericPool.iterator();

            while (iter.hasNext()) {
                DecodedImageImpl img = iter.next();
                long size = img.getSize();
                if (size > maxBytesFound) {
                    maxBytesFound = size;
                    maxFound = img;
                }
            }

            if (maxFound != null) {
                boolean wasRemoved = mGenericPool.remove(maxFound);
                if (wasRemoved) {
                    onRemove(maxFound);
                    maxFound.reset();
                    maxFound.getData().recycle();
                    return maxBytesFound;
                }
            }

            return 0;
        }

        /**
         * Images at least as large as the whole budget are refused; others evict the oldest images
         * until they fit. Example: with a 10 MB budget holding 8 MB, adding 4 MB evicts from the
         * front until at most 6 MB remain.
         */
        public synchronized boolean recycle(DecodedImageImpl image) {
            boolean wasPooled = false;
            long size = image.getSize();

            if (size < mPoolAndCacheSize) {
                while (mCurrentSize + size > mPoolAndCacheSize && !mGenericPool.isEmpty()) {
                    // We are over max memory. Remove oldest elements
                    DecodedImageImpl removed = mGenericPool.removeFirst();
                    onRemove(removed);
                    removed.reset();
                    removed.getData().recycle();
                }
                mGenericPool.add(image);
                onAdd(image);
                wasPooled = true;
            }
            return wasPooled;
        }

        /**
         * mCurrentSize must match the deque contents, so every add and every removal path goes
         * through these two methods.
         */
        private void onAdd(DecodedImageImpl img) {
            mCurrentSize += img.getSize();
        }

        private void onRemove(DecodedImageImpl img) {
            mCurrentSize -= img.getSize();
        }

    }

    /**
     * Pairs the size and config a pool accepts, as read by ImagePoolSearch, with that pool.
     */
    private static class ConfigAndPool {
        public ImageDescription mConfig;
        public ImagePool mPool;

        public ConfigAndPool(ImageDescription config, ImagePool pool) {
            mConfig = config;
            mPool = pool;
        }
    }

    /**
     * Describes a pool or a search request; it has no allocated or source size, so those getters
     * return 0 and false.
     */
    private static class ImageConfig implements ImageDescription {
        private String mKey;
        private int mRotation;
        private int mWidth;
        private int mHeight;
        private Config mConfig;

        public ImageConfig(String key, int rotation, int w, int h, Config config) {
            mKey = key;
            mRotation = rotation;
            mWidth = w;
            mHeight = h;
            mConfig = config;
        }

        @Override
        public String getCacheKey() {
            return mKey;
        }

        @Override
        public int getKeyWidth() {
            return mWidth;
        }

        @Override
        public int getKeyHeight() {
            return mHeight;
        }

        @Override
        public Config getKeyConfig() {
            return mConfig;
        }

        @Override
        public int getKeyRotation() {
            return mRotation;
        }

        @Override
        public int getAllocatedWidth() {
            return 0;
        }

        @Override
        public int getAllocatedHeight() {
            return 0;
        }

        @Override
        public boolean hasSourceDimensions() {
            return false;
        }

        @Override
        public int getSourceWidth() {
            return 0;
        }

        @Override
        public int getSourceHeight() {
            return 0;
        }
    }
}
