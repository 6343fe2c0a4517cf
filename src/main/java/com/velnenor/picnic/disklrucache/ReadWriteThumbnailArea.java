package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.disklrucache.cachepolicy.PolicyControlledImageCache;

/**
 * A thumbnail area that is read, written and kept within its size by a cache policy.
 */
public interface ReadWriteThumbnailArea extends ReadableThumbnailArea, WritableThumbnailArea,
        PolicyControlledImageCache {

    /**
     * Removes every thumbnail of the key.
     */
    void remove(String key) throws PicnicException;

    void flush();

    void purge() throws PicnicException;

    void addMonitor(ThumbnailCacheMonitor monitor);
}
