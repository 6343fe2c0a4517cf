package com.velnenor.picnic.disklrucache.metadata;

import android.graphics.Bitmap;

/**
 * A stored thumbnail of an area.
 */
public interface ThumbnailRecord extends CachedImage {

    /**
     * @return the key of the image the thumbnail was made from.
     */
    String getRecordKey();

    int getWidth();

    int getHeight();

    Bitmap.Config getQuality();

    String getArea();

    Long getOriginalFileDate();
}
