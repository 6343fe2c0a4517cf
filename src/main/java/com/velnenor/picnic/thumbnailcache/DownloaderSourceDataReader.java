package com.velnenor.picnic.thumbnailcache;

import android.util.Log;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DownloadListener;
import com.velnenor.picnic.datasource.DownloadRequest;
import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.util.Cancellation;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads online sources through a {@link Downloader}. A cached thumbnail whose HTTP expiry has
 * passed is still served while the source is revalidated in the background; if the source
 * changed, the update listener is told, so the thumbnail is dropped.
 */
class DownloaderSourceDataReader implements SourceDataReader {

    private final Downloader mDownloader;

    public DownloaderSourceDataReader(Downloader downloader) {
        mDownloader = downloader;
    }

    /**
     * Tells the update listener when a background revalidation stored new data.
     */
    private static class RevalidationListener implements DownloadListener {
        private final String mPath;
        private final String mCacheKey;
        private final SourceDataUpdateListener mUpdateListener;

        RevalidationListener(String path, String cacheKey,
                SourceDataUpdateListener updateListener) {
            mPath = path;
            mCacheKey = cacheKey;
            mUpdateListener = updateListener;
        }

        @Override
        public void onDownloadRequestCompleted(DownloadRequest request, boolean sourceUpdated) {
            if (sourceUpdated) {
                mUpdateListener.onSourceInvalidated(mPath, mCacheKey);
            }
        }

        @Override
        public void onDownloadRequestFailed(DownloadRequest request, Exception e) {
            // The cached thumbnail stays; the next expired request revalidates again.
            Log.w("PICNIC", "Revalidating " + mPath + " failed.", e);
        }
    }

    @Override
    public int validateSourceData(String sourcePath, String cacheKey,
            Map<String, String> validationInfo, SourceDataUpdateListener updateListener,
            Cancellation cancellation, RequestParameterList params) {
        Long expiresAt = ValidationKey.getExpiryTime(validationInfo);
        // Times are milliseconds; an expiry equal to now is not yet passed, as in HttpValidator.
        if (expiresAt != null && expiresAt >= System.currentTimeMillis()) {
            return 2;
        }
        // Without a listener a later change could not be reported, so the thumbnail is not used.
        if (updateListener == null) {
            return 3;
        }
        try {
            // The thumbnail's own tags are what the server's answer is compared with.
            mDownloader.requestDownload(sourcePath, cacheKey,
                    new RevalidationListener(sourcePath, cacheKey, updateListener), false, params,
                    null, validationInfo);
        } catch (PicnicException e) {
            // Offline: the cached thumbnail is all there is.
        }
        return 2;
    }

    @Override
    public boolean supportsPath(String path) {
        return mDownloader.isProtocolSupported(path);
    }

    @Override
    public boolean supportsDrm() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public DataReadLock read(String path, String cacheKey, Cancellation cancellation,
            RequestParameterList params) throws PicnicException {
        return mDownloader.performDownload(path, cacheKey, params, cancellation, null);
    }

    @Override
    public InputStream getSourceStream(String path, String cacheKey, RequestParameterList params)
            throws PicnicException {
        return mDownloader.getSourceStream(path, cacheKey, params, null, null);
    }

    @Override
    public void close() {
        mDownloader.close();
    }
}
