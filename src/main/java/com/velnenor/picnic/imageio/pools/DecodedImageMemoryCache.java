package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;

/**
 * Decoded images kept in memory by cache key.
 */
public interface DecodedImageMemoryCache {

    /**
     * @return the image of exactly this key, rotation, size and config, or null.
     */
    DecodedImage findExact(String cacheKey, int rotation, int width, int height,
            Bitmap.Config config, boolean allowUpscaling);

    void invalidate(String cacheKey);

    void purge();
}
