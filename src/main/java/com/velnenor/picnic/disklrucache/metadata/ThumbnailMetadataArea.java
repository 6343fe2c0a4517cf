/*
 * Declares what a disk cache keeps about the thumbnails of one area, in the shape of an image
 * domain with size-aware lookup added: get matches a write value, find matches a search value, and
 * records can be listed, removed and access-stamped per key, per record or in bulk.
 */
package com.velnenor.picnic.disklrucache.metadata;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;

import java.util.List;
import java.util.Map;

/**
 * The metadata of a thumbnail area.
 */
public interface ThumbnailMetadataArea {

    void open() throws PicnicException;

    void close();

    void beginTransaction() throws PicnicException;

    void setTransactionSuccessful();

    void endTransaction() throws PicnicException;

    /**
     * Returns a ThumbnailRecord, where the image domain's put returns nothing.
     */
    ThumbnailRecord put(ThumbnailWriteValue value, String localPath, long fileSize,
            Map<String, String> metadata) throws PicnicException;

    /**
     * @return the record the value would replace, or null.
     */
    ThumbnailRecord get(ThumbnailWriteValue value) throws PicnicException;

    /**
     * @return the best record for the search, or null.
     */
    ThumbnailRecord find(ThumbnailSearchValue search) throws PicnicException;

    void remove(String key) throws PicnicException;

    void remove(ThumbnailRecord record) throws PicnicException;

    List<ThumbnailRecord> list(String key) throws PicnicException;

    List<ThumbnailRecord> list() throws PicnicException;

    void purge() throws PicnicException;

    void flush();

    long getTotalDiskSize() throws PicnicException;

    long getNumThumbnails() throws PicnicException;

    List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException;

    void updateLastAccess(ThumbnailRecord record) throws PicnicException;

    /**
     * A list overload of updateLastAccess, for stamping several records in one call.
     */
    void updateLastAccess(List<ThumbnailRecord> records) throws PicnicException;

    boolean fileExists(String key, String fileName) throws PicnicException;
}
