package com.velnenor.picnic;

/**
 * The ImageSourceRequest represents a request for a data source.
 *
 * This class is the base class used when making requests to get data from a source.
 *
 */
public class ImageSourceRequest {
    /**
     * Never null once constructed, because both constructors go through setPath, which rejects
     * null. The cache key and request parameters may stay null.
     */
    private String mPath;
    private String mCacheKey;
    private RequestParameterList mRequestParameters;

    /**
     * Constructor for an ImageSourceRequest containing the
     * bare minimum to launch an image source request.
     *
     * @param path Path to the data source to load.
     *
     */
    public ImageSourceRequest(String path) {
        setPath(path);
    }

    /**
     * ImageSourceRequest to a local path and a cache key associated.
     *
     * @param path The path to get data from.
     * @param cacheKey The cache key.
     */
    public ImageSourceRequest(String path, String cacheKey) {
        // Delegating first means a null path fails before the cache key is stored.
        this(path);
        setCacheKey(cacheKey);
    }

    /**
     * Sets the path to the data or image.
     *
     * @param path The data source path to use.
     * @return The ImageSourceRequest instance for chaining.
     */
    public ImageSourceRequest setPath(String path) {
        // Only null is rejected; an empty string is accepted.
        if(path == null)
            throw new IllegalArgumentException("Invalid path, may not be null.");

        mPath = path;
        return this;
    }

    /**
     * Sets a unique key usually computed using the content to match against.
     *
     * @param cacheKey The cache key to use.
     * @return The ImageSourceRequest instance for chaining.
     */
    public ImageSourceRequest setCacheKey(String cacheKey) {
        // Null is allowed and clears a previously set key.
        mCacheKey = cacheKey;
        return this;
    }

    /**
     * Sets the request parameters.
     *
     * @param requestParameters The request parameters to use.
     * @return The ImageSourceRequest instance for chaining.
     */
    public ImageSourceRequest setRequestParameterList(RequestParameterList requestParameters) {
        mRequestParameters = requestParameters;
        return this;
    }

    /**
     * Gets the streams path, which can be a local path
     * or in the case of a http connection, a http-address.
     *
     * @return The path to used by this ImageSourceRequest.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Gets the key of the image.
     *
     * @return The cache key to associate with this object.
     */
    public String getCacheKey() {
        return mCacheKey;
    }

    /**
     * If request parameters have been associated with this object,
     * get the list of parameters to use properly.
     *
     * @return A list of request parameters to associate with the request.
     */
    public RequestParameterList getRequestParameterList() {
        return mRequestParameters;
    }
}
