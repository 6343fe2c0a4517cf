/*
 * Exposes one named image domain as a thin adapter over a shared FileCacheSpaceProvider: each call
 * is forwarded to the provider, and image operations add this domain's name. Lifecycle and
 * transaction calls carry no name, so nothing here scopes them to this domain.
 */
package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;

import java.util.List;
import java.util.Map;

class FileImageMetadataDomain implements ImageMetadataDomain {
    private final FileCacheSpaceProvider mFileCacheSpaceProvider;
    private final String mName;
    public FileImageMetadataDomain(FileCacheSpaceProvider fileCacheSpaceProvider, String name) {
        mFileCacheSpaceProvider = fileCacheSpaceProvider;
        mName = name;
    }

    @Override
    public void open() throws PicnicException {
        mFileCacheSpaceProvider.open();
    }

    @Override
    public void beginTransaction() throws PicnicException {
        mFileCacheSpaceProvider.beginTransaction();
    }

    /**
     * Records nothing; endTransaction is forwarded whether or not this was called.
     */
    @Override
    public void setTransactionSuccessful() { }

    @Override
    public void endTransaction() throws PicnicException {
        mFileCacheSpaceProvider.endTransaction();
    }

    @Override
    public void close() {
        mFileCacheSpaceProvider.close();
    }

    /**
     * The local path, size and metadata are handed to the provider along with the write value and
     * this domain's name; nothing is kept in this object.
     */
    @Override
    public void put(ImageWriteValue imageRecord, String localPath, long fileSize, Map<String,String> metadata) throws PicnicException {
        mFileCacheSpaceProvider.putImage(mName, imageRecord, localPath, fileSize, metadata);
    }

    @Override
    public void remove(String key) throws PicnicException {
        mFileCacheSpaceProvider.deleteImage(mName, key);
    }

    @Override
    public ImageDataRecord get(String key) throws PicnicException {
        return mFileCacheSpaceProvider.getImage(mName, key);
    }

    @Override
    public List<ImageDataRecord> list() throws PicnicException {
        return mFileCacheSpaceProvider.listImages(mName);
    }

    @Override
    public void purge() throws PicnicException {
        mFileCacheSpaceProvider.purgeImages(mName);
    }

    @Override
    public void flush() {
        mFileCacheSpaceProvider.flushImages(mName);
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        return mFileCacheSpaceProvider.getTotalDiskSizeForImages(mName);
    }

    @Override
    public List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException {
        return mFileCacheSpaceProvider.getOldestImages(mName, maxNumImages);
    }

    /**
     * The record must be a FileImageDataRecord; any other ImageDataRecord implementation fails the
     * cast with ClassCastException.
     */
    @Override
    public void updateLastAccess(ImageDataRecord record) throws PicnicException {
        mFileCacheSpaceProvider.updateLastAccess((FileImageDataRecord) record);
    }

    /**
     * Unlike the other lookups, this one passes no domain name, only the image key and the file
     * name.
     */
    @Override
    public boolean fileExists(String imageKey, String fileName) {
        return mFileCacheSpaceProvider.fileExists(imageKey, fileName);
    }
}
