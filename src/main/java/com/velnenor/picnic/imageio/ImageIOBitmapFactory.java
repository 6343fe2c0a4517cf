/*
 * Adapts a BitmapFactoryHelper, built with an optional pool and memory limiter, to the
 * ImageFileInput interface. Both read methods delegate straight to the helper. The file variant
 * ignores mimeType, cropping, EXIF thumbnail and metadata options, and the stream variant ignores
 * mimeType.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.MemoryLimiter;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of {@link ImageFileInput} which uses Androids
 * BitmapFactory to load the image. It accepts any image mime type and is used
 * by {@link ImageIOFactory}.createFileIO.
 */
class ImageIOBitmapFactory implements ImageFileInput {

    private final BitmapFactoryHelper mBitmapFactoryHelper;

    public ImageIOBitmapFactory() {
        this(null, null);
    }

    public ImageIOBitmapFactory(DecodedImageImplMemoryPool pool) {
        this(pool, null);
    }

    /**
     * Both shorter constructors end here, handing any null pool or limiter to the helper
     * unchanged.
     */
    public ImageIOBitmapFactory(DecodedImageImplMemoryPool pool, MemoryLimiter limiter) {
        mBitmapFactoryHelper = new BitmapFactoryHelper(pool, limiter);
    }

    @Override
    public DecodedImageImpl read(String filename, String mimeType,
                             int inWidth, int inHeight, Bitmap.Config config, int rotation,
                             boolean useCropping, boolean useExifThumbnail,
                             boolean useSomcMetadata) throws IOException {
        return mBitmapFactoryHelper.read(filename, inWidth, inHeight, config, rotation);
    }

    @Override
    public DecodedImageImpl read(InputStream stream, String mimeType, int inWidth, int inHeight,
                             Bitmap.Config config, int rotation) throws IOException {
        // The stream variant passes true as the helper's last argument, whereas the cache reader
        // passes false.
        return mBitmapFactoryHelper.read(stream, inWidth, inHeight, config, rotation, true);
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        // Accepts any type under image/, e.g. "image/png", and returns false for null.
        return mimeType != null ? mimeType.startsWith("image/") : false;
    }
}
