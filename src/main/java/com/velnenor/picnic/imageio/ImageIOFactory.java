package com.velnenor.picnic.imageio;

import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.MemoryLimiter;
import com.velnenor.picnic.util.NativeLibraryLoader;

/**
 * Creates loaders and savers, ensuring that they are all of the same type.
 */
public class ImageIOFactory {
    /**
     * Used to specify the default, JPEG using, loaders and savers. Falls back to
     * BitmapFactory based ones if the native decoder library can't be loaded.
     */
    public static final int TYPE_DEFAULT = 1;

    private final int mType;
    private final MemoryLimiter mMemoryLimiter;

    /**
     * Creates a new ImageIOFactory of the given type.
     * @param type The type of ImageIOFactory to construct. One of the TYPE_ constants.
     */
    public ImageIOFactory(int type) {
        this(type, null);
    }

    /**
     * Creates a new ImageIOFactory of the given type.
     * @param type The type of factory to construct.
     * @param limiter The memory limiter to use for all ImageInput objects if needed.
     */
    public ImageIOFactory(int type, MemoryLimiter limiter) {
        mType = type;
        mMemoryLimiter = limiter;
    }

    /**
     * Creates an ImageCacheIO of the correct type. This should reflect the type of
     * thumbnails returned by your ImageIO.
     * @param pool The pool to use for decoded images.
     * @param compressionQuality The thumbnail quality to use when saving.
     * @return An ImageCacheIO instance.
     */
    public ImageCacheIO createCacheIO(DecodedImageImplMemoryPool pool, int compressionQuality) {
        ImageCacheIO ret = null;
        switch (mType) {
            case TYPE_DEFAULT:
                if (NativeLibraryLoader.loadDecoderLib()) {
                    ret = new ImageCacheIOJPEG(pool, compressionQuality);
                } else {
                    ret = new ImageCacheIOBitmapFactory(pool, compressionQuality);
                }
                break;
        }
        return ret;
    }


    /**
     * Creates an ImageCacheIO of the correct type. This should reflect the type of
     * thumbnails returned by your ImageIO.
     * @param compressionQuality The thumbnail quality to use when saving
     * @return An ImageCacheIO instance.
     */
    public ImageCacheIO createCacheIO(int compressionQuality) {
        ImageCacheIO ret = null;
        switch (mType) {
            case TYPE_DEFAULT:
                if (NativeLibraryLoader.loadDecoderLib()) {
                    ret = new ImageCacheIOJPEG(compressionQuality);
                } else {
                    ret = new ImageCacheIOBitmapFactory(compressionQuality);
                }
                break;
        }
        return ret;
    }

    /**
     * Creates an ImageFileInput of the correct type.
     * @param pool The memory pool to use.
     * @return The ImageFileInput object.
     */
    public ImageFileInput createFileIO(DecodedImageImplMemoryPool pool) {
        ImageIOMulti imageIO = null;
        switch (mType) {
            case TYPE_DEFAULT:
                if (NativeLibraryLoader.loadDecoderLib()) {
                    ImageFileInput[] ioArr = new ImageFileInput[] {
                            new ImageIOJPEG(pool, mMemoryLimiter),
                            new ImageIOBitmapFactory(pool, mMemoryLimiter),
                            new ImageIOVideo(pool)};
                    imageIO = new ImageIOMulti(ioArr);
                } else {
                    ImageFileInput[] ioArr = new ImageFileInput[] {
                            new ImageIOBitmapFactory(pool, mMemoryLimiter),
                            new ImageIOVideo(pool)};
                    imageIO = new ImageIOMulti(ioArr);
                }
                break;
        }
        return imageIO;
    }

    /**
     * Creates an ImageFileInput of the correct type. This version will not use any memory pool.
     * @return The ImageFileInput object.
     */
    public ImageFileInput createFileIO() {
        ImageIOMulti imageIO = null;
        switch (mType) {
            case TYPE_DEFAULT:
                if (NativeLibraryLoader.loadDecoderLib()) {
                    ImageFileInput[] ioArr = new ImageFileInput[] {
                            new ImageIOJPEG(), new ImageIOBitmapFactory(), new ImageIOVideo()};
                    imageIO = new ImageIOMulti(ioArr);
                } else {
                    ImageFileInput[] ioArr = new ImageFileInput[] {
                            new ImageIOBitmapFactory(), new ImageIOVideo()};
                    imageIO = new ImageIOMulti(ioArr);
                }
                break;
        }
        return imageIO;
    }
}
