package com.velnenor.picnic.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.nativeio.PicnicIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolver which uses a cache to persist retrieved contents locally.
 *
 */
public class ContentUriCache implements CachedContentResolver {
    private static final int BUFFER_SIZE = 16 * 1024;

    private final ContentResolver mResolver;
    private final int mExpiryTimeSeconds;
    private final ImageCacheDomain mCache;
    private boolean mCacheIsOpen;

    /**
     * With this value, entries are stored with an expiry of -1, which isExpired never treats as
     * expired.
     */
    public static final int INFINITE_EXPIRY_TIME = -1;

    /**
     * Constructs a ContentUriCache where information is queried using the contentresolver
     * and stored into the provided cachedomain.
     *
     * @param resolver            The contentresolver used to fetch data with.
     * @param expiryTimeInSeconds The max allowed number of seconds a element is allowed to be chached.
     * @param imageDomain         The cache domain used to see if the newest contents can be found there.
     */
    public ContentUriCache(ContentResolver resolver, int expiryTimeInSeconds, ImageCacheDomain imageDomain) {
        mResolver = resolver;
        mExpiryTimeSeconds = expiryTimeInSeconds;
        mCache = imageDomain;
    }

    @Override
    public DataReadLock openUri(String path, String cacheKey) throws PicnicException {
        if (cacheKey == null) {
            // Without a key, the decimal hash of the path is used, so the same path always maps to
            // the same entry. A null path throws NullPointerException here.
            cacheKey = Integer.toString(path.hashCode());
        }

        open();
        DataReadLock lock = null;
        Uri uri = Uri.parse(path);

        // With no cache domain, open() leaves the flag false and content is read straight from the
        // resolver.
        if (!mCacheIsOpen) {
            lock = openWithoutCache(uri);
            return lock;
        }

        try {
            // Lookup, expiry check and last-access update run under one lock, so close() cannot
            // run between them.
            synchronized (this) {
                ImageDataRecord record = mCache.get(cacheKey);
                if (record != null) {
                    Long expiresAt = record.getExpiresAt();
                    // A record with no expiry time is treated as never expired.
                    boolean expired = expiresAt != null && isExpired(expiresAt);

                    if (!expired) {
                        InputStream stream = mCache.openRead(record);
                        if (stream != null) {
                            mCache.updateLastAccess(record); // Update last access
                            String file = record.getFile();
                            lock = new FileDataReadLock(file, stream, record.getImageRecord().getMimeType(), record.getMetadata());
                        }
                    }
                }
            }

            // On a cache miss, an expired entry or an unreadable record, the content is fetched
            // from the resolver and written as a fresh entry.
            if (lock == null) {
                InputStream input = null;
                ImageWriteValue articleValue = new ImageWriteValue(cacheKey, path);

                articleValue.setExpiresAt(getItemExpiryTime());
                DataWriteLock dataWriteLock = mCache.write(articleValue);
                try {
                    input = mResolver.openInputStream(uri);
                    if (input != null) {
                        copyStreams(input, dataWriteLock.getOutput());
                        lock = commitAndRead(cacheKey, dataWriteLock);
                        // Cleared after the commit so the finally block does not abort a write
                        // that was already committed.
                        dataWriteLock = null;
                    }
                } finally {
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } finally {
                        // Still set when the resolver returns no stream or the copy fails, and in
                        // that case the partial entry is aborted.
                        if (dataWriteLock != null) {
                            dataWriteLock.abort();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The cache could not be used, read the content directly instead.
            lock = openWithoutCache(uri);
        }

        // Also reached when the resolver gives no stream or the record is missing right after the
        // commit.
        if (lock == null) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR,
                    "Could not retrieve content."));
        }

        return lock;
    }

    private DataReadLock openWithoutCache(Uri uri) throws PicnicException {
        try {
            InputStream input = mResolver.openInputStream(uri);
            return new InputStreamDataReadLock(input, null, null);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR,
                    "Opening content.",
                    e));
        }
    }

    private synchronized DataReadLock commitAndRead(String cacheKey,
                                              DataWriteLock writeLock)
            throws PicnicException {
        InputStream bufferedInput = null;
        DataReadLock lock = null;

        String outputFile = writeLock.getOutputFile();
        // Opening the written file before the commit gives a stream on the new data. If that
        // fails, the record is read back through the cache after the commit instead.
        if (outputFile != null) {
            // Open the written file before committing it.
            try {
                bufferedInput = PicnicIO.openRead(writeLock.getOutputFile());
            } catch (IOException e) {
                // Buffered input could not be opened, so we will retrieve it from the Picnic cache instead.
            }
        }

        writeLock.commit(null);

        // A missing record returns null, which openUri turns into a PicnicException.
        ImageDataRecord record = mCache.get(cacheKey);
        if (record != null) {
            if (bufferedInput == null) {
                bufferedInput = mCache.openRead(record);
            }

            lock = new FileDataReadLock(record.getFile(), bufferedInput, record.getImageRecord().getMimeType(), record.getMetadata());
        } else if (bufferedInput != null) {
            try {
                bufferedInput.close();
            } catch (IOException e) {
                // Nothing more can be done with the unused stream.
            }
        }

        return lock;
    }

    /**
     * Gets the absolute timestamp of when the next element should be deemed expired.
     *
     * @return a value representing the absolute time of expiry (time is in seconds since 1970).
     */
    private long getItemExpiryTime() {
        // Example: a 3600 second expiry at a current time of 1,000,000 s gives 1,003,600.
        return (mExpiryTimeSeconds == INFINITE_EXPIRY_TIME) ? INFINITE_EXPIRY_TIME
                : (System.currentTimeMillis() / 1000) + mExpiryTimeSeconds;
    }

    @Override
    public boolean isExpired(String path, String cacheKey, long expiresAt) {
        return isExpired(expiresAt);
    }

    @Override
    public synchronized void close() {
        // Clearing the flag makes the next openUri call open the cache again.
        if (mCache != null) {
            mCache.close();
            mCacheIsOpen = false;
        }
    }

    private boolean isExpired(long date) {
        // The comparison is strictly greater, so an entry is still valid during the second equal
        // to its expiry time.
        return date != INFINITE_EXPIRY_TIME && (System.currentTimeMillis() / 1000) > date;
    }

    private synchronized void open() throws PicnicException {
        if (!mCacheIsOpen && mCache != null) {
            mCache.open();
            mCacheIsOpen = true;
        }
    }

    private void copyStreams(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        while (true) {
            int len = input.read(buf);
            // read returns -1 at end of stream. The buffer is never empty, so 0 does not occur.
            if (len <= 0) {
                break;
            }
            output.write(buf, 0, len);
        }
    }
}
