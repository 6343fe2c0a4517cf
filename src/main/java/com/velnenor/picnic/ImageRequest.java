package com.velnenor.picnic;

/**
 * A helper-class to wrap image requests.
 *
 */
public class ImageRequest extends ImageThumbnailRequest {
    /**
     * Stored as given and never checked, so null is accepted here and by setListener.
     */
    private ImageCache.ImageListener mListener;
    private Object mRequestObj;

    /**
     * Constructor containing the bare minimum to
     * launch an image request.
     *
     * @param path Path to the image to load.
     * @param config Configuration how to request this image.
     * @param listener A listener for UI responses.
     */
    public ImageRequest(String path, ImageRequestConfig config, ImageCache.ImageListener listener) {
        // The superclass rejects a null path or a null config with IllegalArgumentException before
        // the listener is set.
        super(path,config);
        setListener(listener);
    }

    /**
     * Sets the listener.
     *
     * @param listener The listener to request callbacks with.
     */
    public void setListener(ImageCache.ImageListener listener) {
        mListener = listener;
    }

    /**
     * Set a request object is used to identify outstanding requests.
     *
     * @param requestObj The new request object to use.
     */
    public void setRequestObject(Object requestObj) {
        mRequestObj = requestObj;
    }

    /**
     * Gets the currently set ImageListener.
     *
     * @return The current ImageListener.
     */
    public ImageCache.ImageListener getListener() {
        return mListener;
    }

    /**
     * Get the request object. The requestObj is used to identify
     * outstanding requests.
     *
     * @return The ImageRequests request object.
     */
    public Object getRequestObject() {
        return mRequestObj;
    }

    /**
     * These overrides only narrow the return type so chained calls keep an ImageRequest. The cast
     * holds because each superclass setter returns this.
     */
    @Override
    public ImageRequest setMimeType(String mimeType) {
        return (ImageRequest)super.setMimeType(mimeType);
    }

    @Override
    public ImageRequest setImageRequestConfig(ImageRequestConfig config) {
        return (ImageRequest)super.setImageRequestConfig(config);
    }

    @Override
    public ImageRequest setRotation(int rotation) {
        return (ImageRequest)super.setRotation(rotation);
    }

    @Override
    public ImageRequest setDrmStatus(int drmStatus) {
        return (ImageRequest)super.setDrmStatus(drmStatus);
    }

    @Override
    public ImageRequest setPath(String path) {
        return (ImageRequest)super.setPath(path);
    }

    @Override
    public ImageRequest setCacheKey(String cacheKey) {
        return (ImageRequest)super.setCacheKey(cacheKey);
    }

    @Override
    public ImageRequest setRequestParameterList(RequestParameterList requestParameters) {
        return (ImageRequest)super.setRequestParameterList(requestParameters);
    }
}
