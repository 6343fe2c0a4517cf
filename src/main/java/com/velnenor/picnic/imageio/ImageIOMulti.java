/*
 * Routes image decoding to the first of several ImageFileInput readers that can handle it, and is
 * itself an ImageFileInput. With a known MIME type, a read goes to the first reader whose
 * supportsMimeType accepts it, and that reader's IOException propagates. With a null MIME type,
 * each reader is tried in order, and an IOException moves on to the next one. If no reader matches
 * or all of them fail, an IOException naming the input is thrown.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Delegates image reading to a set of {@link ImageFileInput}s.
 * 
 */
class ImageIOMulti implements ImageFileInput {
    /**
     * Order matters, because earlier readers win both the MIME match and the null-type trial. An
     * empty array makes every read throw and makes supportsMimeType return false.
     */
    private final ImageFileInput[] mImageFileIOs;

    /**
     * Creates a new instance with the given {@link ImageFileInput}s.
     * 
     * @param imageFileIOs The {@link ImageFileInput}s to be used to load images.
     */
    public ImageIOMulti(ImageFileInput[] imageFileIOs) {
        mImageFileIOs = imageFileIOs;
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        for (int i = 0; i < mImageFileIOs.length; i++) {
            if (mImageFileIOs[i].supportsMimeType(mimeType))
                return true;
        }
        return false;
    }

    @Override
    public DecodedImageImpl read(String file, String mimeType, int targetWidth, int targetHeight,
            Bitmap.Config config, int rotation, boolean useCrop, boolean useThumbnail,
            boolean useVideoMetadata)
            throws IOException {
        // Without a MIME type no reader can be chosen up front, so a failed attempt is swallowed
        // and the next reader tries. Only IOException is caught, so any other exception from a
        // reader ends the search.
        if (mimeType == null) {
            for (int i = 0; i < mImageFileIOs.length; i++) {
                try {
                    return mImageFileIOs[i].read(file, mimeType, targetWidth, targetHeight, config,
                            rotation, useCrop, useThumbnail, useVideoMetadata);
                } catch (IOException e) {
                    // Ignore, continue with next
                }
            }
        } else {
            for (int i = 0; i < mImageFileIOs.length; i++) {
                // No fallback here: once a supporting reader is found, its result or its
                // IOException is final, even if a later reader also supports the type.
                if (mImageFileIOs[i].supportsMimeType(mimeType)) {
                    return mImageFileIOs[i].read(file, mimeType, targetWidth, targetHeight, config,
                            rotation, useCrop, useThumbnail, useVideoMetadata);
                }
            }
        }

        // Reached when the array is empty, when no reader supports the type, or when every reader
        // failed on a null type. Earlier IOException causes are not attached.
        throw new IOException("No reader found for file " + file + ", mime type " + mimeType);
    }

    @Override
    public DecodedImageImpl read(InputStream is, String mimeType, int targetWidth,
            int targetHeight, Bitmap.Config config, int rotation)
            throws IOException {
        if (mimeType == null) {
            for (int i = 0; i < mImageFileIOs.length; i++) {
                try {
                    return mImageFileIOs[i].read(is, mimeType, targetWidth, targetHeight, config,
                            rotation);
                } catch (IOException e) {
                    // Ignore, continue with next
                }
            }
        } else {
            for (int i = 0; i < mImageFileIOs.length; i++) {
                if (mImageFileIOs[i].supportsMimeType(mimeType)) {
                    return mImageFileIOs[i].read(is, mimeType, targetWidth, targetHeight, config,
                            rotation);
                }
            }
        }

        throw new IOException("No reader found for mime type " + mimeType);
    }
}
