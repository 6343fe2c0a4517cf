package com.velnenor.picnic.disklrucache.metadata;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.PicnicException;

/**
 * Keeps the metadata (index) of a disk cache: its image domains and thumbnail areas.
 */
public interface CacheMetadataProvider {

    /**
     * @param name the domain's name, or null for a view over all domains.
     */
    ImageMetadataDomain createImageDomain(String name);

    /**
     * @param name the area's name, or null for a view over all areas.
     */
    ThumbnailMetadataArea createThumbnailArea(String name);

    CacheQueryResult query(CacheQuery query) throws PicnicException;

    boolean isInMemory();

    void open() throws PicnicException;

    void close();
}
