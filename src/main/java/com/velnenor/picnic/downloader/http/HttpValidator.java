package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Responsible fetching and validating content against metadata and content stored in the cache.
 *
 */
class HttpValidator {
    private static final String MD_ETAG = "Etag";
    private static final String MD_LAST_MODIFIED = "Last-Modified";
    
    private final HttpPersistentCache mCacheIndex;
    private final int mMinExpireAgeSec;
    private final int mDefaultExpireAgeSec;

    /**
     * Constructor, creates an HttpValidator.
     * @param defaultExpireAgeSec the default expire time of cached data.
     * @param minExpireAgeSec the default min expire time for cached data.
     * @param imageDomain the database and domain on disk where data would be stored.
     */
    public HttpValidator(int defaultExpireAgeSec, int minExpireAgeSec, ImageCacheDomain imageDomain) {
        // Ages are given in seconds and become millisecond timestamps in getMinimumExpireTime.
        mCacheIndex = new HttpPersistentCache(imageDomain);
        mMinExpireAgeSec = minExpireAgeSec;
        mDefaultExpireAgeSec = defaultExpireAgeSec;
    }

    /**
     * Configure a HttpUrlconnection based on current status of any validation info located in the
     * cache. Will not do any network communication.
     *
     * @param connection the connection to configure
     * @param key the cache key for the data
     * @throws PicnicException on SQL errors
     */
    public void configureConnection(HttpURLConnection connection, String key) throws PicnicException {
        // Any cache failure is swallowed; the request then goes out without conditional headers
        // and downloads in full.
        try {
            mCacheIndex.verifyOpen();
            HttpCacheParameters infoInCache = mCacheIndex.getValidationInfo(key);
            if (infoInCache != null) {
                try {
                    if (infoInCache.getEtag() != null) {
                        // These let the server answer 304, which isContentValid treats as valid.
                        connection.addRequestProperty("If-None-Match", infoInCache.getEtag());
                    }
                    if (infoInCache.getLastModified() != null) {
                        connection.addRequestProperty("If-Modified-Since",
                                infoInCache.getLastModified());
                    }
                } finally {
                    infoInCache.recycle();
                }
            }
        } catch (PicnicException e) {
            // ignore and continue without expire information
        }
    }

    /**
     * Validate the metadata and content of a given request.
     * The HttpConnection must have sent the corresponding request.
     *
     * @param connection the connection
     * @param key the key of the file stored in the cache
     * @param md the metadata of the data
     * @return true if the metadata or cache index tells us that the data has not changed.
     *  false otherwise.
     * @throws PicnicException on HTTP error responses or IO errors.
     */
    public boolean isContentValid(HttpURLConnection connection, String key, Map<String, String> md)
            throws PicnicException {
        HttpCacheParameters infoOnServer = null;
        HttpCacheParameters infoInCache = null;
        try {
            mCacheIndex.verifyOpen();
            // With metadata, the cache index is not consulted and the tokens in md are compared
            // instead. Without metadata and without a cache entry there is nothing to compare, so
            // the content counts as changed.
            if (md == null) {
                infoInCache = mCacheIndex.getValidationInfo(key);
                if (infoInCache == null) {
                    return false;
                }
            }
        } catch (PicnicException e) {
            // An unavailable cache means the data must be downloaded, not that the request fails.
            return false;
        }

        try {

            try {
                // 304 wins over any token comparison. 401 and every other code from 400 up fail
                // the request. Everything else, including 200, is judged by comparing ETag and
                // Last-Modified.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // server says that data is unchanged!
                    return true;
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new PicnicException(
                            new ErrorInfo(ErrorInfo.ErrorTypes.AUTH_ERROR,
                                    "Authorization failed with http status code " +
                                            HttpURLConnection.HTTP_UNAUTHORIZED));
                } else if (responseCode >= 400) {
                    throw new PicnicException(
                            new ErrorInfo(ErrorInfo.ErrorTypes.HTTP_RESPONSE_ERROR,
                                    "Server replied with code: " + responseCode));
                } else {
                    // validate available info
                    infoOnServer = getValidationInfo(connection);

                    if (infoInCache != null) {
                        return infoOnServer.isContentUnchanged(infoInCache);
                    } else if (md != null) {
                        String eTag = ValidationKey.getEtag(md);
                        String lastModified = ValidationKey.getLastModified(md);
                        return infoOnServer.isContentUnchanged(eTag, lastModified);
                    }
                }
            } catch (IOException e) {
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, e.getMessage(), e));
            }
        } finally {
            // Both parameter objects are recycled on every exit, including the early return for
            // 304.
            if (infoInCache != null) {
                infoInCache.recycle();
            }
            if (infoOnServer != null) {
                infoOnServer.recycle();
            }
        }
        return false;
    }

    /**
     * Called after a connection with updated content has been received.
     * @param url the URL to the content
     * @param connection the connection. The content is supposed to be ready to read.
     * @param key the storage cache key for the content.
     * @param cancel the cancellation info sticky for this operation
     * @return a Lock containing a data inputStream that has already loaded its data (reading won't
     *  block excessively).
     * @throws PicnicException on SQL failure, cancellation or disk write failure.
     */
    public DataReadLock updateValidationInfo(String url,
            HttpURLConnection connection, String key, Cancellation cancel)
                throws PicnicException {
        // infoOnServer is recycled in the finally block after either path, so neither store may
        // keep a reference to it.
        HttpCacheParameters infoOnServer = getValidationInfo(connection);
        try {
            mCacheIndex.verifyOpen();
            return mCacheIndex.putValidationInfo(key, url, infoOnServer, connection, cancel);
        } catch (PicnicException e) {
            // If the cache cannot store the entry, the body is kept in memory instead, so the
            // caller still gets the data without a cache entry.
            return mCacheIndex.downloadToMemory(key, url, infoOnServer, connection, cancel);
        } finally {
            infoOnServer.recycle();
        }
    }

    /**
     * Gets the expire time for the given key.
     *
     * @param key the key to fetch expire time for
     * @return the expire time of the given entry
     * @throws PicnicException If some expire info could not be fetched.
     */
    public long getExpireTime(String key) throws PicnicException {
        try {
             mCacheIndex.verifyOpen();
             HttpCacheParameters info = mCacheIndex.getValidationInfo(key);
             // 0 is returned for a missing entry or any error. isExpired treats 0 as long past, so
             // such an entry is always revalidated.
             if (info == null) {
                 return 0;
             }

             try {
                 return info.getExpiryTime();
             } finally {
                 info.recycle();
             }
        } catch (PicnicException e) {
            // ok, some error happened - return no info
            return 0;
        }
    }

    /**
     * Ask the cache - and optionally expire time in metadata - if an entry is still expired.
     *
     * @param key the key of the entry
     * @param expiresAt if not null this parameter is used as expiry time instead of the one
     *  visible in the cache.
     *  @return true if the entry is expired, otherwise false.
     * @throws PicnicException on storage failure.
     */
    public boolean isExpired(String key, Long expiresAt) throws PicnicException {
        if (expiresAt != null){
            // Times are milliseconds since the epoch; an expiry equal to now is not yet expired.
            return expiresAt < System.currentTimeMillis();
        }
        return getExpireTime(key) < System.currentTimeMillis();
    }

    /**
     * Destroy the validator and release all references to the cache database.
     */
    public void destroy(){
        mCacheIndex.close();
    }

    /**
     * Gets the minimum expire time for an entry.
     *
     * @return the minimum expire time for an entry in seconds from now.
     */
    public int getMinExpireAge() {
        return mMinExpireAgeSec;
    }

    /**
     * Gets the default expire time for an entry. This is the time
     * used when the HTTP headers don't have any expire time specified.
     *
     * @return the default expire time for entries in seconds left from now.
     */
    public int getDefaultExpireAge() {
        return mDefaultExpireAgeSec;
    }
    /**
     * Returns the data - the stream of the local cache.
     * You must close the returned lock or memory will leak.
     * If the download failed it throws an exception.
     * @param key the key of the entry
     * @return a lock holding the inputstream to read
     * @throws PicnicException if the cache could not be read.
     */
    public DataReadLock getDownloadedStream(String key) throws PicnicException {
        mCacheIndex.verifyOpen();
        return mCacheIndex.getInputStream(key);
    }

    /**
     * Evicts all entries from the cache.
     * @throws PicnicException if an error occurs.
     */
    public void purgeCache() throws PicnicException {
        mCacheIndex.purge();
    }

    /** Marks a cache entry as invalid. The entry will not be deleted until there is no references
     * left to it.
     *
     * @param cacheKey the key of the entry to invalidate/delete
     * @throws PicnicException if an error occurs.
     */
    public void invalidate(String cacheKey) throws PicnicException {
        mCacheIndex.invalidate(cacheKey);
    }


    /**
     * Gets the validation info stored in the connection header.
     * @param httpCon the connection to extract header information from
     * @return a cache parameter object with the headers found
     */
    private HttpCacheParameters getValidationInfo(HttpURLConnection httpCon) {
        long expireTime = 0;

        String cacheControl = httpCon.getHeaderField("Cache-Control");

        if (cacheControl != null) {
            // Directives are checked in order, and a later max-age or no-cache overrides an
            // earlier one. With a minimum of 60, "public, max-age=600" gives now + 600,000 ms,
            // while "max-age=10" gives now + 60,000 ms.
            String[] cacheControlDirectives = cacheControl.split(",");
            for (String s : cacheControlDirectives) {
                if(s.contains("max-age")) {
                    String[] parts = s.split("=");
                    try {
                        if (parts.length > 1) {
                            expireTime = getMinimumExpireTime(Long.parseLong(parts[1].trim()));
                        }
                    } catch (NumberFormatException e) {
                        // an unparsable max-age is ignored
                    }
                } else if (s.contains("no-cache")) {
                    // no-cache still yields an expiry, set to the minimum age.
                    expireTime = getMinimumExpireTime();
                }
            }
        }

        // if there is no expire age stated, get the expire time from
        // the Expires header, or insert a default value.
        if (expireTime == 0) {
            // Reached only when Cache-Control gave no age. A missing or unparsable Expires falls
            // back to now plus the default age, itself raised to the minimum: default 3600 and
            // minimum 60 give now + 3,600,000 ms.
            expireTime = httpCon.getHeaderFieldDate(
                    "Expires", getMinimumExpireTime(mDefaultExpireAgeSec));
        }

        // get validation tokens
        String etag = httpCon.getHeaderField(MD_ETAG);
        String lastModified = httpCon.getHeaderField(MD_LAST_MODIFIED);
        String mimeType = httpCon.getContentType();
        
        // create metadata map
        Map<String, String> md = new HashMap<String, String>();
        ValidationKey.putEtag(md, etag);
        ValidationKey.putLastModified(md, lastModified);
        // A zero expiry is stored as no expiry in the metadata.
        ValidationKey.putExpiryTime(md, expireTime == 0? null : expireTime);
        // bundle it all up
        return HttpCacheParameters.obtain(etag, lastModified, expireTime, mimeType, md);
    }

    /**
     * Gets the minimum Expire time.
     * @return the minimum expire time in milliseconds since the epoch.
     */
    private long getMinimumExpireTime() {
        return getMinimumExpireTime(0);
    }

    /**
     * Gets the minimum Expire time.
     * @param maxAgeSec the information received from the server (default = 0).
     * @return the expire time in milliseconds since the epoch.
     */
    private long getMinimumExpireTime(long maxAgeSec) {
        // if an expire date is specified and the validator period is shorter,
        // use the validator period
        if (maxAgeSec < mMinExpireAgeSec) {
            // The server's age is never allowed below the configured minimum, so a short or zero
            // max-age still keeps the entry for the minimum time.
            maxAgeSec = mMinExpireAgeSec;
        }
        // The age is a long, so the multiplication cannot overflow an int. The result is an
        // absolute millisecond timestamp.
        return System.currentTimeMillis() + maxAgeSec * 1000;
    }
}
