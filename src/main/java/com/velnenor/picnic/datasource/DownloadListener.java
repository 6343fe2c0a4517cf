package com.velnenor.picnic.datasource;

/**
 * Receives the end of a background download. The request is recycled once the call returns, so
 * it must not be kept.
 */
public interface DownloadListener {

    /**
     * @param sourceUpdated true if new data was stored, false if the cached copy was still valid.
     */
    void onDownloadRequestCompleted(DownloadRequest request, boolean sourceUpdated);

    void onDownloadRequestFailed(DownloadRequest request, Exception e);
}
