package com.velnenor.picnic.disklrucache;

import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.cachepolicy.PolicyControlledImageCache;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;

import java.io.InputStream;
import java.util.List;

/**
 * A named disk store of source images (such as downloaded originals), one entry per key.
 * open() and close() are counted: each open needs its own close.
 */
public interface ImageCacheDomain extends PolicyControlledImageCache {

    void open() throws PicnicException;

    void close();

    void remove(String key) throws PicnicException;

    DataWriteLock write(ImageWriteValue value) throws PicnicException;

    /**
     * @return the record of the key, or null if there is none.
     */
    ImageDataRecord get(String key) throws PicnicException;

    List<ImageDataRecord> list() throws PicnicException;

    /**
     * @return a stream on the record's file, or null if it cannot be opened.
     */
    InputStream openRead(ImageDataRecord record) throws PicnicException;

    void flush();

    void purge() throws PicnicException;

    void addMonitor(ImageCacheDomainMonitor monitor);

    String getDomainName();

    void updateLastAccess(ImageDataRecord record) throws PicnicException;
}
