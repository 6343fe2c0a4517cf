/*
 * Declares what a disk cache keeps about the source images of one domain: opening and closing, a
 * transaction bracket, records stored, fetched, listed and removed by key, the total size, the
 * oldest images, and access-time updates.
 */
package com.velnenor.picnic.disklrucache.metadata;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;

import java.util.List;
import java.util.Map;

/**
 * The metadata of an image domain.
 */
public interface ImageMetadataDomain {

    void open() throws PicnicException;

    void close();

    void beginTransaction() throws PicnicException;

    void setTransactionSuccessful();

    void endTransaction() throws PicnicException;

    /**
     * Takes the file's local path and size along with the write value, the same two facts that
     * CachedImage exposes as getFile and getSize.
     */
    void put(ImageWriteValue value, String localPath, long fileSize, Map<String, String> metadata)
            throws PicnicException;

    void remove(String key) throws PicnicException;

    ImageDataRecord get(String key) throws PicnicException;

    List<ImageDataRecord> list() throws PicnicException;

    void purge() throws PicnicException;

    void flush();

    long getTotalDiskSize() throws PicnicException;

    List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException;

    void updateLastAccess(ImageDataRecord record) throws PicnicException;

    /**
     * @return true if the key has a record whose file has the given name.
     */
    boolean fileExists(String key, String fileName) throws PicnicException;
}
