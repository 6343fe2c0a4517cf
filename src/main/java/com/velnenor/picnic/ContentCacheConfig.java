package com.velnenor.picnic;

/**
 * Configuration of the content:// source's disk cache.
 */
public class ContentCacheConfig {

    private final long mMaximumCacheSize;
    private final int mExpiryTime;
    private final ImageCacheDomainMonitor mMonitor;

    /**
     * @param maximumCacheSize bytes of content kept on disk; 0 keeps none.
     * @param expiryTime seconds a copy stays valid, or -1 for ever.
     * @param monitor monitor of the content cache domain, or null.
     */
    public ContentCacheConfig(long maximumCacheSize, int expiryTime,
            ImageCacheDomainMonitor monitor) {
        mMaximumCacheSize = maximumCacheSize;
        mExpiryTime = expiryTime;
        mMonitor = monitor;
    }

    public long getMaximumCacheSize() {
        return mMaximumCacheSize;
    }

    public int getExpiryTime() {
        return mExpiryTime;
    }

    public ImageCacheDomainMonitor getMonitor() {
        return mMonitor;
    }
}
