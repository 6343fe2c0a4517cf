package com.velnenor.picnic;

/**
 * A query on the disk cache's contents.
 */
public class CacheQuery {

    private final String mCacheKeyFilter;
    private final boolean mInstant;

    /**
     * @param cacheKeyFilter the cache key to look for, or null for no filter.
     * @param instant true to answer only from the in-memory index, never blocking.
     */
    public CacheQuery(String cacheKeyFilter, boolean instant) {
        mCacheKeyFilter = cacheKeyFilter;
        mInstant = instant;
    }

    public String getCacheKeyFilter() {
        return mCacheKeyFilter;
    }

    public boolean isInstant() {
        return mInstant;
    }
}
