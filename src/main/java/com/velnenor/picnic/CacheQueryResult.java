/*
 * Collects the answer to a disk cache query. Images are added one by one with addImage, and each
 * ImageDescription gathers its thumbnails through addThumbnail. Both lists keep the order of
 * addition and are handed out as they are, not copied.
 */
package com.velnenor.picnic;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a {@link CacheQuery}: the cached images and their thumbnails.
 */
public class CacheQueryResult {

    /**
     * One cached image: its source, key, cached original (if any) and thumbnails.
     */
    public static class ImageDescription {
        private final String mUri;
        private final String mKey;
        private final String mCacheFile;
        /**
         * Boxed rather than int, unlike the Thumbnail sizes, so a description may carry null for
         * an unknown width or height.
         */
        private final Integer mWidth;
        private final Integer mHeight;
        /**
         * Starts empty and grows only through addThumbnail. ArrayList also accepts null and
         * duplicate entries.
         */
        private final List<Thumbnail> mThumbnails = new ArrayList<Thumbnail>();

        public ImageDescription(String uri, String key, String cacheFile, Integer width,
                Integer height) {
            mUri = uri;
            mKey = key;
            mCacheFile = cacheFile;
            mWidth = width;
            mHeight = height;
        }

        public void addThumbnail(Thumbnail thumbnail) {
            mThumbnails.add(thumbnail);
        }

        public String getUri() {
            return mUri;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * @return the locally cached original, or null if it is not cached.
         */
        public String getCacheFile() {
            return mCacheFile;
        }

        public Integer getWidth() {
            return mWidth;
        }

        public Integer getHeight() {
            return mHeight;
        }

        public List<Thumbnail> getThumbnails() {
            // Returns the live list, so changes a caller makes to it show up in this description.
            return mThumbnails;
        }
    }

    /**
     * One cached thumbnail.
     */
    public static class Thumbnail {
        private final int mWidth;
        private final int mHeight;
        private final Bitmap.Config mConfig;
        private final String mFile;

        /**
         * Stores the values as given, without checks, so zero or negative sizes and a null config
         * or file pass through.
         */
        public Thumbnail(int width, int height, Bitmap.Config config, String file) {
            mWidth = width;
            mHeight = height;
            mConfig = config;
            mFile = file;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public Bitmap.Config getConfig() {
            return mConfig;
        }

        public String getFile() {
            return mFile;
        }
    }

    /**
     * Filled only by addImage, in call order; getImages hands out this same list.
     */
    private final List<ImageDescription> mImages = new ArrayList<ImageDescription>();

    public CacheQueryResult() {
    }

    public void addImage(ImageDescription image) {
        mImages.add(image);
    }

    public List<ImageDescription> getImages() {
        return mImages;
    }
}
