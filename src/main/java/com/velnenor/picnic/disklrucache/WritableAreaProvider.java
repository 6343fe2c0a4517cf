package com.velnenor.picnic.disklrucache;

/**
 * Chooses where a thumbnail is written.
 */
public interface WritableAreaProvider {

    /**
     * @return the area for the thumbnail, or null if none takes it.
     */
    WritableThumbnailArea findThumbnailWriteArea(ThumbnailWriteValue value);
}
