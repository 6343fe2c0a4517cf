/*
 * Adapts an ImageCacheDomain into a disk cache for downloaded HTTP bodies and returns stored data
 * as DataReadLocks. verifyOpen opens the domain lazily. close closes it and marks the cache
 * destroyed, after which verifyOpen throws SHUTDOWN_PENDING. getValidationInfo and getInputStream
 * require the cache to be open. putValidationInfo streams a connection's body into a cache write
 * lock and commits it with ETag, Last-Modified and expiry metadata. If the write cannot start, it
 * keeps an in-memory copy instead.
 */
package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.Cancellation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class HttpPersistentCache {

    private final ImageCacheDomain mImageCache;
    /**
     * mIsOpen and mIsDestroyed are read and written only while holding this object's monitor.
     */
    private boolean mIsOpen;
    private boolean mIsDestroyed;

    public HttpPersistentCache(ImageCacheDomain imageCache) {
        mImageCache = imageCache;
    }

    public synchronized void verifyOpen() throws PicnicException {
        if (mIsDestroyed) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        }
        openCache();
    }

    /**
     * The cache is marked destroyed even when it was never opened, so any later verifyOpen fails
     * instead of reopening.
     */
    public synchronized void close() {
        if (isOpen()) {
            mImageCache.close();
            mIsOpen = false;
        }
        mIsDestroyed = true;
    }

    public synchronized boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Returns null on a miss and also when the lookup throws. A non-null result is a pooled
     * HttpCacheParameters that the caller then owns.
     */
    public synchronized HttpCacheParameters getValidationInfo(String key) {
        if (!isOpen()) {
            throw new IllegalStateException("Cache index is not open.");
        }
        HttpCacheParameters info = null;
        try {
            ImageDataRecord record = mImageCache.get(key);
            if (record != null) {
                info = extract(record);
            }
        } catch (PicnicException ex) {
            // Do nothing.
        }
        return info;
    }

    /**
     * The record's metadata map is stored by reference in the returned parameters, not copied.
     */
    private HttpCacheParameters extract(ImageDataRecord record) {
        String etag = ValidationKey.getEtag(record.getMetadata());
        String lastModified = ValidationKey.getLastModified(record.getMetadata());
        Long expiresAt = record.getExpiresAt();
        String mime = record.getImageRecord().getMimeType();
        return HttpCacheParameters.obtain(etag, lastModified, expiresAt, mime, record.getMetadata());
    }

    /**
     * Validators go into the metadata map, while expiry and MIME type go onto the record. An
     * expiry of 0, the value a fresh or cleared HttpCacheParameters holds, is written to the
     * metadata as null, but the record still gets the raw 0.
     */
    private void fillIn(ImageWriteValue record, HttpCacheParameters params, Map<String, String> additionalMetadata) {
        ValidationKey.putEtag(additionalMetadata, params.getEtag());
        ValidationKey.putLastModified(additionalMetadata, params.getLastModified());
        long expiry = params.getExpiryTime();
        ValidationKey.putExpiryTime(additionalMetadata, expiry == 0 ? null : expiry);
        record.setExpiresAt(params.getExpiryTime());
        record.setMimeType(params.getContentType());
    }

    /**
     * Buffers the whole body in a byte array and never touches the disk cache, so memory use grows
     * with the response size. Cancellation is honoured through copyStream.
     */
    public DataReadLock downloadToMemory(String key, String sourceUrl, HttpCacheParameters params, HttpURLConnection con, Cancellation cancellation)
        throws PicnicException {
        ImageWriteValue rec = new ImageWriteValue(key, sourceUrl);
        Map<String, String> metadata = new HashMap<String, String>();
        fillIn(rec, params, metadata);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyStream(con.getInputStream(), out, cancellation);
        } catch (IOException ioe) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Downloading data.", ioe));
        }
        InputStream result = new ByteArrayInputStream(out.toByteArray());
        return new InputStreamDataReadLock(result, rec.getMimeType(), metadata);
    }

    /**
     * The open-state check and the extra mImageCache.open happen under the monitor. That open is
     * paired with the close in the outer finally, so every exit after it succeeds closes what it
     * opened. The body copy itself runs outside the monitor.
     */
    public DataReadLock putValidationInfo(String key, String sourceUrl, HttpCacheParameters params, HttpURLConnection con, Cancellation cancellation)
            throws PicnicException {
        synchronized (this) {
            if (!isOpen()) {
                if (mIsDestroyed) {
                    throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
                }
                throw new IllegalStateException("Cache index is not open.");
            }
            mImageCache.open();
        }

        try {
            ImageWriteValue rec = new ImageWriteValue(key, sourceUrl);
            Map<String, String> metadata = new HashMap<String, String>();
            fillIn(rec, params, metadata);

            DataWriteLock lock;
            // A failed write start falls back to memory. This return is still inside the outer
            // try, so the cache open is still closed.
            try {
                lock = mImageCache.write(rec);
            } catch (PicnicException e) {
                // If writing to the cache fails, keep the data in memory instead
                return downloadToMemory(key, sourceUrl, params, con, cancellation);
            }
            InputStream stream = null;
            CachedImage record = null;
            try {
                // The read stream is opened on the output file before commit. Clearing lock after
                // commit stops the finally from aborting a committed write.
                copyStream(con.getInputStream(), lock.getOutput(), cancellation);
                lock.getOutput().flush();
                String of = lock.getOutputFile();
                if (of != null) {

                    try {
                        stream = PicnicIO.openRead(of);
                    } catch (IOException e) {
                        // Ignored; the stream stays null.
                    }
                }
                record = lock.commit(metadata);
                lock = null;
            } catch (IOException ex) {
                throw new PicnicException(new ErrorInfo(
                        ErrorInfo.ErrorTypes.IO_ERROR, "Downloading data.", ex));
            } catch (PicnicException ex) {
                if (stream == null) {
                    throw ex;
                }
            } finally {
                if (lock != null) {
                    lock.abort();
                }
            }

            String contentType = null;
            Map<String, String> meta = null;
            if (record != null) {
                contentType = record.getImageRecord().getMimeType();
                meta = record.getMetadata();
            }
            // Cancellation is checked again after commit. If cancelled, the opened stream is
            // closed before the exception propagates, while the committed entry stays in the
            // cache.
            if (cancellation != null) {
                boolean cancelled = true;
                try {
                    cancellation.throwIfCancelled();
                    cancelled = false;
                } finally {
                    if (cancelled && stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // Ignored; the request is failing anyway.
                        }
                    }
                }
            }
            // A committed record with a file path yields a FileDataReadLock; otherwise a
            // stream-based lock. In either case the stream may be null when the output file could
            // not be opened.
            String path = record!=null?record.getFile():null;
            if (path != null) {
                return new FileDataReadLock(path, stream, contentType, meta);
            }
            return new InputStreamDataReadLock(stream, contentType, meta);
        } finally {
            mImageCache.close();
        }
    }

    /**
     * Cancellation is checked before the first read, before each write and after end of stream.
     * For example, a 2500-byte body might arrive as reads of 1024, 1024 and 452 bytes and return
     * 2500. Neither stream is closed here.
     */
    private static int copyStream(InputStream input, OutputStream output, Cancellation cancellation)
            throws PicnicException, IOException {
        byte[] buffer = new byte[1024];
        int read;
        int total = 0;

        if (cancellation != null) {
            cancellation.throwIfCancelled();
        }

        while ((read = input.read(buffer)) != -1) {
            if (cancellation != null) {
                cancellation.throwIfCancelled();
            }
            output.write(buffer, 0, read);
            total += read;
        }

        if (cancellation != null) {
            cancellation.throwIfCancelled();
        }

        return total;
    }

    public synchronized DataReadLock getInputStream(String key)
            throws PicnicException {
        if (!isOpen()) {
            throw new IllegalStateException("Cache index is not open.");
        }
        ImageDataRecord rec = mImageCache.get(key);
        // A failed last-access update is ignored; a null from openRead turns the hit into a null
        // result, like a miss.
        if (rec != null) {
            try {
                mImageCache.updateLastAccess(rec);
            } catch (PicnicException e) {
                // Failing to update the access time is not fatal.
            }
            InputStream stream = mImageCache.openRead(rec);
            if (stream != null) {
                return new FileDataReadLock(rec.getFile(), stream,
                        rec.getImageRecord().getMimeType(), rec.getMetadata());
            }
        }
        return null;
    }

    /**
     * purge and invalidate delegate under the monitor without checking whether the cache is open.
     */
    public synchronized void purge() throws PicnicException {
        mImageCache.purge();
    }

    public synchronized void invalidate(String cacheKey) throws PicnicException {
        mImageCache.remove(cacheKey);
    }

    /**
     * Called only from verifyOpen under the monitor, so the domain is opened at most once per open
     * period.
     */
    private void openCache() throws PicnicException {
        if (!isOpen()) {
            mImageCache.open();
            mIsOpen = true;
        }
    }
}
