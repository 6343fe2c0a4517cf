package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

/**
 * The DecodedImageFactory is used to create a DecodedImage that can be used in
 * GraphicAPIs: {@link DecodedImage}.
 */
public final class DecodedImageFactory {

    private DecodedImageFactory() {
    }

    /**
     * Wraps bmp directly, so the image uses the caller's Bitmap rather than one taken from a pool.
     */
    public static DecodedImage createDecodedImageFromBitmap(Bitmap bmp) {
        return DecodedImageImpl.wrap(bmp);
    }

    public static DecodedImage createDecodedImageFromBitmap(Bitmap bmp, int width, int height) {
        // The width and height are not used; the whole bitmap is wrapped.
        return DecodedImageImpl.wrap(bmp);
    }
}
