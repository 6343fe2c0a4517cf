package com.velnenor.picnic;

import android.graphics.Bitmap;

/**
 * A decoded image: a bitmap with its logical size and the size and rotation of its source.
 */
public interface DecodedImage {

    Bitmap getData();

    int getWidth();

    int getHeight();

    int getSourceWidth();

    int getSourceHeight();

    int getSourceRotation();

    /**
     * Returns the image to its pool (or to the memory cache, when it has a cache key). The image
     * may not be used afterwards.
     */
    void recycle();

    /**
     * Returns a copy with its own bitmap.
     */
    DecodedImage copy();

    /**
     * Marks the image as no longer matching its cache key.
     */
    void invalidateData();

    /**
     * Reconfigures the underlying bitmap.
     *
     * @return false if the platform cannot reconfigure bitmaps.
     */
    boolean reconfigure(int width, int height, Bitmap.Config config);
}
