package com.velnenor.picnic.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolver which uses content uris to resolve data without caching it locally.
 *
 */
public class ContentUriResolver implements CachedContentResolver {
    private final ContentResolver mResolver;

    /**
     * Constructs a ContentUriResolver for retrieving the data exclusively using the
     * contentresolver.
     *
     * @param resolver The content resolver used to fetch data with.
     */
    public ContentUriResolver(ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public DataReadLock openUri(String path, String cacheKey) throws PicnicException {
        if (cacheKey == null) {
            cacheKey = Integer.toString(path.hashCode());
        }

        Uri uri = Uri.parse(path);

        DataReadLock lock;
        InputStream input;
        try {
            // Each call opens a new stream from the resolver, and no data is kept between calls.
            input = mResolver.openInputStream(uri);
            lock = new InputStreamDataReadLock(input, null, null);
        } catch (IOException e) {
            // Failures surface as a PicnicException with the IOException as cause.
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR,
                    "Opening content.",
                    e));
        }

        return lock;
    }

    @Override
    public boolean isExpired(String path, String cacheKey, long expiresAt) {
        // Nothing is stored, so every previously fetched result counts as stale.
        return true;
    }

    /**
     * Does nothing, as this resolver holds no resources.
     */
    @Override
    public void close() {

    }
}
