package com.velnenor.picnic.disklrucache.metadata;

import java.util.Map;

/**
 * A file in the disk cache: a stored image or thumbnail.
 */
public interface CachedImage {

    /**
     * @return the absolute path of the file.
     */
    String getFile();

    /**
     * @return the file's size in bytes.
     */
    Long getSize();

    Long getLastAccessTime();

    ImageRecord getImageRecord();

    Map<String, String> getMetadata();
}
