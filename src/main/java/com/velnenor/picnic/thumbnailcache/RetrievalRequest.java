/*
 * Holds one thumbnail retrieval request: its inputs (path, cache key, config, listener, reader,
 * parameters) and the results filled in later (source type, status, image data, metadata, error).
 * Every accessor is synchronized on the instance, so a value set by one thread is seen by another
 * thread that reads it through these methods. Objects are meant to be reused through an
 * ObjectPool: set copies another request's state in, and recycle resets every field and hands the
 * object back to its pool.
 */
package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.ObjectPool;

import java.util.Map;

/**
 * Thumbnail retrieval request.
 */
class RetrievalRequest {

    /**
     * These four values are the source types that setResultSourceType accepts. Any other number is
     * rejected there, including the 0 that recycle stores.
     */
    public static final int SOURCE_INVALID = -1;

    /** The cached version matches. */
    public static final int SOURCE_CACHE_MATCH = 1;

    /** The source version is used. */
    public static final int SOURCE_ORIGINAL = 2;

    /** The cached version does not match. */
    public static final int SOURCE_CACHE_MISMATCH = 3;

    /** Request completed successfully. */
    public static final int STATUS_OK = 0;

    /** Request failed. */
    public static final int STATUS_FAILED = -1;

    /** Request was not necessary. */
    public static final int STATUS_NOT_NECESSARY = 1;

    /** Request URI. */
    private String mRequestPath;
    /** Request cache id. */
    private String mRequestCacheKey;
    /** Request image config. */
    private ImageRequestConfig mRequestConfig;

    /** Request object or null if not present. */
    private Object mRequestObj;

    /** Request mime type. */
    private String mRequestMimeType;

    /** Request listener or null if only state check. */
    private ImageCache.ImageListener mRequestListener;

    /** Request source reader. */
    private SourceDataReader mRequestReader;

    /** Request is prefetch or not. */
    private boolean mPrefetch;

    /** Request cache domain id. */
    private int mDomainId = 0;

    /** Identification of the request. */
    private long mRequestId = -1;

    /** Parameters for special production of the image. */
    private RequestParameterList mRequestParameters;

    /** Result of a key based validation. */
    private Map<String, String> mResultSourceMetadata;

    /** Result of a completed validation. */
    private int mResultSourceType;

    /** Result of a completed request. */
    private int mResultStatus;

    /** Result data. */
    private DecodedImageImpl mResultData;

    /** Error description for a failing request. */
    private ErrorInfo mError;

    /** DRM status of the request source. */
    private int mRequestDrmStatus;

    /** Request output image rotation. */
    private int mRequestRotation;

    /**
     * The pool this request returns itself to in recycle. It may be null, in which case recycle
     * only clears the fields. It is final and set does not copy it, so each object keeps its own
     * pool.
     */
    private final ObjectPool<RetrievalRequest> mPool;

    /**
     * Create a thumbnail request.
     */
    public RetrievalRequest(ObjectPool<RetrievalRequest> pool) {
        // The constructor starts with DRM unknown and automatic rotation, the same values recycle
        // restores. The other fields keep their initializers or Java defaults, so mRequestId
        // starts at -1 and the result status and source type start at 0.
        mRequestDrmStatus = Constants.DRM_UNKNOWN;
        mRequestRotation = Constants.ROTATION_AUTO;
        mPool = pool;
    }

    public synchronized int getResultSourceType() {
        return mResultSourceType;
    }

    /**
     * Only SOURCE_CACHE_MATCH (1), SOURCE_ORIGINAL (2), SOURCE_CACHE_MISMATCH (3) and
     * SOURCE_INVALID (-1) pass. For example, 0 or 4 throws IllegalArgumentException and leaves the
     * stored value unchanged.
     */
    public synchronized void setResultSourceType(int sourceType) {
        switch (sourceType) {
            case SOURCE_CACHE_MATCH:
            case SOURCE_CACHE_MISMATCH:
            case SOURCE_ORIGINAL:
            case SOURCE_INVALID:
                break;
            default:
                throw new IllegalArgumentException("Invalid result source type.");
        }
        mResultSourceType = sourceType;
    }

    public synchronized int getResultStatus() {
        return mResultStatus;
    }

    /**
     * Only STATUS_OK (0), STATUS_FAILED (-1) and STATUS_NOT_NECESSARY (1) pass. Any other value,
     * such as 2, throws IllegalArgumentException before anything is stored.
     */
    public synchronized void setResultStatus(int resultStatus) {
        switch (resultStatus) {
            case STATUS_OK:
            case STATUS_FAILED:
            case STATUS_NOT_NECESSARY:
                break;
            default:
                throw new IllegalArgumentException("Invalid result status.");
        }
        mResultStatus = resultStatus;
    }

    public synchronized Map<String, String> getResultMetadata() {
        return mResultSourceMetadata;
    }

    /**
     * The map reference is stored as given, so later changes the caller makes to that map are
     * visible through getResultMetadata.
     */
    public synchronized void setResultMetadata(Map<String, String> validation) {
        mResultSourceMetadata = validation;
    }

    public synchronized DecodedImageImpl getResultData() {
        return mResultData;
    }

    /**
     * Only the reference is kept. recycle just nulls this field and calls nothing on the image, so
     * whoever owns the decoded image has to deal with it before recycling.
     */
    public synchronized void setResultData(DecodedImageImpl result) {
        mResultData = result;
    }

    public synchronized int getRequestRotation() {
        return mRequestRotation;
    }

    public synchronized void setRequestRotation(int rotation) {
        mRequestRotation = rotation;
    }

    public synchronized SourceDataReader getRequestSourceDataReader() {
        return mRequestReader;
    }

    public synchronized void setRequestSourceDataReader(SourceDataReader reader) {
        mRequestReader = reader;
    }

    public synchronized int getRequestDrmStatus() {
        return mRequestDrmStatus;
    }

    public synchronized void setRequestDrmStatus(int drmStatus) {
        mRequestDrmStatus = drmStatus;
    }

    public synchronized ImageCache.ImageListener getRequestImageListener() {
        return mRequestListener;
    }

    public synchronized void setRequestImageListener(ImageCache.ImageListener listener) {
        mRequestListener = listener;
    }

    public synchronized String getRequestMimeType() {
        return mRequestMimeType;
    }

    public synchronized void setRequestMimeType(String mimeType) {
        mRequestMimeType = mimeType;
    }

    public synchronized String getRequestCacheKey() {
        return mRequestCacheKey;
    }

    public synchronized void setRequestCacheKey(String cacheKey) {
        mRequestCacheKey = cacheKey;
    }

    public synchronized Object getRequestObject() {
        return mRequestObj;
    }

    public synchronized void setRequestObject(Object obj) {
        mRequestObj = obj;
    }

    public synchronized ImageRequestConfig getRequestImageConfig() {
        return mRequestConfig;
    }

    public synchronized void setRequestConfig(ImageRequestConfig config) {
        mRequestConfig = config;
    }

    /**
     * This value is what RequestOrder's comparator wrapper hands to custom comparators as
     * RequestInfo.mRequestUri.
     */
    public synchronized String getRequestPath() {
        return mRequestPath;
    }

    public synchronized void setRequestPath(String path) {
        mRequestPath = path;
    }

    public synchronized int getDomainId() {
        return mDomainId;
    }

    public synchronized void setDomainId(int domainId) {
        mDomainId = domainId;
    }

    public synchronized boolean isPrefetch() {
        return mPrefetch;
    }

    public synchronized void setPrefetch(boolean prefetch) {
        mPrefetch = prefetch;
    }

    /**
     * The id is -1 both from the field initializer and after recycle. RequestOrder's comparator
     * wrapper copies it into RequestInfo.mRequestId.
     */
    public synchronized long getRequestId() {
        return mRequestId;
    }

    public synchronized void setRequestId(long id) {
        mRequestId = id;
    }

    public synchronized void setRequestParameters(RequestParameterList params) {
        mRequestParameters = params;
    }

    public synchronized RequestParameterList getRequestParameters() {
        return mRequestParameters;
    }

    public synchronized ErrorInfo getError() {
        return mError;
    }

    public synchronized void setError(ErrorInfo error) {
        mError = error;
    }

    /**
     * Copy all fields from another request.
     *
     * @param req Request to copy.
     */
    public synchronized void set(RetrievalRequest req) {
        // This copies references, not contents, so the config, listener, reader, result data,
        // metadata map, parameters and error end up shared by both requests. Only this object's
        // lock is held, not req's. mPool is left alone, so the copy still recycles into its own
        // pool.
        mRequestPath = req.mRequestPath;
        mRequestCacheKey = req.mRequestCacheKey;
        mRequestConfig = req.mRequestConfig;
        mRequestObj = req.mRequestObj;
        mRequestMimeType = req.mRequestMimeType;
        mRequestListener = req.mRequestListener;
        mRequestDrmStatus = req.mRequestDrmStatus;
        mRequestReader = req.mRequestReader;
        mRequestRotation = req.mRequestRotation;
        mResultData = req.mResultData;
        mResultStatus = req.mResultStatus;
        mResultSourceType = req.mResultSourceType;
        mResultSourceMetadata = req.mResultSourceMetadata;
        mPrefetch = req.mPrefetch;
        mDomainId = req.mDomainId;
        mRequestId = req.mRequestId;
        mRequestParameters = req.mRequestParameters;
        mError = req.mError;
    }

    /**
     * Recycle the request. Important that client code does not use it after calling this method.
     */
    public synchronized void recycle() {
        // Every field is cleared before the object goes to the pool, so the next user of the
        // pooled object finds no leftover path, listener, reader or image from this request.
        mRequestPath = null;
        mRequestCacheKey = null;
        mRequestConfig = null;
        mRequestObj = null;
        mRequestMimeType = null;
        mRequestListener = null;
        mRequestReader = null;
        mResultData = null;
        mPrefetch = false;
        mDomainId = 0;
        mRequestId = -1;
        mRequestDrmStatus = Constants.DRM_UNKNOWN;
        mRequestRotation = Constants.ROTATION_AUTO;
        // A recycled request reports STATUS_FAILED and source type 0 until new results are set. 0
        // is not one of the source-type constants.
        mResultStatus = STATUS_FAILED;
        mResultSourceType = 0;
        mResultSourceMetadata = null;
        mRequestParameters = null;
        mError = null;
        // Without a pool the request is only cleared. With one, it is handed back while this
        // object's lock is still held.
        if (mPool != null) {
            mPool.recycle(this);
        }
    }
}
