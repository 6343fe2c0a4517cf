package com.velnenor.picnic.disklrucache;

/**
 * Key and URI of an image to write, plus optional metadata. Width, height, expiry and mime type
 * stay null until their setters are called.
 */
public class ImageWriteValue {

    private final String mKey;

    private final String mUri;

    /**
     * Boxed so that null can mean the value was never set.
     */
    private Integer mWidth;

    private Integer mHeight;

    private Long mExpiresAt;

    private String mMimeType;

    public ImageWriteValue(String key, String uri) {
        mKey = key;
        mUri = uri;
    }

    public void setWidth(Integer width) {
        mWidth = width;
    }

    public void setHeight(Integer height) {
        mHeight = height;
    }

    /** @return The optional width metadata parameter */
    public Integer getWidth() {
        return mWidth;
    }

    /** @return The optional height metadata parameter */
    public Integer getHeight() {
        return mHeight;
    }

    /** Sets the optional time stamp of when this image expires */
    public void setExpiresAt(Long expiresAt) {
        mExpiresAt = expiresAt;
    }

    /** Sets the optional metadata mime type */
    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    /** @return The key of this image */
    public String getKey() {
        return mKey;
    }

    public String getUri() {
        return mUri;
    }

    public Long getExpiresAt() {
        return mExpiresAt;
    }

    /** @return The optional metadata mime type */
    public String getMimeType() {
        return mMimeType;
    }

}
