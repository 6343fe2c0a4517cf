package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.jpeg.JPEGExifDecoder;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.DummyMemoryLimiter;
import com.velnenor.picnic.util.MemoryLimiter;
import com.velnenor.picnic.util.Size;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapFactoryHelper is used to read images from file or input stream, and translate it into a
 * more specific Bitmap Config, resize the image to a given aspect ratio or rotate the image to fit
 * it into the frame, if the config specify a width and height.
 * <p></p>
 * <p>If the member {@link DecodedImageImplMemoryPool} is specified in the constructor, the Bitmap
 * stored in the DecodedImages will be reused. This also applies if a temporary Bitmap config is
 * used that is different than the desired Bitmap.Config that was requested.</p>
 */
public class BitmapFactoryHelper {
    /**
     * Buffer size for draining a stream into a byte array; a quarter of it, 16 KiB, is used as the
     * decoder's inTempStorage.
     */
    private static final int STREAM_BUFFER_SIZE = 64*1024;

    // Largest number of bytes that may be read before a marked stream is rewound.
    private static final int IMAGE_HEADER_MAX_SIZE = 192*1024;

    /**
     * May be null; images are then created directly rather than taken from a pool.
     */
    private final DecodedImageImplMemoryPool mDecodedImagePool;
    private final MemoryLimiter mLimiter;
    /**
     * Each thread gets its own Options, EXIF decoder and stream wrapper, so concurrent reads on
     * one helper don't share them.
     */
    private final ThreadLocal<DecoderData> mDecoderTLS;

    /**
     * Scratch objects reused for every decode on one thread.
     */
    private static class DecoderData {
        private final Size mOutputSize;
        private final Options mOptions;
        private final JPEGExifDecoder mExifDecoder;
        private final ReusableBufferedInputStream mReusableBufferedInputStream;

        public DecoderData() {
            mOutputSize = new Size();
            mOptions = new Options();
            mExifDecoder = new JPEGExifDecoder();
            mReusableBufferedInputStream = new ReusableBufferedInputStream();

            // Create the tmp buffer when the TLS is created
            mOptions.inTempStorage = new byte[STREAM_BUFFER_SIZE/4];
        }
    };

    /**
     * Creates a helper object which neither limits memory nor reuses any decoded images.
     */
    public BitmapFactoryHelper(){
        this(null, null);
    }

    /**
     * Creates a BitmapFactoryHelper object which will take images from the provided pool when
     * decoding images, and thus reducing the amount of time spent on constructing the underlying
     * memory buffers.
     * <p></p><p>
     * <b>NOTE: After retreiving an image from the pool it has to be returned to the pool using
     * {@link DecodedImageImpl#recycle()}. </b></p>
     *
     * @param decodedImagePool   A custom memory pool. May be <i>null</i>.
     */
    public BitmapFactoryHelper(DecodedImageImplMemoryPool decodedImagePool) {
        this(decodedImagePool, null);
    }

    /**
     * Creates a BitmapFactoryHelper object which will take images from the provided pool when
     * decoding images, and thus reducing the amount of time spent on constructing the underlying
     * memory buffers. Also it enforces the memory map to be limited by a MemoryLimiter.
     * <p></p>
     * <b>NOTE: After retreiving an image from {@code decodedImagePool} it has to be returned to
     * {@code decodedImagePool} using {@link DecodedImageImpl#recycle()}. </b>
     *
     * @param decodedImagePool   A custom image pool. May be <i>null</i>.
     * @param limiter            A memory limiter. May be <i>null</i>.
     */
    public BitmapFactoryHelper(DecodedImageImplMemoryPool decodedImagePool, MemoryLimiter limiter) {
        mDecodedImagePool = decodedImagePool;
        // A no-op limiter lets acquire and release be called unconditionally.
        mLimiter = (limiter != null) ? limiter : new DummyMemoryLimiter();
        mDecoderTLS = new ThreadLocal<DecoderData>();
    }

    /**
     * Returns a DecodedImageImpl from reading {@code data}, using an OS decoding library. The
     * {@code rotation} will be written as the actual rotation value in the returned DecodedImage.
     * The {@code data} will be decoded to the same or smaller width and height provided by
     * {@code widthOut} and {@code heightOut}, using the same aspect ratio; the returned
     * DecodedImage will have the most close high resolution bitmap possible.
     *
     * @param filePath              The image data in arbitrary format to read into the Bitmap.
     * @param widthOut              The total width for the resized image. Must be > 0.
     * @param heightOut             The total height for the resized image. Must be > 0.
     * @param bitmapConfig          The desired bitmap configuration of this program. The decoded
     *                              image is converted to this config if needed.
     * @param rotation              The actual rotation of the image (clockwise); {@code -1}
     *                              reads the rotation from the EXIF data.
     * @return The decoded image.
     * @throws IOException          Thrown if data was invalid or if an image couldn't be created.
     */
    public DecodedImageImpl read(String filePath, int widthOut, int heightOut,
            Bitmap.Config bitmapConfig, int rotation) throws IOException {
        return read(filePath, null, widthOut, heightOut, bitmapConfig, rotation, false);
    }

    /**
     * Returns a DecodedImageImpl from reading {@code data}, using an OS decoding library. The
     * {@code rotation} will be written as the actual rotation value in the returned DecodedImage.
     * The {@code data} will be decoded to the same or smaller width and height provided by
     * {@code widthOut} and {@code heightOut}, using the same aspect ratio; the returned
     * DecodedImage will have the most close high resolution bitmap possible.
     *
     * @param data                  The image data in arbitrary format to read into the Bitmap.
     * @param widthOut              The total width for the resized image. Must be > 0.
     * @param heightOut             The total height for the resized image. Must be > 0.
     * @param bitmapConfig          The desired bitmap configuration of this program. The decoded
     *                              image is converted to this config if needed.
     * @param rotation              The actual rotation of the image (clockwise); {@code -1}
     *                              reads the rotation from the EXIF data.
     * @param readHeaderDataBuffer  If true, the whole stream is read into a byte array which is
     *                              then decoded instead of the stream.
     * @return The decoded image.
     * @throws IOException          Thrown if data was invalid or if an image couldn't be created.
     */
    public DecodedImageImpl read(InputStream data, int widthOut, int heightOut,
            Bitmap.Config bitmapConfig, int rotation, boolean readHeaderDataBuffer)
                    throws IOException {
        return read(null, data, widthOut, heightOut, bitmapConfig, rotation, readHeaderDataBuffer);
    }

    /**
     * Only one of filePath and data is meant to be non-null. The order matters: the EXIF rotation
     * and the bounds are read first, and each rewinds the stream before the full decode reads it
     * again.
     */
    private DecodedImageImpl read(String filePath, InputStream data,
            int widthOut, int heightOut, Bitmap.Config cfg, int rotation,
            boolean readHeaderDataBuffer) throws IOException {
        DecoderData dd = getDecoderData();

        // Read the header data (if any exists).
        byte[] headerData = null;
        // This drains the whole stream. Because bounds, decode and EXIF readers try the byte array
        // before the stream, the array is what gets decoded from then on.
        if(data != null && readHeaderDataBuffer) {
            headerData = convertInputStreamToByteArray(data);
        }

        // Wrap streams that can't be marked, so that they can be rewound
        InputStream bis = data;
        // EXIF parsing, the bounds pass and a possible decode retry each need to start from the
        // beginning, which requires mark and reset.
        if (data != null && !data.markSupported()) {
            dd.mReusableBufferedInputStream.init(data);
            bis = dd.mReusableBufferedInputStream;
        }

        // Parse rotation
        int rot = parseRotation(rotation, filePath, headerData, bis);

        // Read bounds of the image
        Options options = dd.mOptions;
        // With inJustDecodeBounds only outWidth and outHeight are filled in; no pixels are
        // allocated.
        initOptionsForDecodingBounds(options);
        decodeBounds(filePath, headerData, bis, options);
        int inWidth = options.outWidth;
        int inHeight = options.outHeight;

        Size dstSize = dd.mOutputSize;
        // dstSize gets the scaled size in the decoded, unrotated orientation, which may be smaller
        // than requested.
        initOptionsForDecodingImage(options, widthOut, heightOut, rot, cfg,
                options.outWidth, options.outHeight, dstSize);
        widthOut = dstSize.mWidth;
        heightOut = dstSize.mHeight;

        // NOTE: Decoding aquires memory here
        int limitMem = mLimiter.acquire(BitmapUtil.getBytesRequiredForBitmap(inWidth, inHeight, cfg));
        try {
            // Decode the image
            DecodedImageImpl result;
            DecodedImageImpl decoded = decodeImage(widthOut, heightOut, options, filePath, headerData,
                    bis);
            // Clears inBitmap so the per-thread Options don't keep a reference to a pooled bitmap.
            resetOptions(options);

            // Validate format
            decoded = checkConfig(decoded, cfg);

            // Handle rotation
            if(rot != 0) {
                result = rotateAndInit(decoded, rot, widthOut, heightOut, inWidth, inHeight);
                decoded.recycle();
            } else {
                result = decoded;
                result.init(decoded.getData().getWidth(), decoded.getData().getHeight(),
                        inWidth, inHeight, rot);
            }

            dd.mReusableBufferedInputStream.recycle();

            // Reset the density of the bitmap
            BitmapUtil.setDefaultDensity(result.getData());

            return result;
        } finally {
            mLimiter.release(limitMem);
        }
    }

    /**
     * Rotates the bitmap and initialize it, if possible the {@link DecodedImageImpl} will be
     * reused but the width/height might not correspond to the specified width/height, for rotations
     * 90 and 270 degrees.
     *
     * @param src               The source image to read.
     * @param rot               The rotation in degrees. NOTE: Only 90/270 will rotate the dst
     *                          width/height.
     * @param widthOut          The width of the decoded image.
     * @param heightOut         The height of the decoded image.
     * @param inWidth           The inWidth of the bitmap in the file.
     * @param inHeight          The inHeight of the bitmap in the file.
     * @return The rotated bitmap.
     */
    private DecodedImageImpl rotateAndInit(DecodedImageImpl src, int rot,
            int widthOut, int heightOut, int inWidth, int inHeight) {

        // widthOut and heightOut are in decoded orientation. For 90 or 270 they swap back: a
        // 400x300 request is decoded as 300x400 and rotated into 400x300. The rect swaps the file
        // size the same way.
        int outWidth;
        int outHeight;
        int rectWidth;
        int rectHeight;
        if(rot == Constants.ROTATION_90 || rot == Constants.ROTATION_270) {
            outWidth = heightOut;
            outHeight = widthOut;
            rectWidth = inHeight;
            rectHeight = inWidth;
        } else {
            outWidth = widthOut;
            outHeight = heightOut;
            rectWidth = inWidth;
            rectHeight = inHeight;
        }

        Bitmap bmp = src.getData();
        Config config = bmp.getConfig();
        DecodedImageImpl img;

        //Obtain a DecodedImage
        if (mDecodedImagePool != null) {
            img = mDecodedImagePool.get(
                    outWidth,
                    outHeight,
                    config);
        } else {
            img = new DecodedImageImpl(null,
                    outWidth,
                    outHeight,
                    config);
        }

        //Rotates from src, to img.data
        BitmapConverter.blit(
                bmp,
                0,
                0,
                bmp.getWidth(),
                bmp.getHeight(),
                rot,
                img.getData(),
                0,
                0,
                outWidth,
                outHeight,
                true);

        img.init(outWidth, outHeight, rectWidth, rectHeight, rot);

        BitmapUtil.copyProperties(bmp, img.getData());

        return img;
    }

    /**
     * Checks that the Bitmap config matches the specified config. If they do not match
     * the DecodedImageImpl will be recycled and a new instance returned.
     *
     * @param img       The image to check and transform.
     * @param cfg       The desired config to transform img to.
     * @return The img if it matched the specified config or a new DecodedImageImpl.
     */
    private DecodedImageImpl checkConfig(DecodedImageImpl img, Bitmap.Config cfg) throws IOException {
        DecodedImageImpl ret = img;
        Bitmap bmp = img.getData();

        // A null config means the decoded format has no Bitmap.Config value. copy() returns null
        // when conversion fails; img is recycled before the check, so it is released either way.
        if (bmp.getConfig() == null) {
            // the decoded bitmap has no known config, copy it into the desired config
            final Bitmap argb8888bitmap = bmp.copy(cfg, false);
            img.recycle();
            if (argb8888bitmap == null) {
                throw new IOException(
                        "Could not decode image." +
                        " Conversion to " + cfg.name() + " failed.");
            }
            ret = DecodedImageImpl.wrap(argb8888bitmap);
        } else if (bmp.getConfig() != cfg) {
            if(mDecodedImagePool != null) {
                ret = mDecodedImagePool.get(bmp.getWidth(), bmp.getHeight(), cfg);
            } else {
                ret = new DecodedImageImpl(null, bmp.getWidth(), bmp.getHeight(), cfg);
            }
            BitmapConverter.blit(bmp,
                    0,
                    0,
                    bmp.getWidth(),
                    bmp.getHeight(),
                    0f,
                    ret.getData(),
                    0,
                    0,
                    bmp.getWidth(),
                    bmp.getHeight(),
                    true);
            img.recycle();
        }

        return ret;
    }

    private void resetOptions(Options options) {
        options.inBitmap = null;
    }

    /**
     * Decodes the image and returns the {@link DecodedImageImpl} containing the image.
     *
     * @param outWidthIn        The desired width of the image.
     * @param outHeightIn       The desired height of the image.
     * @param options           Bitmap factory options.
     * @param fileName          The file name to try decode.
     * @param data              The byte data to decode.
     * @param inputStream       The input stream to decode.
     * @return A decoded image with desired specified outWidthIn and outHeightIn.
     * @throws IOException      Thrown if the image couldn't be decoded.
     */
    private DecodedImageImpl decodeImage(int outWidthIn, int outHeightIn, Options options,
            String fileName, byte[] data, InputStream inputStream) throws IOException {

        // Null when there is no pool, on API levels below 19, or when a size isn't positive;
        // BitmapFactory then allocates the bitmap itself.
        DecodedImageImpl img = createDecodeIntoImage(outWidthIn, outHeightIn,
                options.inPreferredConfig);

        if (img != null) {
            options.inBitmap = img.getData();
        }

        if (inputStream != null) {
            // Mark the stream so that it can be rewound if decoding has to be retried.
            inputStream.mark(IMAGE_HEADER_MAX_SIZE);
        }

        Bitmap resultBitmap = decodeBitmap(options,
                fileName,
                data,
                inputStream);

        // A retry only happens when reuse was attempted, since a second pass without inBitmap is
        // the only change that can help.
        if (resultBitmap == null && options.inBitmap != null) {
            // Try again without specifying an inBitmap.
            options.inBitmap = null;

            if (inputStream != null) {
                // Rewind the stream if we have messed with the read position
                inputStream.reset();
            }
            resultBitmap = decodeBitmap(options, fileName, data, inputStream);
        }

        // We reach this point without a bitmap only if every decodeBitmap() call failed
        if (resultBitmap == null) {
            if (img != null) {
                img.recycle();
            }
            throw new IOException("Failed decoding image.");
        }

        // BitmapFactory may return a bitmap other than inBitmap; the unused pooled image is then
        // recycled and the result wrapped.
        boolean recycle = img != null && img.getData() != resultBitmap;

        if (recycle) {
            img.recycle();
            img = null;
        }

        if (img == null) {
            img = DecodedImageImpl.wrap(resultBitmap);
        }

        return img;
    }

    /**
     * The file path wins over the byte array, and the byte array over the stream. Failure gives
     * null rather than an exception.
     */
    private Bitmap decodeBitmap(Options options, String fileName, byte[] data,
            InputStream inputStream) {
        Bitmap resultBitmap = null;
        try {
            if (fileName != null) {
                resultBitmap = BitmapFactory.decodeFile(fileName, options);
            } else if (data != null) {
                resultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else {
                resultBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (IllegalArgumentException e) {
            // This can happen if options.inBitmap is too small to hold the decoded image.
        }
        return resultBitmap;
    }

    private DecodedImageImpl createDecodeIntoImage(int outWidthIn, int outHeightIn,
            final Bitmap.Config config) {
        DecodedImageImpl img = null;

        // Decoding into an existing bitmap of another size needs API level 19. A pooled image that
        // can't be reconfigured to the exact size and config is recycled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && mDecodedImagePool != null && outWidthIn > 0 && outHeightIn > 0) {
            img = mDecodedImagePool.get(outWidthIn, outHeightIn, config);
            if(!img.reconfigure(outWidthIn, outHeightIn, config)) {
                img.recycle();
                img = null;
            }
        }

        return img;
    }

    /**
     * Sets up {@code options} correctly to decode image-bounds
     *
     * @param options Bitmap factory inOptions.
     */
    private void initOptionsForDecodingBounds(Options options) {
        // No subsampling, no reuse and equal densities with inScaled off, so the bounds pass
        // reports the raw file size.
        options.inSampleSize = 1; //NVM sample size, 1 is the smallest possible
        options.inBitmap = null;
        options.inJustDecodeBounds = true;
        options.inDensity = 1;
        options.inTargetDensity = 1;
        options.inScaled = false;
    }

    /**
     * Sets up {@code options} correctly to decode image.
     *
     * @param options Bitmap factory inOptions.
     * @param outWidth          The desired width of the result image.
     * @param outHeight         The desired height of the result image.
     * @param rot               The rotation that a decoded bitmap should be in.
     * @param cfg               The desired bitmap config.
     * @param bitmapWidth       The width of the decoded bitmap.
     * @param bitmapHeight      The height of the decoded bitmap.
     * @param ret               When this method returns, this Size will contain the width and
     *                          height of a scaled Bitmap, depending on the rotation.
     */
    private void initOptionsForDecodingImage(Options options,
            int outWidth, int outHeight, int rot, Config cfg,
            int bitmapWidth, int bitmapHeight, Size ret) {
        if(rot == Constants.ROTATION_90 || rot == Constants.ROTATION_270) {
            // The image will be rotated afterwards, so swap the requested width and height.
            int tmp = outWidth;
            outWidth = outHeight;
            outHeight = tmp;
        }

        // options.outWidth and outHeight still hold the file size from the bounds pass.
        options.inSampleSize = ImageIOUtil.getAppropriateSampling(outWidth, outHeight,
                options.outWidth, options.outHeight);
        int inWidth = ImageIOUtil.getDownsampledSize(options.outWidth, options.inSampleSize);
        int inHeight = ImageIOUtil.getDownsampledSize(options.outHeight, options.inSampleSize);

        // Calculate the size of the provided output size
        // NOTE: MIGHT NOT BE EQUAL TO OUT_WIDTH AND OUT_HEIGHT!
        ImageIOUtil.getDestinationScaledWidthHeight(inWidth, inHeight,
                outWidth, outHeight, ret);
        outWidth = ret.mWidth;
        outHeight = ret.mHeight;

        // BitmapFactory scales by inTargetDensity / inDensity, here the longer output side over
        // the longer subsampled side, never above 1. If a 4000x3000 file is sampled by 2 to
        // 2000x1500 and the output is 1000x750, the densities are 2000 and 1000, a scale of 0.5.
        options.inDensity = Math.max(inWidth, inHeight);
        options.inTargetDensity = Math.min(options.inDensity, Math.max(outWidth, outHeight));

        options.inJustDecodeBounds = false;
        // Scaling is switched off when the ratio is exactly 1.
        options.inScaled = options.inDensity != options.inTargetDensity;

        options.inPreferredConfig = cfg;
    }

    /**
     * The stream is rewound after the bounds pass so the next reader starts at the beginning. The
     * mark only holds for IMAGE_HEADER_MAX_SIZE bytes.
     */
    private void decodeBounds(String filePath, byte[] data, InputStream bis, Options options) throws IOException {
        // Decode the image specified
        if (filePath != null) {
            BitmapFactory.decodeFile(filePath, options);
        } else if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else if (bis != null) {
            bis.mark(IMAGE_HEADER_MAX_SIZE);
            BitmapFactory.decodeStream(bis, null, options);
            // Rewind the stream, since we've messed with the read position
            bis.reset();
        } else {
            throw new IllegalArgumentException("File, byte array and stream can't all be null.");
        }
    }

    /**
     * Returns decoder data stored in a thread local storage.
     *
     * @return The thread local storage object
     */
    private DecoderData getDecoderData() {
        // Created lazily on a thread's first read and kept for the life of the thread.
        DecoderData ret = mDecoderTLS.get();
        if(ret == null) {
            ret = new DecoderData();
            mDecoderTLS.set(ret);
        }
        return ret;
    }

    /**
     * Parses and returns rotation for the image specified.
     * If the rotation has been specified (e.g. if it's non -1) it will be wired through. If an camera
     * image is specified in {@code data} and the rotation is set to -1 then EXIF will be decoded.
     *
     * @param rotation  Rotation provided by the caller
     * @param filePath  File path to the image, {@code data} or {@code bis} need to be specified
     * @param data      Encoded image in byteform, {@code filePath} or {@code bis} need to be specified
     * @param bis       Encoded image in a memory stream, {@code filePath} or {@code data} need to be specified
     */
    private int parseRotation(int rotation, String filePath, byte[] data, InputStream bis) {
        // Only -1 triggers EXIF parsing, and an IOException there gives 0. Any other value is
        // passed through unchecked.
        int rot = rotation;
        if (rot == Constants.ROTATION_AUTO) {
            rot = Constants.ROTATION_0;
            try {
                rot = readExifRotation(filePath, data, bis);
            } catch (IOException ignore) {
            }
        }
        return rot;
    }

    /**
     * Converts and returns the contents of the inputStream as a byte array.
     *
     * @param inputStream The inputStream containing the data.
     * @return The data in the inputStream as a byte array.
     */
    private static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        // Reads to end of stream; only the output buffer is closed here, not the caller's stream.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[STREAM_BUFFER_SIZE];
            int length;

            while((length = bufferedInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }

            return byteArrayOutputStream.toByteArray();
        } finally {
            byteArrayOutputStream.close();
        }
    }

    private int readExifRotation(String filePath, byte[] data, InputStream bis)
            throws IOException
    {
        ReusableBufferedInputStream reusableBis = getDecoderData()
                .mReusableBufferedInputStream;
        InputStream is = null;
        int rot;
        try {
            rot = 0;

            JPEGExifDecoder exifDecoder = getDecoderData().mExifDecoder;

            if (filePath != null) {
                reusableBis.init(PicnicIO.openRead(filePath));
                is = reusableBis;
            } else if (data != null) {
                reusableBis.init(new ByteArrayInputStream(data));
                is = reusableBis;
            } else if (bis != null) {
                is = bis;
            } else {
                throw new IllegalArgumentException("File, byte array and stream can't all be null.");
            }

            // Marked so the caller's stream can be rewound in the finally block.
            is.mark(IMAGE_HEADER_MAX_SIZE);
            int[] headerData = new int[3];
            // Index 2 receives the rotation; a negative value leaves it at 0.
            if(exifDecoder.decodeHeader(is, headerData, JPEGExifDecoder.PARSE_OPTIONS_ROTATION)
                    && headerData[2] >= 0) {
                rot = headerData[2];
            }
        } finally {
            if (is != null) {
                // Streams opened here are closed; a caller's stream is rewound instead.
                if (bis == null) {
                    // The stream was opened here, so close it
                    is.close();
                } else {
                    // Rewind the caller's stream
                    is.reset();
                }
            }
        }
        return rot;
    }
}
