package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Encodes thumbnails into the disk cache and decodes them back. Flag 2 asks to keep alpha.
 */
public interface ImageCacheIO {

    /**
     * @param metadata the format metadata that {@link #write} stored with the thumbnail.
     */
    DecodedImageImpl read(InputStream stream, int width, int height, Bitmap.Config config,
            int rotation, int flags, Map<String, String> metadata) throws IOException;

    /**
     * @param outMetadata receives the format metadata to store with the thumbnail.
     */
    void write(OutputStream stream, DecodedImage image, int hintFlags,
            Map<String, String> outMetadata) throws IOException;
}
