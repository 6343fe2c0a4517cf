package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

/**
 * Finds and opens cached thumbnails.
 */
public interface ReadableThumbnailArea {

    /**
     * @return a lock on the best thumbnail for the search, or null if none fits.
     */
    ThumbnailReadLock findAndLock(ThumbnailSearchValue search) throws PicnicException;

    /**
     * @return a lock on the record's thumbnail, or null if it cannot be opened.
     */
    ThumbnailReadLock lock(ThumbnailRecord record) throws PicnicException;

    /**
     * Records that the locked thumbnail was used, for the LRU order.
     */
    void updateLastAccess(ThumbnailReadLock lock) throws PicnicException;

    void open() throws PicnicException;

    void close();

    String getAreaName();
}
