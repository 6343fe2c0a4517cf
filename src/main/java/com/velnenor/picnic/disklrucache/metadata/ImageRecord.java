package com.velnenor.picnic.disklrucache.metadata;

/**
 * The source image shared by a key's stored data and thumbnails.
 */
public interface ImageRecord {

    String getKey();

    String getUri();

    Integer getWidth();

    Integer getHeight();

    String getDomain();

    String getMimeType();
}
