package com.velnenor.picnic.disklrucache.metadata;

/**
 * A stored source image of a domain.
 */
public interface ImageDataRecord extends CachedImage {

    String getDomain();

    Long getExpiresAt();
}
