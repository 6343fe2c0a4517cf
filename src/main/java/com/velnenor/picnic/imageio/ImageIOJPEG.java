/*
 * Decodes image files with the native JPEGDecoder, falling back to an ImageIOBitmapFactory when
 * the header, the size calculation or the pixel decode fails, so non-JPEG or unreadable JPEG files
 * can still load. Before allocating, it reserves memory for a full-source-size bitmap from a
 * MemoryLimiter and releases it afterwards. The decoder, scratch arrays and fallback reader are
 * kept per thread through a ThreadLocal. Stream input always goes through the fallback.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.jpeg.JPEGDecoder;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.DummyMemoryLimiter;
import com.velnenor.picnic.util.MemoryLimiter;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class that can decode JPEG images
 */
class ImageIOJPEG implements ImageFileInput {
    public ImageIOJPEG(DecodedImageImplMemoryPool pool, MemoryLimiter limiter) {
        mDecodedImagePool = pool;
        // A null limiter is replaced by a DummyMemoryLimiter, so mLimiter is never null below.
        mLimiter = limiter != null ? limiter : new DummyMemoryLimiter();
    }

    public ImageIOJPEG() {
        this(null);
    }

    public ImageIOJPEG(DecodedImageImplMemoryPool pool) {
        this(pool, null);
    }

    @Override
    public DecodedImageImpl read(String filename, String mimeType, int inWidth, int inHeight,
                             Bitmap.Config config, int rotation, boolean useCropping,
                             boolean useExifThumbnail, boolean useSomcMetadata) throws IOException {
        DecodedImageImpl ret = null;
        DecoderData dd = getDecoderData();
        boolean success = false;

        //First we attempt decoding with our own JPEG decoder. If the image isn't a JPEG
        //Or JPEG decoding fails, we attempt decoding with BitmapFactory.
        InputStream stream = PicnicIO.openRead(filename);
        try {
        // Rotation goes in through a one-element array and is read back after decoding.
        dd.mRotation[0] = rotation;
        if (dd.mDecoder.decodeHeader(stream, dd.mRotation, dd.mSourceSizeArray, useExifThumbnail)) {
            int sourceWidth = dd.mSourceSizeArray[0];
            int sourceHeight = dd.mSourceSizeArray[1];

            if (dd.mDecoder.getRequiredDecodeSize(inWidth, inHeight, dd.mOutputSizeArray,
                                           useCropping)) {
                // The reservation covers a bitmap of the full source size in the target config,
                // not just the possibly smaller output size.
                int desiredMemoryUsage = BitmapUtil.getBytesRequiredForBitmap(sourceWidth,
                                                                              sourceHeight,
                                                                              config);
                // The amount actually granted is what release receives in the finally block, so
                // the reservation ends whether allocation and decoding succeed, fail or throw.
                int mem = mLimiter.acquire(desiredMemoryUsage);
                try {
                    if (mDecodedImagePool != null) {
                        ret = mDecodedImagePool.get(dd.mOutputSizeArray[0],
                                                                dd.mOutputSizeArray[1], config);
                    } else {
                        ret = new DecodedImageImpl(null,
                                                   dd.mOutputSizeArray[0], dd.mOutputSizeArray[1],
                                                   config);
                    }
                    if (dd.mDecoder.decodeStream(ret.getData(), inWidth, inHeight,
                                                  dd.mOutputSizeArray, useCropping,
                                                  true)) {
                        success = true;
                        // A negative rotation left in the array is stored in the image as 0.
                        if (dd.mRotation[0] < 0) {
                            dd.mRotation[0] = 0;
                        }
                        ret.init(dd.mOutputSizeArray[0], dd.mOutputSizeArray[1],
                                 dd.mSourceSizeArray[0],  dd.mSourceSizeArray[1],
                                 dd.mRotation[0]);
                        ret.getData().setHasAlpha(false);
                    }
                } finally {
                    mLimiter.release(mem);
                }
            }
        }
        } finally {
            // Runs on every path: the file is closed, and a bitmap from a failed decode is
            // recycled and cleared, so ret stays set only on success.
            stream.close();
            if (!success && ret != null) {
                ret.recycle();
                ret = null;
            }
        }
        // The fallback opens the file again by name and gets the caller's original rotation and
        // options.
        if (!success) {
            //Attempt to decode this via another method.
            if (ret != null) {
                ret.recycle();
            }
            // Created lazily per thread and reused by later fallbacks on the same thread.
            if (dd.mBitmapFactory == null) {
                dd.mBitmapFactory = new ImageIOBitmapFactory(mDecodedImagePool, mLimiter);
            }
            ret = dd.mBitmapFactory.read(filename, mimeType, inWidth, inHeight, config, rotation,
                                   useCropping, useExifThumbnail, useSomcMetadata);
        }
        // Applied to the result of both the native decode and the fallback.
        BitmapUtil.setDefaultDensity(ret.getData());
        return ret;
    }

    @Override
    public DecodedImageImpl read(InputStream is, String mimeType, int inWidth, int inHeight,
                             Bitmap.Config config, int rotation) throws IOException {
        DecoderData dd = getDecoderData();
        if (dd.mBitmapFactory == null) {
            dd.mBitmapFactory = new ImageIOBitmapFactory(mDecodedImagePool, mLimiter);
        }
        // Streams skip the native decoder and go straight to the BitmapFactory path.
        return dd.mBitmapFactory.read(is, mimeType, inWidth, inHeight, config, rotation);
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        // A prefix match, so "image/jpeg" and anything starting with it qualifies, while null
        // gives false.
        return mimeType != null ? mimeType.startsWith("image/jpeg") : false;
    }

    private DecoderData getDecoderData() {
        DecoderData ret = mDecoderTLS.get();
        if (ret == null) {
            ret = new DecoderData();
            mDecoderTLS.set(ret);
        }
        return ret;
    }
    /**
     * Thread-confined state, so concurrent reads on one instance never share a decoder or scratch
     * arrays.
     */
    private static class DecoderData {
        private ImageIOBitmapFactory mBitmapFactory;
        private final JPEGDecoder mDecoder = new JPEGDecoder();
        private final int[] mSourceSizeArray = new int[2];
        private final int[] mOutputSizeArray = new int[2];
        private final int[] mRotation = new int[1];
    }
    private final ThreadLocal<DecoderData> mDecoderTLS
        = new ThreadLocal<DecoderData>();

    private final DecodedImageImplMemoryPool mDecodedImagePool;
    private final MemoryLimiter mLimiter;

    private static final boolean USE_BEST_FILTERING = true;
}
