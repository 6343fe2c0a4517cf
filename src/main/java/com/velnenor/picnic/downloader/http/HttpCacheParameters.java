/*
 * Holds one HTTP response's cache validators (ETag and Last-Modified), its expiry time, content
 * type and metadata map, as pooled objects. obtain reuses an instance from a bounded pool or
 * constructs one, then sets every field. recycle clears the fields and hands the instance back to
 * the pool, so a caller must stop using it after recycling. Both isContentUnchanged overloads
 * compare validators the same way: ETag when both sides have one, otherwise Last-Modified.
 */
package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.ObjectPool;

import java.util.Map;

final class HttpCacheParameters  {

    private static final int MAX_OBJECTS_IN_POOL = 50;

    /**
     * The factory lets the pool create fresh instances on demand, and MAX_OBJECTS_IN_POOL is
     * passed as the pool's limit.
     */
    private static final ObjectPool<HttpCacheParameters> sFreeStack = new AmountLimitedObjectPool<HttpCacheParameters>(
            new ObjectPool.Factory<HttpCacheParameters>() {

                @Override
                public HttpCacheParameters create() {
                    return new HttpCacheParameters();
                }

            }, MAX_OBJECTS_IN_POOL);

    private String mEtag;
    private String mLastModified;
    private long mExpiryTime;
    private String mContentType;
    private Map<String, String> mMetadata;

    private HttpCacheParameters() {
        mEtag = null;
        mLastModified = null;
        mExpiryTime = 0L;
    }

    public static HttpCacheParameters obtain(String etag, String lastModified,
            long expireTime, String contentType, Map<String, String> metadata) {
        // A null from the pool is handled by constructing directly, so obtain never returns null.
        HttpCacheParameters newObj = sFreeStack.get();
        if (newObj == null) {
            newObj =  new HttpCacheParameters();
        }
        newObj.init(etag, lastModified, expireTime, contentType, metadata);
        return newObj;
    }

    /**
     * ETag wins only when both sides carry one; then a mismatch returns false even if
     * Last-Modified agrees. For example, "abc" vs "ABC" is true because the comparison ignores
     * case. Missing ETags with two Last-Modified values compare those instead. A null cacheInfo,
     * or no complete pair, gives false.
     */
    public boolean isContentUnchanged(HttpCacheParameters cacheInfo) {
        boolean valid = false;
        if (cacheInfo != null) {
            if (mEtag != null && cacheInfo.mEtag != null) {
                valid = mEtag.equalsIgnoreCase(cacheInfo.mEtag);
            } else if (mLastModified != null && cacheInfo.mLastModified != null) {
                valid =  mLastModified.equalsIgnoreCase(cacheInfo.mLastModified);
            }
        }
        return valid;
    }

    /**
     * Applies the same ETag-then-Last-Modified rule to raw header values rather than to another
     * pooled instance.
     */
    public boolean isContentUnchanged(String etag, String lastModified) {
        boolean valid = false;
        if (mEtag != null && etag != null) {
            valid = mEtag.equalsIgnoreCase(etag);
        } else if (mLastModified != null && lastModified != null) {
            valid =  mLastModified.equalsIgnoreCase(lastModified);
        }
        return valid;
    }

    public String getEtag() {
        return mEtag;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public String getContentType() {
        return mContentType;
    }

    public long getExpiryTime() {
        return mExpiryTime;
    }

    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    /**
     * After this call the same object may be handed to the next obtain caller, so no reference to
     * it should be kept.
     */
    public void recycle() {
        deinit();
        sFreeStack.recycle(this);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("HttpCacheParameters:\n");
        str.append("   Etag: ").append(mEtag).append("\n");
        str.append("   LastModified: ").append(mLastModified).append("\n");
        str.append("   ExpireTime: ").append(mExpiryTime);
        return str.toString();
    }

    private void deinit() {
        mEtag = null;
        mLastModified = null;
        mExpiryTime = 0L;
        mMetadata = null;
    }

    private void init(String etag, String lastModified, long expireTime, String contentType, Map<String, String> metadata) {
        mEtag = etag;
        mLastModified = lastModified;
        mExpiryTime = expireTime;
        mContentType = contentType;
        mMetadata = metadata;
    }

}
