package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.ReadableThumbnailArea;
import com.velnenor.picnic.disklrucache.WritableAreaProvider;

import java.util.Collection;

/**
 * The disk cache as a whole: its image domains and thumbnail areas, searched and written as one.
 */
public interface ImageAndThumbnailCache extends WritableAreaProvider, ReadableThumbnailArea {

    ImageCacheDomain addImageDomain(String name, CacheDirectorySelector directory,
            long maxSizeInBytes);

    ImageCacheDomain getImageDomain(String name);

    ReadWriteThumbnailArea addThumbnailArea(String name, CacheDirectorySelector directory,
            ImageCacheSpace cacheSpace);

    ReadWriteThumbnailArea getThumbnailArea(String name);

    CacheQueryResult query(CacheQuery query) throws PicnicException;

    /**
     * Removes the key's thumbnails and images.
     */
    void remove(String key) throws PicnicException;

    void removeThumbnails(String key) throws PicnicException;

    void flush();

    void purge() throws PicnicException;

    /**
     * @return true once the index of the cache is held in memory.
     */
    boolean isInMemory();

    boolean isReadOnly();

    Collection<String> getImageDomainNames();

    Collection<String> getThumbnailAreaNames();
}
