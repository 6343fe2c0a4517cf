/*
 * Caches decoded images as JPEG data produced by a native JPEGEncoder and restores them with a
 * JPEGDecoder. The stream can also carry a second JPEG ahead of the main one, holding the alpha
 * channel as a mask. write records format version, encoder id, source size, source rotation and
 * the mask's byte length in the metadata map, then writes the mask, if any, followed by the main
 * image. read validates that metadata, reads or skips the mask bytes, decodes the main image into
 * a pooled or newly created bitmap, and merges the mask back in for ARGB_8888 output. Encoders,
 * decoders and scratch arrays are kept per thread, so one instance can serve several threads.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.jpeg.JPEGDecoder;
import com.velnenor.picnic.jpeg.JPEGEncoder;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The default cache IO, uses a superset of JPEG for image compression. The superset allows to apply
 * an alpha mask, stored as a separate JPEG encoded layer, to the JPEG image.
 */
class ImageCacheIOJPEG implements ImageCacheIO {
    /**
     * Without a pool, each decode and each alpha mask allocates a new DecodedImageImpl.
     */
    public ImageCacheIOJPEG(int quality) {
        mDecodedImagePool = null;
        mThumbnailQuality = quality;
    }

    public ImageCacheIOJPEG(DecodedImageImplMemoryPool pool, int quality) {
        mDecodedImagePool = pool;
        mThumbnailQuality = quality;
    }

    @Override
    public DecodedImageImpl read(InputStream stream, int inWidth, int inHeight, Bitmap.Config config,
                                 int rotation, int flags, Map<String, String> metadata)
            throws IOException {
        // Bit 2 of flags asks for the alpha mask; when it is clear the mask bytes are still
        // consumed from the stream, just not kept.
        boolean wantAlpha = (flags & 2) != 0;
        ThreadData td = getThreadData();
        int[] outputSize = td.getOutputSizeArray();
        int[] sourceSize = td.getSourceSizeArray();
        int magicVersion = readIntOrThrow(metadata, KEY_MAGIC_VERSION);
        if (magicVersion != MAGIC_VERSION) {
            throw new IOException("Found version mismatch when trying to read data.");
        }

        int encoderVersion =  readIntOrThrow(metadata, KEY_ENCODER);
        if (encoderVersion != ENCODER_VERSION_JPEG) {
            throw new IOException("This file was encoded with another type of encoder.");
        }

        int sourceWidth = readIntOrThrow(metadata, KEY_SOURCE_WIDTH);
        int sourceHeight = readIntOrThrow(metadata, KEY_SOURCE_HEIGHT);
        int cachedRotation = readIntOrThrow(metadata, KEY_ROTATION);

        byte[] alphaLayer = null;
        // The mask sits in front of the main JPEG in the stream, so it has to be read or skipped
        // before decodeHeader sees the stream; a stored length of 0 means no mask is present.
        int compressedAlphaLen = readIntOrThrow(metadata, KEY_COMPRESSED_ALPHA_LEN);
        if (compressedAlphaLen > 0) {
            alphaLayer = readAlpha(stream, compressedAlphaLen, wantAlpha);
        }

        td.mRotation[0] = rotation;

        // -1 means the rotation is unknown and is passed on as is
        if (td.mRotation[0] != Constants.ROTATION_AUTO) {
            // The decoder gets the rotation relative to the one already stored with the entry;
            // e.g. cached 180 and requested 90 gives -90 + 360 = 270.
            td.mRotation[0] = getRotationDifference(cachedRotation, rotation);
        }

        if (!td.getDecoder().decodeHeader(stream, td.mRotation, sourceSize, false)) {
            throw new IOException("Could not decode header.");
        }
        // getRequiredDecodeSize writes the bitmap size into outputSize, whose two entries size the
        // target bitmap right below.
        if (!td.getDecoder().getRequiredDecodeSize(inWidth, inHeight, outputSize, false)) {
            throw new IOException("Could not deduce the required bitmap size.");
        }

        DecodedImageImpl ret = null;
        if (mDecodedImagePool != null) {
            ret = mDecodedImagePool.get(outputSize[0], outputSize[1], config);
        } else {
            ret = new DecodedImageImpl(null, outputSize[0], outputSize[1], config);
        }

        // On failure the bitmap is recycled here, because the caller never receives it.
        if (!td.getDecoder().decodeStream(ret.getData(), inWidth, inHeight, outputSize,
                                       false, true)) {
            ret.recycle();
            throw new IOException("Could not decode data.");
        }
        // The source size and rotation passed to init come from the stored metadata, not from the
        // decoder's header.
        ret.init(outputSize[0], outputSize[1], sourceWidth, sourceHeight, cachedRotation);
        // The bitmap is marked opaque first; only a successfully applied mask switches hasAlpha
        // back on.
        ret.getData().setHasAlpha(false);
        // The mask is merged only into ARGB_8888 bitmaps; for other configs it has already been
        // consumed from the stream and is simply dropped.
        if (alphaLayer != null && config == Bitmap.Config.ARGB_8888) {
            applyAlpha(alphaLayer, ret);
        }
        BitmapUtil.setDefaultDensity(ret.getData());
        return ret;
    }

    @Override
    public void write(OutputStream stream, DecodedImage image, int hintFlags,
                      Map<String, String> outMetadata) throws IOException {
        // A mask is written only when this hint bit is set and the bitmap itself has alpha and is
        // ARGB_8888.
        boolean wantAlpha = (hintFlags & 2) != 0;
        Bitmap bmp = image.getData();
        writeInt(outMetadata, KEY_MAGIC_VERSION, MAGIC_VERSION);
        writeInt(outMetadata, KEY_ENCODER, ENCODER_VERSION_JPEG);
        writeInt(outMetadata, KEY_SOURCE_WIDTH, image.getSourceWidth());
        writeInt(outMetadata, KEY_SOURCE_HEIGHT, image.getSourceHeight());
        writeInt(outMetadata, KEY_ROTATION, image.getSourceRotation());

        // The mask has to go out before the main image to match the order read expects; whether it
        // was written is then passed to encodeBitmap.
        boolean wroteAlphaLayer = writeAlpha(stream, image, wantAlpha, outMetadata);

        if (!getThreadData().getEncoder().encodeBitmap(mThumbnailQuality, bmp,
                                                       image.getWidth(), image.getHeight(),
                                                       wroteAlphaLayer, stream)) {
            throw new IOException("Could not compress bitmap of size " +
                                  image.getWidth() + "x" + image.getHeight() +
                                  ", Configuration " + image.getData().getConfig());
        }
    }

    /**
     * Returns the mask bytes only when useAlpha is set and all alphaLen bytes were read, and null
     * otherwise. Any failure while reading or skipping is rethrown as an IOException.
     */
    private byte[] readAlpha(InputStream is, int alphaLen, boolean useAlpha)
            throws IOException {
        byte[] alphaData = null;
        try {
            if (alphaLen > 0) {
                if (useAlpha) {
                    byte[] data = new byte[alphaLen];
                    if (fillBuffer(is, data)) {
                        alphaData = data;
                    } else {
                        //Hmm, seems alpha layer could not be fully read. Discard it.
                    }
                } else {
                    // skip may return 0 without reaching the end, so a single read() both tests
                    // for end of stream and moves one byte. E.g. alphaLen 100 with skip returning
                    // 60, then 0, then 39 covers the gap with one 1-byte read.
                    long remaining = alphaLen;
                    while (remaining > 0) {
                        long skipped = is.skip(remaining);
                        if (skipped <= 0) {
                            if (is.read() < 0) {
                                throw new IOException("Unexpected end of stream in alpha layer.");
                            }
                            skipped = 1;
                        }
                        remaining -= skipped;
                    }
                }
            }
        } catch (Exception e) {
            //The stream position is unknown, so the main image cannot be read.
            throw new IOException("Could not read alpha layer.", e);
        }
        return alphaData;
    }

    /**
     * Loops because read may return fewer bytes than asked for. It stops when the buffer is full
     * or read returns 0 or -1, and returns true only if every byte was filled.
     */
    private boolean fillBuffer(InputStream stream, byte[] buffer) throws IOException {
        int nread = 0;
        int r = 0;
        do {
            r = stream.read(buffer, nread, buffer.length - nread);
            nread += r;
        } while (nread < buffer.length && r > 0);
        return nread == buffer.length;
    }

    /**
     * Decodes the mask JPEG with the same per-thread decoder, which is free again because the main
     * image has finished decoding. The mask goes into a temporary ARGB_8888 bitmap the size of the
     * image. A failed mask decode leaves the image opaque rather than throwing.
     */
    private void applyAlpha(byte[] compressedData, DecodedImageImpl image) throws IOException {
        Bitmap data = image.getData();

        InputStream is = new ByteArrayInputStream(compressedData);
        ThreadData td = getThreadData();
        DecodedImage alpha = null;
        // td.mRotation still holds the value left by the main decode, so the mask is decoded with
        // the same orientation as the image.
        if (td.getDecoder().decodeHeader(is, td.mRotation, td.mSourceSizeArray, false) &&
            td.getDecoder().getRequiredDecodeSize(image.getWidth(), image.getHeight(),
                                               td.mOutputSizeArray, false)) {
            if (mDecodedImagePool != null) {
                alpha = mDecodedImagePool.get(data.getWidth(), data.getHeight(),
                                                    Bitmap.Config.ARGB_8888);
            } else {
                alpha = new DecodedImageImpl(null, data.getWidth(), data.getHeight(),
                                                    Bitmap.Config.ARGB_8888);
            }

            if (!td.getDecoder().decodeStream(alpha.getData(), image.getWidth(),
                                            image.getHeight(),
                                            td.mOutputSizeArray, false, true)) {
                alpha.recycle();
                alpha = null;
            }
        }
        if (alpha != null) {
            // setHasAlpha(true) follows only a reported success, while the temporary mask bitmap
            // is recycled in either case.
            boolean success = BitmapConverter.copyRGBToAlphaAndPremultiply(alpha.getData(),
                           image.getData(), image.getWidth(), image.getHeight());
            if (success) {
                image.getData().setHasAlpha(true);
            }
            alpha.recycle();
        }
    }

    /**
     * Returns true only when encodeBitmapAlphaMask reports a non-negative length. Every path
     * writes KEY_COMPRESSED_ALPHA_LEN, using 0 when no mask exists, because read fails if the key
     * is missing.
     */
    private boolean writeAlpha(OutputStream os, DecodedImage image, boolean wantAlpha,
                            Map<String, String> metadata)
           throws IOException {
        Bitmap bmp = image.getData();
        boolean wroteAlphaLayer = false;
        if (wantAlpha && bmp.hasAlpha() && bmp.getConfig() == Bitmap.Config.ARGB_8888) {
            //Encode a mask of the alpha channel.
            int encodedLength = getThreadData().getEncoder().encodeBitmapAlphaMask(mThumbnailQuality,
                                                    image.getData(), image.getWidth(),
                                                    image.getHeight(), os);
            wroteAlphaLayer = encodedLength >= 0;
            if (encodedLength >= 0) {
                writeInt(metadata, KEY_COMPRESSED_ALPHA_LEN, encodedLength);
            } else {
                writeInt(metadata, KEY_COMPRESSED_ALPHA_LEN, 0);
            }
        } else {
            writeInt(metadata, KEY_COMPRESSED_ALPHA_LEN, 0);
        }

        return wroteAlphaLayer;
    }

    /**
     * Creates the calling thread's ThreadData on first use; later calls on the same thread get the
     * same object, so its decoder, encoder and arrays are never shared between threads.
     */
    private ThreadData getThreadData() {
        ThreadData ret = mThreadData.get();
        if (ret == null) {
            ret = new ThreadData();
            mThreadData.set(ret);
        }
        return ret;
    }

    /**
     * Computes "to" minus "from" and adds 360 if negative; e.g. from 90 to 0 gives 270.
     */
    private int getRotationDifference(int fromRotation, int toRotation) {
        int rotation = toRotation - fromRotation;
        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }

    private void writeInt(Map<String, String> metadata, String key, int value) {
        metadata.put(key, Integer.toString(value));
    }

    /**
     * A missing or unparsable value becomes an IOException naming the key.
     */
    private int readIntOrThrow(Map<String, String> metadata, String key) throws IOException {
        Integer ret = readInt(metadata, key);
        if (ret == null) {
            throw new IOException("Invalid format: " + key + " is invalid.");
        }
        return ret;
    }

    /**
     * Returns null for an absent key or a value Integer.parseInt rejects.
     */
    private Integer readInt(Map<String, String> metadata, String key) {
        String v = metadata.get(key);
        Integer ret = null;
        if (v != null) {
            try {
                ret = Integer.parseInt(v);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

    /**
     * Holds per-thread codec state; the decoder and encoder are created lazily, so a thread that
     * only reads never builds an encoder.
     */
    private static class ThreadData {
        public JPEGDecoder getDecoder() {
            if (mDecoder == null) {
                mDecoder = new JPEGDecoder();
            }
            return mDecoder;
        }
        public JPEGEncoder getEncoder() {
            if (mEncoder == null) {
                mEncoder = new JPEGEncoder();
            }
            return mEncoder;
        }
        public int[] getSourceSizeArray() {
            return mSourceSizeArray;
        }
        public int[] getOutputSizeArray() {
            return mOutputSizeArray;
        }
        private JPEGDecoder mDecoder;
        private JPEGEncoder mEncoder;
        private final int[] mSourceSizeArray = new int[2];
        private final int[] mOutputSizeArray = new int[2];
        /**
         * A one-element array, so the decoder calls receive the rotation by reference.
         */
        private final int[] mRotation = new int[1];
    }
    private final DecodedImageImplMemoryPool mDecodedImagePool;
    private final int mThumbnailQuality;
    /**
     * A per-instance ThreadLocal, so each ImageCacheIOJPEG keeps its own per-thread state.
     */
    private final ThreadLocal<ThreadData> mThreadData = new ThreadLocal<ThreadData>();

    private static final int MAGIC_VERSION = 4;
    /**
     * Compared in read, so entries written by the BitmapFactory-based cache IO (encoder id 2) are
     * rejected.
     */
    private static final int ENCODER_VERSION_JPEG = 1;
    private static final String KEY_ENCODER            = "_ENCODER";
    private static final String KEY_MAGIC_VERSION      = "_VERSION";
    private static final String KEY_SOURCE_WIDTH       = "_SOURCE_WIDTH";
    private static final String KEY_SOURCE_HEIGHT      = "_SOURCE_HEIGHT";
    private static final String KEY_ROTATION           = "_ROTATION";
    /**
     * Byte length of the mask layer stored ahead of the main JPEG, or 0 when there is none.
     */
    private static final String KEY_COMPRESSED_ALPHA_LEN = "_ALPHA";
    private static final boolean USE_BEST_FILTERING = true;
}
