package com.velnenor.picnic.disklrucache.cachepolicy;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;

import java.util.List;

/**
 * A cache an {@link ImageCachePolicy} can measure and shrink.
 */
public interface PolicyControlledImageCache {

    long getTotalDiskSize() throws PicnicException;

    /**
     * @return up to maxNumImages images, least recently used first.
     */
    List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException;

    /**
     * @return false if the image could not or may not be removed.
     */
    boolean remove(CachedImage image) throws PicnicException;
}
