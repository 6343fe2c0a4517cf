package com.velnenor.picnic;

import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;

/**
 * Follows the changes of an image cache domain, and may veto removals.
 */
public interface ImageCacheDomainMonitor {

    boolean canRemove(ImageCacheDomain domain, ImageDataRecord record);

    void onAdd(ImageCacheDomain domain, ImageDataRecord record);

    void onRemove(ImageCacheDomain domain, ImageDataRecord record);

    void onPurge(ImageCacheDomain domain);
}
