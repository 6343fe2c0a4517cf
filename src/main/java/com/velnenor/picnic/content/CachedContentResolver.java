package com.velnenor.picnic.content;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;

/**
 * Opens content:// style URIs, possibly through a disk cache.
 */
public interface CachedContentResolver {

    /**
     * @param path the URI.
     * @param cacheKey the cache key of the URI, or null to derive one from it.
     * @return a lock on the content; the caller closes it.
     */
    DataReadLock openUri(String path, String cacheKey) throws PicnicException;

    /**
     * @return true if content stored with the given expiry time must be read again.
     */
    boolean isExpired(String path, String cacheKey, long expiresAt);

    void close();
}
