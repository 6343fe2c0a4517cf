/*
 * Stores decoded images in a cache stream and reads them back, using Android's Bitmap.compress to
 * write and a BitmapFactoryHelper to decode. Beside the compressed bytes it keeps a string
 * metadata map holding a format version, an encoder id, the source width and height, and the
 * source rotation. write fills that map before compressing. read checks the version and encoder id
 * before touching the stream, so entries from another format version or encoder fail with an
 * IOException instead of being misread. It then turns the requested rotation into one relative to
 * the rotation stored at write time.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The simplest, BitmapFactory based, implementation of {@link ImageCacheIO}. Compresses
 * using the Bitmap.compress functions and uses BitmapFactory for decompression.
 */
public class ImageCacheIOBitmapFactory implements ImageCacheIO {

    /**
     * Does all the decoding in read; whether it gets a pool depends on which constructor was used.
     */
    private final BitmapFactoryHelper mBitmapFactoryHelper;
    /**
     * Handed unchanged to Bitmap.compress; Android ignores it when the output format is PNG.
     */
    private final int mThumbnailQuality;

    public ImageCacheIOBitmapFactory(int quality) {
        mThumbnailQuality = quality;
        mBitmapFactoryHelper = new BitmapFactoryHelper(null, null);
    }

    public ImageCacheIOBitmapFactory(DecodedImageImplMemoryPool pool, int quality) {
        mThumbnailQuality = quality;
        mBitmapFactoryHelper = new BitmapFactoryHelper(pool);
    }

    @Override
    public DecodedImageImpl read(InputStream stream, int inWidth, int inHeight, Bitmap.Config config,
                                 int rotation, int flags, Map<String, String> metadata)
            throws IOException {
        // Both version and encoder id must match exactly, and both are checked before any bytes
        // are decoded.
        int magicVersion = readIntOrThrow(metadata, KEY_MAGIC_VERSION);
        if (magicVersion != MAGIC_VERSION) {
            throw new IOException("Found version mismatch when trying to read data.");
        }

        int encoderVersion = readIntOrThrow(metadata, KEY_ENCODER);
        if (encoderVersion != ENCODER_VERSION_BITMAPFACTORY) {
            throw new IOException("This file was encoded with another type of encoder.");
        }

        int sourceWidth = readIntOrThrow(metadata, KEY_SOURCE_WIDTH);
        int sourceHeight = readIntOrThrow(metadata, KEY_SOURCE_HEIGHT);
        int cachedRotation = readIntOrThrow(metadata, KEY_ROTATION);

        // -1 means the rotation is unknown and is passed on as is
        int targetRotation = rotation;
        // Otherwise the requested rotation is made relative to the stored one, e.g. stored 90 and
        // requested 0 gives 270.
        if (targetRotation != Constants.ROTATION_AUTO) {
            targetRotation = getRotationDifference(cachedRotation, rotation);
        }

        DecodedImageImpl ret = mBitmapFactoryHelper.read(stream, inWidth, inHeight, config,
                                                         targetRotation, false);
        // The bitmap keeps its decoded size, but the source size and rotation come from metadata,
        // so callers see the original image's properties rather than the thumbnail's.
        ret.init(ret.getWidth(), ret.getHeight(), sourceWidth, sourceHeight, cachedRotation);
        BitmapUtil.setDefaultDensity(ret.getData());
        return ret;
    }

    @Override
    public void write(OutputStream stream, DecodedImage image, int hintFlags,
                      Map<String, String> outMetadata) throws IOException {
        // Bit 2 of the hint flags selects lossless PNG so the alpha channel survives; without it
        // JPEG is used and any transparency is lost.
        boolean hasAlpha = (hintFlags & 2) != 0;
        // Metadata is filled before compressing, so if compress fails the map already holds these
        // entries when the exception is thrown.
        writeInt(outMetadata, KEY_MAGIC_VERSION, MAGIC_VERSION);
        writeInt(outMetadata, KEY_ENCODER, ENCODER_VERSION_BITMAPFACTORY);
        writeInt(outMetadata, KEY_SOURCE_WIDTH, image.getSourceWidth());
        writeInt(outMetadata, KEY_SOURCE_HEIGHT, image.getSourceHeight());
        writeInt(outMetadata, KEY_ROTATION, image.getSourceRotation());

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        if (hasAlpha) {
            compressFormat = Bitmap.CompressFormat.PNG;
        }

        // compress reports failure through its return value rather than by throwing, so the false
        // result is turned into an IOException carrying the size and config.
        boolean success = image.getData().compress(compressFormat, mThumbnailQuality, stream);
        if (!success) {
            throw new IOException("Could not compress bitmap of size " +
                                  image.getWidth() + "x" + image.getHeight() +
                                  ", Configuration " + image.getData().getConfig());
        }
    }

    /**
     * The result lies in 0..359 when both inputs do; e.g. from 270 to 90 gives -180 + 360 = 180.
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
     * A missing value and a non-numeric value both end up as an IOException naming the key.
     */
    private int readIntOrThrow(Map<String, String> metadata, String key) throws IOException {
        Integer ret = readInt(metadata, key);
        if (ret == null) {
            throw new IOException("Invalid format: " + key + " is invalid.");
        }
        return ret;
    }

    /**
     * Returns null when the key is absent or its value does not parse as an int, e.g. "12a" or
     * "99999999999".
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
     * Written into every entry and compared on read; the JPEG cache IO writes the same key names
     * but with encoder id 1, which this reader rejects.
     */
    private static final int MAGIC_VERSION = 4;
    private static final int ENCODER_VERSION_BITMAPFACTORY = 2;

    private static final String KEY_ENCODER        = "_ENCODER";
    private static final String KEY_MAGIC_VERSION  = "_VERSION";
    private static final String KEY_SOURCE_WIDTH   = "_SOURCE_WIDTH";
    private static final String KEY_SOURCE_HEIGHT  = "_SOURCE_HEIGHT";
    private static final String KEY_ROTATION       = "_ROTATION";
}
