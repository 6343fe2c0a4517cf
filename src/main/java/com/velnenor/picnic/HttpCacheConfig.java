package com.velnenor.picnic;

/**
 * Configuration of the HTTP source: the disk size of the downloaded originals and their expiry.
 */
public class HttpCacheConfig {

    private final long mMaximumCacheSize;
    private final int mDefaultExpireAgeSeconds;
    private final int mMinimumExpireAgeSeconds;
    private final boolean mOfflineMode;
    private final ImageCacheDomainMonitor mMonitor;

    /**
     * @param maximumCacheSize bytes of downloaded originals kept on disk.
     * @param defaultExpireAgeSeconds age of a download whose response states no expiry.
     * @param minimumExpireAgeSeconds shortest age a download is kept before revalidation.
     * @param offlineMode true to answer only from the cache.
     * @param monitor monitor of the HTTP cache domain, or null.
     */
    public HttpCacheConfig(long maximumCacheSize, int defaultExpireAgeSeconds,
            int minimumExpireAgeSeconds, boolean offlineMode, ImageCacheDomainMonitor monitor) {
        mMaximumCacheSize = maximumCacheSize;
        mDefaultExpireAgeSeconds = defaultExpireAgeSeconds;
        mMinimumExpireAgeSeconds = minimumExpireAgeSeconds;
        mOfflineMode = offlineMode;
        mMonitor = monitor;
    }

    public long getMaximumCacheSize() {
        return mMaximumCacheSize;
    }

    public int getDefaultExpireAgeSeconds() {
        return mDefaultExpireAgeSeconds;
    }

    public int getMinimumExpireAgeSeconds() {
        return mMinimumExpireAgeSeconds;
    }

    public boolean getOfflineMode() {
        return mOfflineMode;
    }

    public ImageCacheDomainMonitor getMonitor() {
        return mMonitor;
    }
}
