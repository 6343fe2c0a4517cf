package com.velnenor.podcast.bitmapmanager;

import android.graphics.Bitmap;

public interface IBitmapCache {

    /**
     * Callers treat a null result or a recycled bitmap as a cache miss.
     */
    Bitmap get(long requestId);

    void put(String uri, long requestId, Bitmap bitmap, ICacheRemovable cacheRemovable);

    /**
     * @param uriStr if {@code null} specified, all the cache will be removed.
     */
    void clear(String uriStr);

}
