package com.velnenor.picnic;

import com.velnenor.picnic.util.Constants;

/**
 * A helper-class to wrap image requests.
 *
 */
public class ImageThumbnailRequest extends ImageSourceRequest {
    /**
     * Never null, because the constructor and the setter both reject a null config.
     */
    private ImageRequestConfig mConfig;
    private String mMimeType;
    /**
     * -1 means no rotation was specified, and 3 is the default DRM status. setRotation and
     * setDrmStatus keep both within their listed values.
     */
    private int mRotation = Constants.ROTATION_AUTO;
    private int mDrmStatus = Constants.DRM_UNKNOWN;

    /**
     * Constructor containing the bare minimum to launch
     * an image thumbnail source request.
     *
     * @param path Path to the image to load.
     * @param config Configuration how to request this thumbnail.
     *
     */
    public ImageThumbnailRequest(String path, ImageRequestConfig config) {
        // The path check in the superclass runs first, so a call with both a null path and a null
        // config reports the path.
        super(path);
        setImageRequestConfig(config);
    }

    /**
     * Sets the mimetype to be used, this parameter is used to modify
     * decode-behaviour for certain formats where the mimetype can
     * not be auto-detected.
     *
     * @param mimeType The mimetype of the image.
     * @return The ImageThumbnailRequest instance for chaining.
     */
    public ImageThumbnailRequest setMimeType(String mimeType) {
        // Null is accepted and leaves the mime type unknown.
        mMimeType = mimeType;
        return this;
    }

    /**
     * Set which ImageRequestConfig should be used for this ImageThumbnailRequest.
     *
     * @param config The ImageRequestConfig to use formating this ImageThumbnailRequest.
     * @return The ImageThumbnailRequest instance for chaining.
     */
    public ImageThumbnailRequest setImageRequestConfig(ImageRequestConfig config) {
        if(config == null)
            throw new IllegalArgumentException("Invalid image configuration.");

        mConfig = config;
        return this;
    }

    /**
     * Sets the rotation of the image.
     *
     * @param rotation Rotation can be of {-1,0,90,180,270}, where -1 marks an unspecified rotation value.
     *
     * @throws IllegalArgumentException If an invalid or out-of-bound int is provided this method will
     *                                  throw an IllegalArgumentException.
     * @return The ImageThumbnailRequest instance for chaining.
     */
    public ImageThumbnailRequest setRotation(int rotation) {
        // Only these five exact values are accepted; equivalent angles such as 360 or -90 are
        // rejected. A rejected value leaves the stored rotation as it was.
        switch (rotation) {
            //all legal values.
            case Constants.ROTATION_AUTO:
            case Constants.ROTATION_0:
            case Constants.ROTATION_90:
            case Constants.ROTATION_180:
            case Constants.ROTATION_270:
                mRotation = rotation;
                break;
            default:
                throw new IllegalArgumentException("Invalid rotation with "+rotation);
        }
        return this;
    }

    /**
     * Set the DRM status for the image that this ImageThumbnailRequest will load.
     *
     * Possible values are 1, 2 or 3.
     *
     * @param drmStatus The drm-status to use.
     *
     * @throws IllegalArgumentException If an invalid drmStatus is provided
     *         this method will throw an IllegalArgumentException.
     * @return The ImageThumbnailRequest instance for chaining.
     */
    public ImageThumbnailRequest setDrmStatus(int drmStatus) {
        // Values outside 1 to 3, including 0, throw and leave the stored status unchanged.
        switch (drmStatus) {
            case Constants.DRM_PROTECTION:
            case Constants.DRM_NO_PROTECTION:
            case Constants.DRM_UNKNOWN:
                this.mDrmStatus = drmStatus;
                break;
            default:
                throw new IllegalArgumentException("Invalid drm status.");
        }
        return this;
    }

    /**
     * Gets the currently set ImageRequestConfig that will determine
     * formatting and decoding options for this ImageThumbnailRequest.
     *
     * @return The ImageRequestConfig in use.
     */
    public ImageRequestConfig getImageRequestConfig() {
        return mConfig;
    }

    /**
     * Get the mime type of the file if known.
     * @return The mime type of the file loaded using the {@link com.velnenor.picnic.ImageRequest}.
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Get the rotation of the {@link com.velnenor.picnic.ImageRequest} currently in progress. Rotation is
     * specified in degrees and can be of {-1, 0, 90, 180, 270}.
     *
     * @return the rotation of the ImageRequest. By default this value is set to -1.
     */
    public int getRotation() {
        return mRotation;
    }

    /**
     * Get the DRM status for the file that this {@link com.velnenor.picnic.ImageRequest} covers.
     *
     * @return Possible values that this method could return are 1, 2 and 3.
     *         By default this value is set to 3.
     */
    public int getDrmStatus() {
        return mDrmStatus;
    }

    /**
     * Narrows the return type for chaining. The cast holds because the superclass setter returns
     * this.
     */
    @Override
    public ImageThumbnailRequest setPath(String path) {
        return (ImageThumbnailRequest)super.setPath(path);
    }

    @Override
    public ImageThumbnailRequest setCacheKey(String cacheKey) {
        return (ImageThumbnailRequest)super.setCacheKey(cacheKey);
    }

    @Override
    public ImageThumbnailRequest setRequestParameterList(RequestParameterList requestParameters) {
        return (ImageThumbnailRequest)super.setRequestParameterList(requestParameters);
    }
}
