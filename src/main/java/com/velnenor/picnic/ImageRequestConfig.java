package com.velnenor.picnic;

import android.graphics.Bitmap;

/**
 * Helper class definining how an image request should operate with it's data.
 *
 */
public class ImageRequestConfig implements Cloneable {
    /**
     * Width and height are final and can only be set through the Builder. No range check is made,
     * so zero or negative values pass through unchanged.
     */
    private final int mWidth;
    private final int mHeight;
    /**
     * Defaults: caching, EXIF thumbnails and cache refresh are on. Somc metadata, thumbnail alpha,
     * forced thumbnail caching, synchronous response and upscaling are off. Decoding goes into
     * RGB_565.
     */
    private boolean mUseCaching = true;
    private boolean mUseExifThumbnail = true;
    private boolean mUseSomcMetadata = false;
    private Bitmap.Config mConfig = Bitmap.Config.RGB_565;
    private boolean mUseThumbnailAlpha = false;
    private boolean mForceThumbnailCaching = false;
    private boolean mEnableSynchronousResponse = false;
    private boolean mCacheRefresh = true;
    private boolean mEnableUpscaling = false;

    /**
     * Private so that instances come only from the Builder.
     */
    @SuppressWarnings("javadoc")
    private ImageRequestConfig(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Returns the width which is used as maximum value
     * for returned bitmaps.
     *
     * @return The maximum width.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Returns the height which is used as maximum value
     * for returned bitmaps.
     *
     * @return The maximum height.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns whether this request should store it's data.
     *
     * @return Whether this request should use the caching domain or not.
     */
    public boolean getUseCaching() {
        return mUseCaching;
    }

    /**
     * Gets whether the exif-metadata thumbnail of the image should be preferred over
     * the actual image scaling.
     *
     * @return Whether an exif-thumbnail should be used or not.
     */
    public boolean getUseExifThumbnail() {
        return mUseExifThumbnail;
    }

    /**
     * Gets whether the Somc-metadata thumbnail of the image should be used.
     *
     * @return Whether a Somc-thumbnail should be used or not.
     */
    public boolean getUseSomcMetadata() {
        return mUseSomcMetadata;
    }

    /**
     * Gets the bitmap config to decode into.
     *
     * @return The {@link Bitmap.Config} to decode into.
     * @see android.graphics.BitmapFactory.Options#inPreferredConfig
     */
    public Bitmap.Config getConfig() {
        return mConfig;
    }

    /**
     * Gets whether thumbnails should be accepted when alpha needed or not.
     *
     * @return Whether thumbnails should be accepted when alpha needed or not.
     */
    public boolean getUseThumbnailAlpha() {
        return mUseThumbnailAlpha;
    }

    /**
     * Gets whether thumbnails should be accepted and cached if found or not.
     *
     * @return Whether to accept and chache thumbnails if found or not.
     */
    public boolean getForceThumbnailCaching() {
        return mForceThumbnailCaching;
    }

    /**
     * Gets whether the ImageRequest is in synchronous mode or not.
     *
     * @return true if synchronous response mode is used, false otherwise.
     */
    public boolean isSynchronousResponseEnabled() {
        return mEnableSynchronousResponse;
    }

    /**
     * Gets whether a cached request should be checked remotely for update.
     *
     * @return Whether to check cache for update.
     */
    public boolean isCacheRefreshEnabled() {
        return mCacheRefresh;
    }

    /**
     * Gets whether images that are smaller than the
     * ImageRequestconfig-maxsize should be scaled up.
     *
     * @return whether upscaling is enabled or disabled.
     */
    public boolean isUpscalingEnabled() {
        return mEnableUpscaling;
    }

    /**
     * The Builder is used to create the {@link com.velnenor.picnic.ImageRequestConfig}
     * object. The Builder creates the ImageRequestConfig when it is constructed.
     * After all settings have been made on the Builder,
     * the configuration is returned through the {@link #create()} method.
     */
    public static class Builder {
        private final ImageRequestConfig mImageRequestConfig;

        /**
         * Constructs a new Builder instance with the specified desired max pixel size.
         *
         * @param maxWidth The maximum width of the desired loaded image.
         * @param maxHeight The maximum height of the desired loaded image
         */
        public Builder(int maxWidth, int maxHeight) {
            // Each Builder owns exactly one config. Every setter writes into that same object, and
            // create() returns it rather than a copy.
            mImageRequestConfig = new ImageRequestConfig(maxWidth,maxHeight);
        }

        /**
         * Copy constructor. This will copy a
         * {@link com.velnenor.picnic.ImageRequestConfig} object
         * and it's attributes to a new Builder instance.
         *
         * Even private members will be copied to the new Builder instance.
         * @param template An instance of the ImageRequestConfig to copy data from.
         */
        public Builder(ImageRequestConfig template) {
            // clone() copies every field, private ones included. That is what lets the final width
            // and height carry over without going through the private constructor.
            ImageRequestConfig c = null;
            try{
                // The class implements Cloneable, so Object.clone does not throw here and the
                // catch only satisfies the checked exception. A null template throws
                // NullPointerException from this call.
                c = (ImageRequestConfig)template.clone();
            }catch(CloneNotSupportedException e){}

            mImageRequestConfig = c;
        }

        /**
         * Set whether the image request should store it's data.
         *
         * The default value for this setting is <code>true</code>
         * @param cache Whether caching should be used.
         * @return The Builder instance for chaining.
         */
        public Builder setUseCaching(boolean cache) {
            // Setters change the config in place and return this. They can be called in any order,
            // and the last call for a setting wins.
            mImageRequestConfig.mUseCaching = cache;
            return this;
        }

        /**
         * Set whether to accept images with alpha channel set
         * when fetching a thumbnail to utilize in this request.
         *
         * The default value for this setting is <code>false</code>
         * @param useAlpha Whether to accept it's own alpha bit or not.
         * @return The Builder instance for chaining.
         */
        public Builder setUseThumbnailAlpha(boolean useAlpha) {
            mImageRequestConfig.mUseThumbnailAlpha = useAlpha;
            return this;
        }

        /**
         * Set whether the image request should use an exif-thumbnail.
         *
         * The default value for this setting is <code>true</code>
         *
         * @param useExifThumbnail Should an exif-thumbnail be used if possible?
         * @return The Builder instance for chaining.
         */
        public Builder setUseExifThumbnail(boolean useExifThumbnail) {
            mImageRequestConfig.mUseExifThumbnail = useExifThumbnail;
            return this;
        }

        /**
         * Set whether the image request should use an somc-thumbnail.
         *
         * The default value for this setting is <code>false</code>
         *
         * @param useSomcMetadata Should an somc-thumbnail be used if possible?
         * @return The Builder instance for chaining.
         */
        public Builder setUseSomcMetadata(boolean useSomcMetadata){
            mImageRequestConfig.mUseSomcMetadata = useSomcMetadata;
            return this;
        }

        /**
         * Set the bitmap config to decode into.
         *
         * The default value for this setting is
         * {@link android.graphics.Bitmap.Config#RGB_565}
         *
         * @param config the color config to decode into.
         * @return The Builder instance for chaining.
         *
         * @see {@link android.graphics.Bitmap.Config#ARGB_8888}
         * @see {@link android.graphics.Bitmap.Config#RGB_565}
         * @see {@link android.graphics.Bitmap.Config#ALPHA_8}
         */
        public Builder setConfig(Bitmap.Config config) {
            // A null config is stored as given; no check is made.
            mImageRequestConfig.mConfig = config;
            return this;
        }

        /**
         * Set whether the image request should accept and cache found thumbnails.
         *
         * @param forceThumbnailCaching Whether to accept and cache thumbnails.
         * @return The Builder instance for chaining.
         */
        public Builder setForceThumbnailCaching(boolean forceThumbnailCaching) {
            mImageRequestConfig.mForceThumbnailCaching = forceThumbnailCaching;
            return this;
        }

        /**
         * Sets whether the ImageRequest shall be run in synchronous mode.
         *
         * The default value for this setting is <code>false</code>
         *
         * @param enableSynchronousResponse boolean value 'true' means request will be synchronous,
         *                                  'false' will be the behavior for a normal 'asynchronous'
         *                                  request
         * @return The Builder instance for chaining.
         */
        public Builder setEnableSynchronousResponse(boolean enableSynchronousResponse) {
            mImageRequestConfig.mEnableSynchronousResponse = enableSynchronousResponse;
            return this;
        }

        /**
         * Sets whether the in-cache image should remotely check for updates or not.
         *
         * The default value for this setting is <code>true</code>
         *
         * @param enableCacheRefresh Should in-cache images update remotely.
         *
         * @return The Builder instance for chaining.
         */
        public Builder setCacheRefresh(boolean enableCacheRefresh) {
            mImageRequestConfig.mCacheRefresh = enableCacheRefresh;
            return this;
        }

        /**
         * Sets whether ImageRequest shall upscale images in cases where image dimensions
         * are smaller than the specified scale-size.
         *
         * <p>Default value for this setting is <code>false</code>.
         *
         * @param enableUpscaling Whether images smaller than max scale size should be scaled up.
         * @return The Builder instance for chaining.
         */
        public Builder setEnableUpscaling(boolean enableUpscaling) {
            mImageRequestConfig.mEnableUpscaling = enableUpscaling;
            return this;
        }

        /**
         * Returns the {@link com.velnenor.picnic.ImageRequestConfig} created
         * by this builder. Calling this method will pass ownership
         * of the ImageRequestConfig object to the caller.
         *
         * The Builder should be discarded and not reused after
         * this method is called.
         *
         * @return The {@link com.velnenor.picnic.ImageRequestConfig} corresponding
         * to the provided settings.
         */
        public ImageRequestConfig create() {
            // Returns the Builder's own instance, so any setter called on this Builder afterwards
            // also changes the config already handed out. That is why the Builder must be
            // discarded after this call.
            return mImageRequestConfig;
        }
    }
}
