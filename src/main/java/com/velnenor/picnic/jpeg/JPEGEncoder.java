package com.velnenor.picnic.jpeg;

import android.graphics.Bitmap;

import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.OutputStream;

/**
 * An encoder of jpeg images for android, it supports the following:
 * <br><br>
 * 1. Converting or encoding a bitmap to a jpeg image.<br>
 * 2. Store the alpha data in the bitmap to a separate jpeg channel.<br>
 * 3. Compress the image using quality.<br>
 */
public class JPEGEncoder {
    /** Result code indicating that the encoding failed. */
    public static final int ERR_FAILED = -1;
    /** Result code indicating that no alpha channel was found in the source bitmap. */
    public static final int ERR_NO_ALPHA_FOUND = -2;

    /**
     * 10 * 1024 = 10240 bytes of scratch space per thread.
     */
    private static final int TMP_BUF_SIZE = 10 * 1024; // 10Kb.

    /**
     * Each calling thread gets its own scratch buffer, so concurrent encodes on a shared encoder
     * never share one.
     */
    private final ThreadLocal<byte[]> mTmpBuffer = new ThreadLocal<byte[]>();

    /**
     * Volatile because finalize() may run on another thread and must see a handle zeroed by
     * close().
     */
    private volatile long mEncoderHandle;

    static {
        // The encoder's native methods are in the library loaded by loadDecoderLib.
        NativeLibraryLoader.loadDecoderLib();
    }

    /**
     * Creates a new encoder.
     */
    public JPEGEncoder() {
        mEncoderHandle = nativeInit();
    }

    /**
     * Allocated on a thread's first encode, then reused for every later encode on that thread.
     */
    private byte[] getTmpBuffer() {
        byte[] result = mTmpBuffer.get();
        if (result == null) {
            result = new byte[TMP_BUF_SIZE];
            mTmpBuffer.set(result);
        }
        return result;
    }

    /**
     * Closes the encoder and releases its native resources.
     */
    public void close() {
        // Once the handle is zero, repeated calls do nothing; finalize() relies on this.
        if (mEncoderHandle != 0) {
            nativeDestroy(mEncoderHandle);
            mEncoderHandle = 0;
        }
    }

    /**
     * Encodes the specified part of a bitmap to a jpeg image.
     * To encode the alpha channel in the bitmap, use
     * {@link #encodeBitmapAlphaMask(int, Bitmap, int, int, OutputStream)}.
     *
     * @param quality Indicates the quality of the jpeg image,
     * can be from 0-100 inclusive.
     * @param bitmap The bitmap that will be used to create the jpeg image.
     * Must not be null.
     * @param width The number of pixels in x direction to encode.
     * @param height The number of pixels in y direction to encode.
     * @param demultiplyAlpha If true, pre multiplied alpha in the bitmap
     * is removed (demultiplied) before encoding.
     * @param os The outputstream that will hold the resulting image
     * data. Must not be null.
     * @return True if the image was successfully encoded, false otherwise.
     */
    public boolean encodeBitmap(int quality, Bitmap bitmap, int width, int height,
            boolean demultiplyAlpha, OutputStream os) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Source bitmap is null.");
        }
        if (os == null) {
            throw new IllegalArgumentException("Destination stream is null.");
        }
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("Invalid quality, must be between 0 and 100.");
        }

        byte[] buf = getTmpBuffer();
        return nativeEncodeBitmapToStream(mEncoderHandle, quality, bitmap,
                width, height, buf, demultiplyAlpha, os);
    }

    /**
     * Encodes the alpha of the specified part of a bitmap to a jpeg image.
     *
     * @param quality Indicates the quality of the jpeg image,
     * can be from 0-100 inclusive.
     * @param bitmap The bitmap that will be used to create the jpeg image.
     * Must not be null. Bitmap must be in {@link Bitmap.Config#ARGB_8888}
     * format and {@link Bitmap#hasAlpha()} must be true, otherwise an
     * {@link IllegalArgumentException} is thrown.
     * @param width The number of pixels in x direction to encode.
     * @param height The number of pixels in y direction to encode.
     * @param os The outputstream that will hold the resulting image
     * data. Must not be null.
     * @return The result of the native encoder, {@link #ERR_FAILED} or
     * {@link #ERR_NO_ALPHA_FOUND} on failure.
     */
    public int encodeBitmapAlphaMask(int quality, Bitmap bitmap, int width, int height,
            OutputStream os) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Source bitmap is null.");
        }
        // Alpha masks are encoded only from ARGB_8888 bitmaps that report alpha. Other bitmaps are
        // rejected before any native call.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Bitmap must be in ARGB_8888 format.");
        }
        if (!bitmap.hasAlpha()) {
            throw new IllegalArgumentException("Bitmap has no alpha.");
        }
        if (os == null) {
            throw new IllegalArgumentException("Destination stream is null.");
        }
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("Invalid quality, must be between 0 and 100.");
        }

        byte[] buf = getTmpBuffer();

        // Negative results are ERR_FAILED or ERR_NO_ALPHA_FOUND. Other values are passed through
        // from the native encoder.
        return nativeEncodeBitmapAlphaMaskToStream(mEncoderHandle, quality, bitmap,
                width, height, buf, os);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    private static native boolean nativeEncodeBitmapToStream(long encoderHandle, int quality,
            Bitmap bitmap, int width, int height, byte[] tmpBuffer, boolean demultiplyAlpha,
            OutputStream os);

    private static native int nativeEncodeBitmapAlphaMaskToStream(long encoderHandle, int quality,
            Bitmap bitmap, int width, int height, byte[] tmpBuffer, OutputStream os);

    private static native long nativeInit();

    private static native void nativeDestroy(long encoderHandle);
}
