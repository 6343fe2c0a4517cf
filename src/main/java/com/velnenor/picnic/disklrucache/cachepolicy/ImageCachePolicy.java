package com.velnenor.picnic.disklrucache.cachepolicy;

import com.velnenor.picnic.disklrucache.metadata.CachedImage;

/**
 * Decides which images a cache drops, following its opens, adds, removes and purges.
 */
public interface ImageCachePolicy {

    void onOpen(PolicyControlledImageCache cache);

    void onClose(PolicyControlledImageCache cache);

    void onAdd(PolicyControlledImageCache cache, CachedImage image);

    void onRemove(PolicyControlledImageCache cache, CachedImage image);

    void onPurge(PolicyControlledImageCache cache);
}
