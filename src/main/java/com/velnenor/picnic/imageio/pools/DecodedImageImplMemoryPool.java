package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

/**
 * A pool of decoded images whose bitmaps are reused.
 */
public interface DecodedImageImplMemoryPool {

    /**
     * @return an image whose bitmap holds at least width x height in the given config.
     */
    DecodedImageImpl get(int width, int height, Bitmap.Config config);

    void recycle(DecodedImageImpl image);

    void clear();
}
