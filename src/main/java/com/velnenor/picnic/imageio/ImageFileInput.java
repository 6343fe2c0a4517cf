package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes source images (and video frames) to a requested size.
 */
public interface ImageFileInput {

    /**
     * @param mimeType the MIME type, or null if unknown.
     */
    boolean supportsMimeType(String mimeType);

    DecodedImageImpl read(String file, String mimeType, int width, int height,
            Bitmap.Config config, int rotation, boolean useCrop, boolean useExifThumbnail,
            boolean useSomcMetadata) throws IOException;

    DecodedImageImpl read(InputStream stream, String mimeType, int width, int height,
            Bitmap.Config config, int rotation) throws IOException;
}
