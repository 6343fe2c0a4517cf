package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.util.Cancellation;

import java.io.InputStream;
import java.util.Map;

/**
 * Downloads remote sources into a persistent cache.
 */
public interface Downloader {

    /**
     * Downloads (or revalidates) in the background and reports to the listener.
     *
     * @param metadata validation info to check against instead of the cache's own, or null.
     */
    DownloadRequest requestDownload(String uri, String cacheKey, DownloadListener listener,
            boolean forceDownload, RequestParameterList params, Cancellation cancellation,
            Map<String, String> metadata) throws PicnicException;

    InputStream getSourceStream(String uri, String cacheKey, RequestParameterList params,
            Cancellation cancellation, Map<String, String> metadata) throws PicnicException;

    /**
     * Downloads unless the cached copy is still valid, and returns a lock on the data.
     */
    DataReadLock performDownload(String uri, String cacheKey, RequestParameterList params,
            Cancellation cancellation, Map<String, String> metadata) throws PicnicException;

    boolean isProtocolSupported(String url);

    void close();
}
