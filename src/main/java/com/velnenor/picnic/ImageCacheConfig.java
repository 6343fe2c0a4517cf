package com.velnenor.picnic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration of an image cache: the thumbnail cache spaces (disk and memory budgets) and the
 * decoding and compression settings shared by its caches and pools. Made by {@link Builder}.
 */
public class ImageCacheConfig {

    /** JPEG quality of the cached thumbnails. */
    private static final int DEFAULT_COMPRESSION_QUALITY = 85;
    /** Bitmap bytes that may be decoded at the same time. */
    private static final int DEFAULT_MAX_PARALLEL_DECODING_MEMORY = 16 * 1024 * 1024;
    /** Extra bytes a pooled bitmap may have over the one asked for. */
    private static final int DEFAULT_MAX_POOL_WASTE = 64 * 1024;
    /** Heap bytes the memory cache and pools keep free. */
    private static final int DEFAULT_MIN_FREE_BYTES = 4 * 1024 * 1024;

    private final ImageCacheSpace mConfigDefault;
    private final List<ImageCacheSpace> mConfigList;

    private ImageCacheConfig(ImageCacheSpace configDefault, List<ImageCacheSpace> configList) {
        mConfigDefault = configDefault;
        mConfigList = Collections.unmodifiableList(configList);
    }

    /**
     * @return the space for thumbnails of any size, or null if there is none.
     */
    public ImageCacheSpace getConfigDefault() {
        return mConfigDefault;
    }

    /**
     * @return the spaces for thumbnails of one size each; empty, never null.
     */
    public List<ImageCacheSpace> getConfigList() {
        return mConfigList;
    }

    /**
     * @return the base directory of the caches, or null for the application's cache directory.
     */
    public File getCacheDirectory() {
        return null;
    }

    /**
     * @return the monitor attached to every thumbnail area, or null.
     */
    public ThumbnailCacheMonitor getMonitor() {
        return null;
    }

    public boolean isMemoryCachingEnabled() {
        return true;
    }

    public boolean getUseExactBitmapSize() {
        return false;
    }

    public int getCompressionQuality() {
        return DEFAULT_COMPRESSION_QUALITY;
    }

    public int getMaxParallelDecodingMemory() {
        return DEFAULT_MAX_PARALLEL_DECODING_MEMORY;
    }

    public int getMaxPoolWaste() {
        return DEFAULT_MAX_POOL_WASTE;
    }

    public int getMinFreeBytes() {
        return DEFAULT_MIN_FREE_BYTES;
    }

    /**
     * Builds an {@link ImageCacheConfig}.
     */
    public static class Builder {
        private ImageCacheSpace mConfigDefault;

        public Builder() {
        }

        /**
         * Sets the space for thumbnails of any size and quality.
         *
         * @param diskSpace bytes of thumbnails kept on disk.
         * @param cacheMemorySpace bytes of decoded images kept in the memory cache.
         * @param poolMemorySpace bytes of bitmaps kept in the pool for reuse.
         */
        public Builder setDefaultConfig(int diskSpace, int cacheMemorySpace, int poolMemorySpace) {
            mConfigDefault = new ImageCacheSpace(null, null, diskSpace, cacheMemorySpace,
                    poolMemorySpace);
            return this;
        }

        public ImageCacheConfig create() {
            return new ImageCacheConfig(mConfigDefault, new ArrayList<ImageCacheSpace>());
        }
    }
}
