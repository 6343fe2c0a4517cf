package com.velnenor.picnic;

import android.graphics.Bitmap;

import com.velnenor.picnic.util.Size;

/**
 * One thumbnail cache space: the thumbnail size and colour it holds, its disk budget and its
 * memory cache and pool budgets. A space without size and colour holds thumbnails of any kind.
 */
public class ImageCacheSpace {

    private final Size mSize;
    private final Bitmap.Config mColor;
    private final long mDiskSpace;
    private final int mCacheMemorySpace;
    private final int mPoolMemorySpace;

    public ImageCacheSpace(Size size, Bitmap.Config color, long diskSpace, int cacheMemorySpace,
            int poolMemorySpace) {
        mSize = size;
        mColor = color;
        mDiskSpace = diskSpace;
        mCacheMemorySpace = cacheMemorySpace;
        mPoolMemorySpace = poolMemorySpace;
    }

    /**
     * @return the thumbnail size, or null for any size.
     */
    public Size getSize() {
        return mSize;
    }

    /**
     * @return the thumbnail colour config, or null for any.
     */
    public Bitmap.Config getColor() {
        return mColor;
    }

    public long getDiskSpace() {
        return mDiskSpace;
    }

    public int getCacheMemorySpace() {
        return mCacheMemorySpace;
    }

    public int getPoolMemorySpace() {
        return mPoolMemorySpace;
    }
}
