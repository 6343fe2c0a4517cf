package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

/**
 * The key and sizes by which decoded images are cached and pooled in memory.
 */
public interface ImageDescription {

    String getCacheKey();

    int getKeyWidth();

    int getKeyHeight();

    Bitmap.Config getKeyConfig();

    int getKeyRotation();

    int getAllocatedWidth();

    int getAllocatedHeight();

    boolean hasSourceDimensions();

    int getSourceWidth();

    int getSourceHeight();
}
