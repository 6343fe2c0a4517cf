/*
 * Keeps a running total of an image cache's size in bytes and trims the cache back under a fixed
 * limit. The total is read lazily from the cache's disk size on the first add or remove, then
 * adjusted by each item's size. When an add pushes it past the limit, one background thread
 * removes the oldest images. Callbacks and cleanup share state under the policy's monitor. After
 * close, cleanups return at once until onOpen.
 */
package com.velnenor.picnic.disklrucache.cachepolicy;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.util.BackgroundThreadPoolExecutor;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LruCachePolicy implements ImageCachePolicy {

    private ThreadPoolExecutor mBackgroundExecutor = createExecutor();

    /**
     * One runnable is reused for every cleanup, and each triggering onAdd overwrites its domain.
     */
    private CleanupRunnable mCleanupRunnable = new CleanupRunnable();

    private final long mMaxSizeInBytes;

    private long mCurSizeInBytes;

    /**
     * Stays false until the total has been read from the cache. It is set back to false after a
     * failed read, so the next add or remove reads the size again.
     */
    private boolean mIsInitialized;

    private boolean mIsOpen;

    public LruCachePolicy(long maxSizeInBytes) {
        mMaxSizeInBytes = maxSizeInBytes;
    }

    @Override
    public synchronized void onOpen(PolicyControlledImageCache domain) {
        mIsOpen = true;
    }

    @Override
    public synchronized void onRemove(PolicyControlledImageCache domain, CachedImage record) {
        try {
            if (!mIsInitialized) {
                mCurSizeInBytes = domain.getTotalDiskSize();
                mIsInitialized = true;
            }

            mCurSizeInBytes -= record.getSize();

        } catch (PicnicException e) {
            // Failed
        }
    }

    @Override
    public synchronized void onPurge(PolicyControlledImageCache domain) {
        // A purge empties the cache, so the total restarts at zero without querying the disk.
        mCurSizeInBytes = 0;
        mIsInitialized = true;
    }

    @Override
    public synchronized void onAdd(PolicyControlledImageCache domain, CachedImage item) {
        try {
            if (!mIsInitialized) {
                mCurSizeInBytes = domain.getTotalDiskSize();
                mIsInitialized = true;
            }

            mCurSizeInBytes += item.getSize();

            // Example: with a limit of 1000 and a total of 950, adding a 100-byte item gives 1050,
            // which schedules a cleanup.
            if (mCurSizeInBytes > mMaxSizeInBytes) {
                mCleanupRunnable.mDomain = domain;

                // onClose calls shutdownNow, so an add after closing needs a fresh executor.
                if (mBackgroundExecutor.isShutdown()) {
                    mBackgroundExecutor = createExecutor();
                }

                mBackgroundExecutor.execute(mCleanupRunnable);
            }
        } catch (PicnicException e) {
            mIsInitialized = false;
        }
    }

    @Override
    public synchronized void onClose(PolicyControlledImageCache domain) {
        mBackgroundExecutor.shutdownNow();
        mIsOpen = false;
    }

    private ThreadPoolExecutor createExecutor() {
        // Zero core threads, at most one, idling out after 15 seconds. The unbounded queue makes
        // extra cleanup requests wait instead of running concurrently.
        return new BackgroundThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    private class CleanupRunnable implements Runnable {

        private PolicyControlledImageCache mDomain;

        @Override
        public void run() {
            // Holds the policy's lock for the whole cleanup, so add and remove callbacks wait
            // until trimming ends.
            synchronized (LruCachePolicy.this) {
                if (!LruCachePolicy.this.mIsOpen) {
                    return;
                }

                boolean purgeFailed = false;
                // Start with a small batch of the oldest images and double it on each pass
                int startImagesToFetch = 10;
                int imagesToFetch = startImagesToFetch;
                try {
                    if (mCurSizeInBytes > mMaxSizeInBytes) {

                        while (mCurSizeInBytes > mMaxSizeInBytes && !purgeFailed) {
                            List<CachedImage> imagesToRemove = mDomain
                                    .getOldestImages(imagesToFetch);
                            // For the next iteration
                            imagesToFetch *= 2;
                            if (imagesToRemove.isEmpty()) {
                                break;
                            }

                            for (CachedImage image : imagesToRemove) {
                                if (mCurSizeInBytes > mMaxSizeInBytes) {
                                    // One failed removal ends the outer loop after this batch, but
                                    // the rest of the batch is still tried while the cache is over
                                    // the limit.
                                    purgeFailed |= !mDomain.remove(image);
                                } else {
                                    break;
                                }
                            }
                        }
                        // Get an updated exact disk size
                        mCurSizeInBytes = mDomain.getTotalDiskSize();
                    }
                } catch (PicnicException e1) {
                    // Failed
                    mIsInitialized = false;
                }
            }
        }
    }

}
