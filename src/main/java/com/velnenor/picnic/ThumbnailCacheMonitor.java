package com.velnenor.picnic;

import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

/**
 * Follows the changes of a thumbnail area, and may veto removals.
 */
public interface ThumbnailCacheMonitor {

    boolean canRemoveThumbnail(ReadWriteThumbnailArea area, ThumbnailRecord record);

    void onAdd(ReadWriteThumbnailArea area, ThumbnailRecord record);

    void onRemove(ReadWriteThumbnailArea area, ThumbnailRecord record);

    void onPurge(ReadWriteThumbnailArea area);
}
