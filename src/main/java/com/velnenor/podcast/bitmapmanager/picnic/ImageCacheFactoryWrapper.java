/*
 * Builds the Picnic ImageCache that AsyncLoaderImpl opens, configured with a fixed size and a
 * DrmStreamFactory that treats every path as unprotected. Each call creates a new factory and a
 * new cache; AsyncLoaderImpl owns the result and closes it in its close method.
 */
package com.velnenor.podcast.bitmapmanager.picnic;

import android.content.Context;

import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.thumbnailcache.ImageCacheFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for ImageCacheFactory. (Picnic)
 *
 */
class ImageCacheFactoryWrapper {

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    public static final int FILE_CACHE_SIZE = 100 * 1024 * 1024;

    /**
     * Private, so the class is used only through its static method.
     */
    private ImageCacheFactoryWrapper() {
    }

    static ImageCache createImageCache(Context context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }

        final ImageCacheConfig.Builder builder = new ImageCacheConfig.Builder();
        builder.setDefaultConfig(FILE_CACHE_SIZE, 0, 0);

        final ImageCacheFactory imageCacheFactory = new ImageCacheFactory(builder.create());

        // DRM handling is not used: no stream, no mime type, never DRM.
        return imageCacheFactory.create(
                context, null, null, new DrmStreamFactory() {
                    @Override
                    public boolean isDrm(String path) {
                        return false;
                    }

                    @Override
                    public String getMimeType(String path) {
                        return null;
                    }

                    @Override
                    public InputStream acquireStream(String path) throws IOException {
                        return null;
                    }
                });
    }

}
