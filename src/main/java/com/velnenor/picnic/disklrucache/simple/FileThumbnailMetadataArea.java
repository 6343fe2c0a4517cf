/*
 * Exposes one named thumbnail area as a thin adapter over a shared FileCacheSpaceProvider,
 * forwarding each call and adding the area name where the provider takes one. Lifecycle and
 * transaction calls carry no name, and neither do fileExists and single-record removal, so nothing
 * here scopes those to this area. Records passed back in must be FileThumbnailRecord instances,
 * because they are cast before forwarding.
 */
package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class FileThumbnailMetadataArea implements ThumbnailMetadataArea {
    private final FileCacheSpaceProvider mFileCacheSpaceProvider;
    private final String mName;

    public FileThumbnailMetadataArea(FileCacheSpaceProvider fileCacheSpaceProvider, String name) {
        mFileCacheSpaceProvider = fileCacheSpaceProvider;
        mName = name;
    }

    @Override
    public boolean fileExists(String imageKey, String fileName) {
        return mFileCacheSpaceProvider.fileExists(imageKey, fileName);
    }

    @Override
    public ThumbnailRecord find(ThumbnailSearchValue entry) throws PicnicException {
        return mFileCacheSpaceProvider.findThumbnail(mName, entry);
    }

    @Override
    public long getNumThumbnails() throws PicnicException {
        return mFileCacheSpaceProvider.getNumThumbnails(mName);
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        return mFileCacheSpaceProvider.getTotalDiskSizeForThumbnails(mName);
    }

    @Override
    public List<ThumbnailRecord> list(String imageKey) throws PicnicException {
        // Listing per image key is not supported; always empty
        return new ArrayList<>();
    }

    @Override
    public synchronized List<ThumbnailRecord> list() throws PicnicException {
        return mFileCacheSpaceProvider.listThumbnails(mName);
    }

    @Override
    public void close() {
        mFileCacheSpaceProvider.close();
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
    public void setTransactionSuccessful() {
    }

    @Override
    public void endTransaction() throws PicnicException {
        mFileCacheSpaceProvider.endTransaction();
    }

    /**
     * The area name is added; the path, size and metadata pass through unchanged.
     */
    @Override
    public ThumbnailRecord put(ThumbnailWriteValue entry, String path, long size, Map<String, String> metadata) throws PicnicException {
        return mFileCacheSpaceProvider.putThumbnail(mName, entry, path, size, metadata);
    }

    @Override
    public FileThumbnailRecord get(ThumbnailWriteValue entry) throws PicnicException {
        return mFileCacheSpaceProvider.getThumbnail(mName, entry);
    }

    @Override
    public void updateLastAccess(ThumbnailRecord entry) throws PicnicException {
        // A ThumbnailRecord of any other class fails here with ClassCastException.
        mFileCacheSpaceProvider.updateLastAccess((FileThumbnailRecord)entry);
    }

    /**
     * Removes by image key within this area, unlike remove(ThumbnailRecord), which passes only the
     * record.
     */
    @Override
    public void remove(String key) throws PicnicException {
        mFileCacheSpaceProvider.deleteThumbnails(mName, key);
    }

    @Override
    public void remove(ThumbnailRecord record) throws PicnicException {
        mFileCacheSpaceProvider.deleteThumbnail((FileThumbnailRecord) record);
    }

    @Override
    public void purge() throws PicnicException {
        mFileCacheSpaceProvider.purgeThumbnails(mName);
    }

    @Override
    public void flush() {
        mFileCacheSpaceProvider.flushThumbnails(mName);
    }

    /**
     * The age ordering and the limit are left to the provider; this class does no sorting.
     */
    @Override
    public List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException {
        return mFileCacheSpaceProvider.getOldestThumbnails(mName, maxNumImages);
    }

    /**
     * Updates one record at a time through the single-record overload; if one call throws, the
     * loop stops and the calls already made are not undone here.
     */
    @Override
    public void updateLastAccess(List<ThumbnailRecord> records) throws PicnicException {
        for (ThumbnailRecord record : records) {
            updateLastAccess(record);
        }
    }
}
