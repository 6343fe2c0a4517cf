package com.velnenor.picnic.jpeg;

import android.graphics.Bitmap;

import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A decoder of jpeg images, it supports the following:
 * <br><br>
 * 1. Samples down the decoded image during decoding.<br>
 * 2. Filtering (interpolation) of samples during decoding.<br>
 */
public class JPEGDecoder {

    private static final int INPUTSTREAM_BUFSIZE = 128 * 1024;
    /**
     * Mark limit for header parsing: 131072 + 65536 = 196608 bytes. Every later reset() on this
     * stream, including the fallback in decodeStream, only works while no more than this many
     * bytes have been read since the mark.
     */
    private static final int INPUTSTREAM_HEADERBUFSIZE = INPUTSTREAM_BUFSIZE +
            INPUTSTREAM_BUFSIZE/2;

    private final byte[] mTempBuffer = new byte[INPUTSTREAM_BUFSIZE];
    private final JPEGExifDecoder mJPEGExifDecoder = new JPEGExifDecoder();

    private final int[] mExifSourceSize = new int[2];
    private final int[] mSourceSize = new int[2];
    /**
     * Filled by JPEGExifDecoder as width, height, rotation. Each slot is set to -1 before parsing,
     * so a rotation that was not found stays negative.
     */
    private final int[] mExifHeaderData = new int[3];
    private int mRotation;

    /**
     * Rows to crop from both the top and the bottom of the thumbnail so that its aspect ratio
     * matches the main image.
     */
    private int mCropForExif;
    private boolean mUsingExifThumbnail;
    private InputStream mInputStream;

    /**
     * Volatile because finalize() may run on another thread and must see a handle zeroed by
     * close().
     */
    private volatile long mDecoderHandle;

    static {
        NativeLibraryLoader.loadDecoderLib();
    }

    public JPEGDecoder() {
        mDecoderHandle = nativeInit();

        for (int i=0; i<mTempBuffer.length; i++) {
            mTempBuffer[i] = -1;
        }
        // -1 marks the sizes as not yet decoded.
        for (int i=0; i<mExifSourceSize.length; i++) {
            mExifSourceSize[i] = -1;
        }
        for (int i=0; i<mSourceSize.length; i++) {
            mSourceSize[i] = -1;
        }
    }

    /**
     * Closes the decoder, must be called to destroy
     * the native code.
     * Calling this method again, or calling a decoding method
     * after this method has been called, throws an
     * {@link IllegalStateException}.
     */
    public void close() {
        checkAlive();
        doClose();
    }

    /**
     * Zeroing the handle makes repeated calls do nothing and makes checkAlive() fail afterwards.
     */
    private void doClose() {
        if (mDecoderHandle != 0) {
            nativeDestroy(mDecoderHandle);
            mDecoderHandle = 0;
        }
    }

    /**
     * Decodes the header of the JPEG image, returns the size of
     * the image in the sourceSize array.
     * The rotation array is used to override the rotation of the
     * JPEG image. If this array contains one of the values
     * 0, 90, 180 or 270, then that rotation is used. If it contains a
     * negative value, the rotation is calculated by reading the rotation
     * data from the JPEG exif data.
     * If the rotation buffer contains a negative value when entering this method,
     * it is set to the rotation found in the exif data, if any, on exit of this method.
     *
     * @param inputStream The input stream that contains the JPEG image.
     * If it does not support {@link InputStream#mark(int)} and
     * {@link InputStream#reset()} when they are needed, it is wrapped in a
     * {@link BufferedInputStream}. The input stream must not be used during
     * {@link #decodeStream(Bitmap, int, int, int[], boolean, boolean)}.
     * @param rotation An array holding the rotation, will be updated with
     * the correct rotation when returning from this method in case the
     * rotation array contained a negative number.
     * @param sourceSize Should be an array of length 2, will contain the
     * size of the decoded JPEG image on method exit.
     * @param preferExifThumbnail Indicate that using the thumbnail embedded
     * in the exif data might be done in favor if the main image.
     * @return True if the header and exif data could be properly parsed,
     * otherwise false.
     */
    public boolean decodeHeader(InputStream inputStream, int[] rotation,
            int[] sourceSize, boolean preferExifThumbnail) {
        checkAlive();
        boolean success = false;
        int parseOptions;
        boolean parseRotationData = false;

        if (inputStream == null) {
            throw new IllegalArgumentException("input stream is null.");
        }

        mUsingExifThumbnail = false;
        mInputStream = inputStream;
        // Must run before rotation[0] is read, so a null or empty array fails with
        // IllegalArgumentException.
        validateHeader(rotation, sourceSize);

        parseOptions = JPEGExifDecoder.PARSE_OPTIONS_SOURCE_SIZE;

        if (rotation[0] >= 0) {
            mRotation = rotation[0];
        } else {
            parseRotationData = true;
            parseOptions |= JPEGExifDecoder.PARSE_OPTIONS_ROTATION;
            mRotation = 0;
        }

        // Exif parsing reads ahead and then rewinds, so the stream needs mark support. It is
        // wrapped only when that is needed.
        if (parseRotationData || preferExifThumbnail) {
            if (!mInputStream.markSupported()) {
                // From here on the decoder reads through the wrapper. The caller's stream must not
                // be read directly until decoding is done.
                mInputStream = new BufferedInputStream(mInputStream, INPUTSTREAM_HEADERBUFSIZE);
            }

            // Marks the start of the image. JPEGExifDecoder and the fallback paths reset() back to
            // this point.
            mInputStream.mark(INPUTSTREAM_HEADERBUFSIZE);

            if (preferExifThumbnail) {
                parseOptions |= JPEGExifDecoder.PARSE_OPTIONS_THUMBNAIL_IMAGE;
            }
            try {
                mExifHeaderData[0] = -1;
                mExifHeaderData[1] = -1;
                mExifHeaderData[2] = -1;
                if (mJPEGExifDecoder.decodeHeader(mInputStream, mExifHeaderData, parseOptions)) {
                    success = true;
                }
                // These are the main image size from the frame header. They are overwritten by the
                // native decode below whenever the thumbnail is not used.
                mSourceSize[0] = mExifHeaderData[0];
                mSourceSize[1] = mExifHeaderData[1];
                if (parseRotationData) {
                    // A missing or unsupported orientation leaves the caller's rotation negative,
                    // and the image is decoded unrotated.
                    if (mExifHeaderData[2] >= 0) {
                        rotation[0] = mExifHeaderData[2];
                        mRotation = rotation[0];
                    } else {
                        mRotation = 0;
                    }
                }
            } catch (IOException e) {
                // Unreadable exif data, the main image header is decoded below instead.
            }

            // When exif parsing succeeds with the thumbnail option, the stream is left at the
            // thumbnail. The native header decode therefore reads the thumbnail's size, not the
            // main image's.
            if (success && preferExifThumbnail) {
                mUsingExifThumbnail = true;

                if (doDecodeHeaderFromStream(mDecoderHandle, mInputStream, mTempBuffer,
                        mExifSourceSize)) {

                    // mSourceSize still holds the main image size from the exif pass here, and the
                    // crop needs it.
                    mCropForExif = cropDCFHeaderPixels(mSourceSize[0], mSourceSize[1],
                            mExifSourceSize[0], mExifSourceSize[1]);
                }
            }

            // Rewind to the image start and let the native decoder read the main header. Its
            // result replaces any success from the exif pass.
            if (!mUsingExifThumbnail) {
                try {
                    mInputStream.reset();
                    success = doDecodeHeaderFromStream(mDecoderHandle, mInputStream, mTempBuffer,
                            mSourceSize);
                } catch (IOException e) {
                    return false;
                }
            }
        } else {
            success = doDecodeHeaderFromStream(mDecoderHandle, mInputStream,
                    mTempBuffer, mSourceSize);
        }

        // The reported size is in display orientation: a 4000x3000 image with rotation 90 is
        // returned as 3000x4000. mSourceSize stays unrotated.
        if (mRotation == Constants.ROTATION_90 || mRotation == Constants.ROTATION_270) {
            sourceSize[0] = mSourceSize[1];
            sourceSize[1] = mSourceSize[0];
        } else {
            sourceSize[0] = mSourceSize[0];
            sourceSize[1] = mSourceSize[1];
        }

        return success;
    }

    /**
     * Gets the size that the source image must be decoded to, or bigger,
     * so that it can used to fill out a view of the size specified by the
     * width and height parameters while maintaining its aspect ratio.
     *
     * @param width The width of a view that displays the JPEG image.
     * @param height The height of a view that displays the JPEG image.
     * @param resultSize A int array of length two or more, this array
     * will contain the result.
     * @param cropSourceToFillView If true, this method will return
     * the size of an image that will be cropped to fill out both width and
     * height of the view.
     * @return True if the size could be calculated, false otherwise.
     */
    public boolean getRequiredDecodeSize(int width, int height,
            int[] resultSize, boolean cropSourceToFillView) {
        int cropForExif = 0;
        int sourceWidth = mSourceSize[0];
        int sourceHeight = mSourceSize[1];
        if (resultSize == null || resultSize.length < 2) {
            throw new IllegalArgumentException("resultSize must be an array of length 2 or more.");
        }

        if (width <= 0) {
            throw new IllegalArgumentException("width must be positive.");
        }

        if (height <= 0) {
            throw new IllegalArgumentException("height must be positive.");
        }

        // Swapped so the view size is compared and passed in the source's stored orientation.
        if (mRotation == Constants.ROTATION_90 || mRotation == Constants.ROTATION_270) {

            int temp = width;
            width = height;
            height = temp;
        }

        // The thumbnail is used only if its area after cropping covers the view. Otherwise the
        // main size is used with no crop.
        if (mUsingExifThumbnail) {
            if (isSourceImageLarger(mExifSourceSize[0], mExifSourceSize[1] - mCropForExif * 2,
                    width, height, cropSourceToFillView)) {

                cropForExif = mCropForExif;
                sourceWidth = mExifSourceSize[0];
                sourceHeight = mExifSourceSize[1];
            }
        }
        return getDecodedSize(mDecoderHandle, sourceWidth, sourceHeight, width, height, mRotation,
                resultSize, cropSourceToFillView, cropForExif);
    }

    private int cropDCFHeaderPixels(int mainWidth, int mainHeight,
            int thumbnailWidth, int thumbnailHeight) {

        int cropPixels = 0;

        // Cross-multiplying compares the aspect ratios without rounding. Equal ratios need no
        // crop.
        if (mainWidth * thumbnailHeight != mainHeight * thumbnailWidth) {

            // Example: a 1920x1080 main image and a 160x120 thumbnail give 160*1080/1920 = 90
            // rows. That crops (120 - 90) / 2 = 15 rows off both the top and the bottom.
            int thumbnailHeightForCrop = thumbnailWidth * mainHeight / mainWidth;
            cropPixels = (thumbnailHeight - thumbnailHeightForCrop) / 2;
        }

        return cropPixels;
    }
    /**
     * With cropping, both sides must reach the target; without cropping, one side is enough. Equal
     * sizes count as larger.
     */
    private static boolean isSourceImageLarger(int srcWidth, int srcHeight,
            int destWidth, int destHeight, boolean cropSourceToFillView) {
        boolean largerByXResolution = false;
        if (cropSourceToFillView) {
            largerByXResolution = srcWidth >= destWidth && srcHeight >= destHeight;
        } else {
            largerByXResolution = srcWidth >= destWidth || srcHeight >= destHeight;
        }

        return largerByXResolution;
    }

    private static boolean getDecodedSize(long decoderHandle, int srcWidth, int srcHeight,
            int destWidth, int destHeight, int imgRotation,
            int[] resultSize, boolean cropSourceToFillView, int topCropPixels) {

        resultSize[0] = nativeGetDecodedWidth(decoderHandle, srcWidth, srcHeight,
                destWidth, destHeight, imgRotation, cropSourceToFillView, topCropPixels);
        resultSize[1] = nativeGetDecodedHeight(decoderHandle, srcWidth, srcHeight,
                destWidth, destHeight, imgRotation, cropSourceToFillView, topCropPixels);

        // Always true; the native width and height are used exactly as returned.
        return true;
    }

    private static boolean doDecodeHeaderFromStream(long decoderHandle,
            InputStream inputStream, byte[] tmpArray, int[] sourceSize) {
        int ret = nativeDecodeHeaderFromStream(decoderHandle, inputStream,
                tmpArray, sourceSize);
        throwIfNeeded(ret);
        return ret == 0;
    }

    private static boolean doDecodeBitmapFromStream(long decoderHandle,
            InputStream inputStream, byte[] tmpArray, Bitmap dest, int destWidth,
            int destHeight, int rotation, int[] refinedDecodedSize, boolean cropSourceToFillView,
            int topCropPixels, int applyMaskFlags) {


        int ret = nativeDecodeBitmapFromStream(decoderHandle, inputStream, tmpArray, dest,
                destWidth, destHeight, rotation, refinedDecodedSize, cropSourceToFillView,
                topCropPixels, applyMaskFlags);

        throwIfNeeded(ret);

        return ret == 0;
    }

    /**
     * Only out-of-memory codes become an OutOfMemoryError, for header and bitmap decodes alike.
     * Any other nonzero code becomes a false return.
     */
    private static void throwIfNeeded(int ret) {
        if (ret != 0) {
            if (nativeIsOutOfMemory(ret)) {
                throw new OutOfMemoryError("Decoding header.");
            }
        }
    }

    /**
     * Decodes the actual image to the dest bitmap.
     * The preferred size of this bitmap is
     * the same size as {@link #getRequiredDecodeSize(int, int, int[], boolean)}
     * produces.
     *
     * @param dest The bitmap to store the decoded data into.
     * @param width The width of the view that will display the image, used
     * to maintain aspect ratio.
     * @param height The height of the view that will display the image, used
     * to maintain aspect ratio.
     * @param refinedDecodedSize Should be an array of length 2, will contain the
     * size of the resulting bitmap on method exit, the size
     * is controlled by the cropSourceToFillView boolean, width and height values.
     * @param cropSourceToFillView If true, the image will be scaled so that
     * it fills the entire area specified by view width and height.
     * @param useBestFiltering If true, high quality filtering will be
     * used. If false, fast filtering will be used.
     * @return True if the image was successfully decoded, false otherwise.
     */
    public boolean decodeStream(Bitmap dest, int width, int height,
            int[] refinedDecodedSize, boolean cropSourceToFillView, boolean useBestFiltering) {
        checkAlive();
        boolean result = false;
        validateStreaming(dest, width, height, refinedDecodedSize);

        // 1 selects the best filtering in the native decoder.
        int applyMaskFlags = useBestFiltering ? 1 : 0;
        // Swapped so the view size is compared and passed in the source's stored orientation.
        if (mRotation == Constants.ROTATION_90 || mRotation == Constants.ROTATION_270) {

            int temp = width;
            width = height;
            height = temp;
        }

        if (mUsingExifThumbnail) {

            if (isSourceImageLarger(mExifSourceSize[0], mExifSourceSize[1] - mCropForExif * 2,
                    width, height, cropSourceToFillView)) {

                result = doDecodeBitmapFromStream(mDecoderHandle, mInputStream,
                        mTempBuffer, dest, width, height, mRotation, refinedDecodedSize,
                        cropSourceToFillView, mCropForExif, applyMaskFlags);
            } else {
                // The thumbnail header was already read natively, so the pending decode is aborted
                // before restarting on the main image.
                nativeAbortDecode(mDecoderHandle);
            }

            // Fallback path, also taken when the thumbnail decode fails: rewind to the mark, read
            // the main header, then decode the main image with no crop. If more than the mark
            // limit has been read, reset() throws and the result is false.
            if (!result) {
                try {

                    mInputStream.reset();
                    if (doDecodeHeaderFromStream(mDecoderHandle, mInputStream, mTempBuffer,
                            mSourceSize)) {

                        result = doDecodeBitmapFromStream(mDecoderHandle, mInputStream,
                                mTempBuffer, dest, width, height, mRotation, refinedDecodedSize,
                                cropSourceToFillView, 0, applyMaskFlags);
                    }
                } catch (IOException e) {
                    result = false;
                }
            }
        } else {
            // Decoding continues on the stream from where the native header read in decodeHeader
            // left it.
            result = doDecodeBitmapFromStream(mDecoderHandle, mInputStream,
                    mTempBuffer, dest, width, height, mRotation, refinedDecodedSize,
                    cropSourceToFillView, 0, applyMaskFlags);
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Calls doClose rather than close, so finalizing an already closed decoder does not throw.
        doClose();
    }

    private void checkAlive() {
        if (mDecoderHandle == 0) {
            throw new IllegalStateException("The decoder is closed.");
        }
    }

    private void validateHeader(int[] rotationData, int[] sourceSize) {
        if (rotationData == null || rotationData.length < 1) {
            throw new IllegalArgumentException("rotation array is null or invalid size.");
        }

        // Negative values are allowed and mean the rotation is read from the exif data.
        if (rotationData[0] >= 0) {
            if (rotationData[0] != Constants.ROTATION_0 && rotationData[0] != Constants.ROTATION_90
                    && rotationData[0] != Constants.ROTATION_180
                    && rotationData[0] != Constants.ROTATION_270) {
                throw new IllegalArgumentException("Invalid rotation: " + rotationData[0] + ", " +
                        "only 0, 90, 180 and 270 are allowed.");
            }
        }

        if (sourceSize == null || sourceSize.length < 2) {
            throw new IllegalArgumentException("sourceSize array is null or invalid size.");
        }
    }

    private static native void nativeDestroy(long decoderHandle);

    private void validateStreaming(Bitmap dest, int width, int height, int[] viewToBitmapScale) {
        if (dest == null) {
            throw new IllegalArgumentException("result bitmap is null.");
        }

        if (viewToBitmapScale == null || viewToBitmapScale.length < 2) {
            throw new IllegalArgumentException("resultSize array is null or invalid size.");
        }
    }

    private static native long nativeInit();

    private static native boolean nativeIsOutOfMemory(int errorCode);

    private static native int nativeDecodeHeaderFromStream(long decoderHandle,
            InputStream inputStream, byte[] tmpArray, int[] sourceSize);

    private static native int nativeDecodeBitmapFromStream(long decoderHandle,
            InputStream inputStream, byte[] tmpArray, Bitmap dest, int destWidth,
            int destHeight, int rotationToApply, int[] refinedSize, boolean cropDestToFill,
            int topCropPixels, int applyMaskFlags);

    private static native int nativeGetDecodedWidth(long decoderHandle, int srcWidth, int srcHeight,
              int destWidth, int destHeight, int rotationToApply, boolean cropDestToFill,
              int topCropPixels);

    private static native int nativeGetDecodedHeight(long decoderHandle, int srcWidth,
            int srcHeight, int destWidth, int destHeight, int rotationToApply,
            boolean cropDestToFill, int topCropPixels);

    private static native boolean nativeAbortDecode(long decoderHandle);
}
