package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;

/**
 * Stores thumbnails.
 */
public interface WritableThumbnailArea {

    /**
     * @return a lock to write the thumbnail through, or null while the storage is detached.
     */
    DataWriteLock write(ThumbnailWriteValue value) throws PicnicException;
}
