package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.content.CachedContentResolver;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.ReadLockInputStream;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.util.Cancellation;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads content:// sources through a {@link CachedContentResolver}.
 */
class ContentSourceDataReader implements SourceDataReader {

    /**
     * Closed by close(), so anything else using this resolver loses it at that point.
     */
    private final CachedContentResolver mResolver;

    public ContentSourceDataReader(CachedContentResolver contentResolver) {
        mResolver = contentResolver;
    }

    /**
     * A thumbnail stays valid only while the expiry stored with it has not passed; content with
     * no stored expiry is read again.
     */
    @Override
    public int validateSourceData(String sourcePath, String cacheKey,
            Map<String, String> validationInfo, SourceDataUpdateListener updateListener,
            Cancellation cancellation, RequestParameterList params) {
        Long expiresAt = ValidationKey.getExpiryTime(validationInfo);
        if (expiresAt != null && !mResolver.isExpired(sourcePath, cacheKey, expiresAt)) {
            // 2 means the cached thumbnail may be served; CacheUtil.getExistingThumbnailFile opens
            // the file only for this value.
            return 2;
        }
        // 3 sends the caller back to the source, both when no expiry was stored and when the
        // resolver says it has passed.
        return 3;
    }

    @Override
    public boolean supportsPath(String path) {
        return path.startsWith("content://");
    }

    @Override
    public boolean supportsDrm() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public DataReadLock read(String path, String cacheKey, Cancellation cancellation,
            RequestParameterList params) throws PicnicException {
        return mResolver.openUri(path, cacheKey);
    }

    @Override
    public InputStream getSourceStream(String path, String cacheKey, RequestParameterList params)
            throws PicnicException {
        // Opens its own lock on each call, separate from any lock that read() returned.
        DataReadLock lock = mResolver.openUri(path, cacheKey);
        // Closing the stream closes the lock.
        return new ReadLockInputStream(lock, lock.getInput());
    }

    @Override
    public void close() {
        mResolver.close();
    }
}
