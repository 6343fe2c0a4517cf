package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

/**
 * A lock on a cached thumbnail.
 */
public interface ThumbnailReadLock extends DataReadLock {

    ThumbnailRecord getRecord();
}
