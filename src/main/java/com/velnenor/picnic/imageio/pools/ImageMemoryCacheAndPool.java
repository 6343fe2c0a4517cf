/*
 * Combines per-size LRU caches of decoded images with pools of reusable image allocations. Each
 * configured size group pairs an ImageMemoryCache with a FuzzyItemMemoryPool, and the group's
 * cache evictions flow back into the pools; an optional default group with no fixed size catches
 * what no sized group takes. Images leave through findExact (cache) or get (pool or new
 * allocation), and return through recycle, which caches images that carry a cache key when caching
 * is on and pools the rest. Lookups and recycles compare free heap with the configured minimum and
 * trim caches, then pools, when it falls short.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.MemoryUsage;

import java.util.ArrayList;
import java.util.List;

public class ImageMemoryCacheAndPool implements DecodedImageImplMemoryPool, DecodedImageMemoryCache {

    /**
     * Sized groups are added in config order and the default group last; every scan below takes
     * the first match, so this order decides ties.
     */
    private final List<SizeGroup> mSizeGroups = new ArrayList<>();
    private final boolean mCachingEnabled;
    private final int mMaxPoolWaste;
    private final int mMinHeapAvailable;
    /**
     * Null when caching is disabled; each use is guarded by mCachingEnabled.
     */
    private final CacheValidationTracker mCacheValidationTracker;

    public ImageMemoryCacheAndPool(ImageCacheConfig cacheConfig) {
        mCachingEnabled = cacheConfig.isMemoryCachingEnabled();
        mMaxPoolWaste = cacheConfig.getMaxPoolWaste();
        mMinHeapAvailable = cacheConfig.getMinFreeBytes();

        if (mCachingEnabled) {
            mCacheValidationTracker = new CacheValidationTracker();
        } else {
            mCacheValidationTracker = null;
        }

        List<ImageCacheSpace> configList = cacheConfig.getConfigList();
        for (ImageCacheSpace imageCacheSpace : configList) {
            int width = imageCacheSpace.getSize().mWidth;
            int height = imageCacheSpace.getSize().mHeight;
            Bitmap.Config config = imageCacheSpace.getColor();

            // This byte count is what findPoolGroup matches requests against.
            int bytesForImage = BitmapUtil
                    .getBytesRequiredForBitmap(width, height, config);
            int cacheSpace = 0;
            if (mCachingEnabled) {
                cacheSpace = imageCacheSpace.getCacheMemorySpace();
            }
            
            int poolSpace = imageCacheSpace.getPoolMemorySpace();
            mSizeGroups.add(new SizeGroup(bytesForImage, cacheSpace, poolSpace, width, height, config));
        }
        
        //Adding the default
        ImageCacheSpace configDefault = cacheConfig.getConfigDefault();
        if (configDefault != null) {
            int poolSpace = configDefault.getPoolMemorySpace();
            int cacheSpace = 0;
            if (mCachingEnabled) {
                cacheSpace = configDefault.getCacheMemorySpace();
            }
            // NO_SIZE, -1 dimensions and a null config mean this group is only reached through the
            // explicit NO_SIZE checks, not through dimension or byte matches.
            mSizeGroups.add(new SizeGroup(SizeGroup.NO_SIZE, cacheSpace, poolSpace, -1, -1, null));
        }
    }

    @Override
    synchronized public DecodedImageImpl findExact(
            String cacheKey, int rotation, int width, int heigth, Bitmap.Config cfg, boolean allowUpscaling) {
        DecodedImageImpl img = null;

        if (mCachingEnabled) {
            int nsgr = mSizeGroups.size();
            for (int i = 0; i < nsgr; ++i) {
                SizeGroup sg = mSizeGroups.get(i);
                // ImageMemoryCache.get removes the entry, so a hit is taken out of the cache and
                // now belongs to the caller or a pool.
                img = sg.mCache.get(cacheKey, rotation, width, heigth, cfg, allowUpscaling);
                if (img != null) {
                    // A hit whose current cache key differs from the requested one is not
                    // returned: it is pooled and the search continues in the next group.
                    if (cacheKey.equals(img.getCacheKey())) {
                        break;
                    } else {
                        // Found a fuzzy match.
                        pool(img);
                        img = null;
                    }
                }
            }

            if (img != null) {
                img.reset();
            }
        }

        // Runs on hits and misses alike, and also when caching is disabled.
        checkMemory();

        return img;
    }

    @Override
    synchronized public void invalidate(String cacheKey) {
        if (mCachingEnabled) {
            mCacheValidationTracker.invalidate(cacheKey);
        }
    }

    @Override
    synchronized public void purge() {
        int nsgr = mSizeGroups.size();
        if (mCachingEnabled) {
            // Caches are emptied first: trimToSize(0) reports entries as evictions, so onEvict
            // moves them into pools, and the loop below then drains those pools too.
            mCacheValidationTracker.invalidateAll();
            for (int i = 0; i < nsgr; ++i) {
                mSizeGroups.get(i).mCache.purge();
            }
        }

        for (int i = 0; i < nsgr; ++i) {
            FuzzyItemMemoryPool<DecodedImageImpl> fuzzyPool = mSizeGroups.get(i).mPool;
            DecodedImageImpl img;
            while ((img = fuzzyPool.remove()) != null) {
                // Pooled images are released through their recycled data rather than kept.
                img.getRecycledData().recycle();
            }
        }
    }

    @Override
    synchronized public void clear() {
        purge();
    }

    @Override
    synchronized public DecodedImageImpl get(int width, int height, Bitmap.Config cfg) {
        int requiredSize = BitmapUtil.getBytesRequiredForBitmap(width, height, cfg);
        DecodedImageImpl img = null;

        int i;
        int nsgr = mSizeGroups.size();
        SizeGroup sg;

        // Two passes: every group with no waste first, then every group allowing mMaxPoolWaste, so
        // an exact fit in a later group wins over a loose fit in an earlier one.
        for (i = 0; i < nsgr && img == null; ++i) {
            sg = mSizeGroups.get(i);
            img = sg.mPool.get(requiredSize, 0); // Try first we require no wasted space.
        }

        for (i = 0; i < nsgr && img == null; ++i) {
            sg = mSizeGroups.get(i);
            // Allow some waste.
            img = sg.mPool.get(requiredSize, mMaxPoolWaste);
        }

        checkMemory();

        if (img == null) {
            // The new image needs to be created based on the size group closest to the requested
            // dimensions. If there is no size group configured for the number of bytes required,
            // hopefully the ideal size can be matched.

            int w = width;
            int h = height;
            Bitmap.Config allocConfig = cfg;

            // Equal to requiredSize, since w, h and allocConfig still hold the request.
            int bytesNeeded = BitmapUtil.getBytesRequiredForBitmap(w, h, allocConfig);
            sg = findPoolGroup(bytesNeeded);
            // A sized group dictates the allocation's dimensions and config so the image can later
            // be pooled into it; the default group or no group leads to the square attempt.
            if (sg != null && sg.mNumBytesPerImage != SizeGroup.NO_SIZE) {
                w = sg.mWidth;
                h = sg.mHeight;
                allocConfig = sg.mCfg;
            } else {
                // Last try: allocate a square image if that wastes little enough memory.
                int maxDim = Math.max(w, h);
                // For a 300x200 request the square is 300x300, used only if the bytes of the extra
                // 300x100 pixels are within mMaxPoolWaste.
                int overAlloc = BitmapUtil.getBytesRequiredForBitmap(maxDim, maxDim, allocConfig);
                int waste = overAlloc - bytesNeeded;
                if (waste <= mMaxPoolWaste) {
                    w = maxDim;
                    h = maxDim;
                }
            }

            img = new DecodedImageImpl(this, w, h, allocConfig);
        }

        // Pooled and new images alike are reset, stripped of any cache key and reconfigured to the
        // requested size inside their allocation.
        img.reset();
        img.setCacheKey(null);
        img.reconfigure(width, height, cfg);
        return img;
    }

    @Override
    synchronized public void recycle(DecodedImageImpl image) {
        long availableHeap = MemoryUsage.getNumFreeBytesOnHeap();
        // Positive means free heap is below the required minimum; negative is the slack above it.
        long exceedsUsage = (mMinHeapAvailable - availableHeap);
        // The image is kept only if it fits in the slack: with 8 MB minimum and 10 MB free the
        // slack is 2 MB, so a 1 MB image is kept and a 3 MB one is neither cached nor pooled.
        if (image.getSize() + exceedsUsage < 0) {
            doRecycle(image);
        } else if (exceedsUsage > 0){
            removeMemoryFromCacheAndPools(exceedsUsage);
        }
    }

    private synchronized void checkMemory() {
        long availableHeap = MemoryUsage.getNumFreeBytesOnHeap();
        long exceedsUsage = (mMinHeapAvailable - availableHeap);
        if (exceedsUsage > 0) {
            removeMemoryFromCacheAndPools(exceedsUsage);
        }
    }

    /**
     * Caching needs caching enabled, a non-null cache key and a matching cache group; anything
     * else goes to a pool.
     */
    private void doRecycle(DecodedImageImpl image) {
        boolean wasCached = false;
        if (mCachingEnabled) {
            String cacheKey = image.getCacheKey();
            if (cacheKey != null) {
                SizeGroup sg = findCacheGroup(image);
                if (sg != null) {
                    // The tracker token is attached once and kept across later recycles, so
                    // invalidate(cacheKey) can reach this image.
                    if (!image.hasInvalidationObject()) {
                        image.setInvalidationObject(mCacheValidationTracker.create(cacheKey));
                    }
                    sg.mCache.put(image);
                    wasCached = true;
                }
            }
        }

        if (!wasCached) {
            pool(image);
        }
    }

    /**
     * An image with no matching pool group is not stored anywhere.
     */
    synchronized private void pool(DecodedImageImpl img) {
        SizeGroup sg = findPoolGroup(img.getSize());
        if (sg != null) {
            sg.mPool.add(img);
        }
    }

    /**
     * The first pass matches on the longer side and the bitmap config, so a 200x300 image fits a
     * 300x100 group; the second pass falls back to the default group.
     */
    private SizeGroup findCacheGroup(DecodedImageImpl image) {
        int nsgr = mSizeGroups.size();
        for (int i = 0; i < nsgr; ++i) {
            SizeGroup sg = mSizeGroups.get(i);
            if (Math.max(sg.mWidth, sg.mHeight) == Math.max(image.getWidth(), image.getHeight())
                    && sg.mCfg == image.getRecycledData().getConfig()) {
                return sg;
            }
        }

        for (int i = 0; i < nsgr; ++i) {
            SizeGroup sg = mSizeGroups.get(i);
            if (sg.mNumBytesPerImage == SizeGroup.NO_SIZE) {
                return sg;
            }
        }

        return null;
    }

    /**
     * Exact byte count first, then the smallest larger group whose waste is strictly below
     * mMaxPoolWaste, then the default group, else null. With groups of 100000 and 120000 bytes,
     * waste limit 30000 and a 95000-byte request, wastes are 5000 and 25000, so the first is
     * chosen.
     */
    private SizeGroup findPoolGroup(int byteCount) {
        int nsgr = mSizeGroups.size();
        for (int i = 0; i < nsgr; ++i) {
            SizeGroup sg = mSizeGroups.get(i);
            if (sg.mNumBytesPerImage == byteCount) {
                return sg;
            }
        }

        // Can't find exact fit, find the bucket that requires the smallest byte count
        // but still big enough to allow images of this size to fit.
        int max = Integer.MAX_VALUE;
        SizeGroup closeFit = null;
        for (int i = 0; i < nsgr; ++i) {
            SizeGroup sg = mSizeGroups.get(i);
            if (sg.mNumBytesPerImage > byteCount) {
                int waste = sg.mNumBytesPerImage - byteCount;
                if (waste < mMaxPoolWaste && waste < max) {
                    max = waste;
                    closeFit = sg;
                }
            }
        }

        if (closeFit == null) {
            // No close fit, use the first default group.
            for (int i = 0; i < nsgr; ++i) {
                closeFit = mSizeGroups.get(i);
                if (closeFit.mNumBytesPerImage == SizeGroup.NO_SIZE) {
                    return closeFit;
                }
            }
            // The loop leaves the last group in closeFit when no default exists, so it is cleared
            // here.
            closeFit = null;
        }

        return closeFit;
    }

    private void removeMemoryFromCacheAndPools(long numBytesToRemove) {
        long remaining = numBytesToRemove;

        final int nsgr = mSizeGroups.size();

        // Go over the size groups until enough has been removed or nothing more
        // could be removed.
        boolean imageWasRemoved = true;
        // Each pass takes from every group in order until enough is freed; a pass that frees
        // nothing ends the loop, so it cannot spin on empty groups.
        for (; remaining > 0 && imageWasRemoved;) {
            imageWasRemoved = false;
            for (int i = 0; i < nsgr && remaining > 0; ++i) {
                SizeGroup sg = mSizeGroups.get(i);
                long removed = removeFromGroup(sg, remaining);
                if (removed > 0){
                    imageWasRemoved = true;
                    remaining -= removed;
                }
            }
        }
    }

    private long removeFromGroup(SizeGroup sg, long numBytesToRemove) {
        long removed = 0;
        if (mCachingEnabled) {
            // Trimming removes least recently used entries without notifying the listener, so
            // trimmed images never reach a pool.
            removed = sg.mCache.trimMemory((int) numBytesToRemove);
        }

        if (removed < numBytesToRemove) {
            // At most one pooled image per group per pass, and only when the cache alone did not
            // free enough, so caches shrink before pools.
            removed += sg.mPool.trimFirstImage();
        }

        return removed;
    }

    /**
     * Each group listens to its own cache; LRU evictions, not trims or explicit removals, are
     * pooled by byte size and may land in another group.
     */
    private class SizeGroup implements ImageMemoryCache.EvictionListener<DecodedImageImpl> {
        public static final int NO_SIZE = -1;
        public final FuzzyItemMemoryPool<DecodedImageImpl> mPool;
        public final ImageMemoryCache<DecodedImageImpl> mCache;
        public final int mNumBytesPerImage;
        public final Bitmap.Config mCfg;
        public final int mWidth;
        public final int mHeight;

        public SizeGroup(
                int bytesPerImage, int cacheSpace, int poolSpace, int width, int height, Bitmap.Config cfg) {

            mPool = new FuzzyItemMemoryPool<DecodedImageImpl>(bytesPerImage, poolSpace);
            // When caching is disabled cacheSpace is 0, and ImageMemoryCache adds one, giving an
            // LRU limit of a single byte.
            mCache = new ImageMemoryCache<DecodedImageImpl>(this, cacheSpace);
            mNumBytesPerImage = bytesPerImage;
            mCfg = cfg;
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void onEvict(DecodedImageImpl evicted) {
            pool(evicted);
        }
    }
}
