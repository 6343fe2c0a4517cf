package com.velnenor.podcast.bitmapmanager;

/**
 * Provided by an {@link IAsyncLoader} and stored with each cached bitmap in {@link IBitmapCache}, so that
 * remove requests can be redirected for a request Id.
 */
public interface ICacheRemovable {
    /**
     * Remove request Id from cache storage if it exists.
     *
     * @param requestId is associated with source informations.
     */
    void remove(long requestId);
}
