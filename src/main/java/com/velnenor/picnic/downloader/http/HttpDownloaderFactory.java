/*
 * Builds HttpDownloaders that all share one HttpValidator, created once from the expiry ages and
 * image cache domain, plus one offline flag; HttpDownloader.close destroys the validator it was
 * given.
 */
package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;

public class HttpDownloaderFactory  {

    private final boolean mOfflineMode;
    private final HttpValidator mValidator;

    public HttpDownloaderFactory(final int defaultExpireAgeSec,
            final int minExpireAgeSec, ImageCacheDomain imageDomain, boolean offlineMode) {
        mOfflineMode = offlineMode;
        mValidator = new HttpValidator(defaultExpireAgeSec, minExpireAgeSec, imageDomain);
    }

    public Downloader create(int numThreads, int threadPriority) {
        return new HttpDownloader(mValidator, numThreads, threadPriority, mOfflineMode);
    }
}
