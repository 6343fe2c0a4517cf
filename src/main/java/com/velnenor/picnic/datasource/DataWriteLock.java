package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;

import java.io.OutputStream;
import java.util.Map;

/**
 * A cache entry being written: it becomes visible on {@link #commit(Map)}, or is dropped on
 * {@link #abort()}.
 */
public interface DataWriteLock {

    OutputStream getOutput();

    /**
     * @return the file being written, or null if it is not a file.
     */
    String getOutputFile();

    /**
     * Stores the written data with the given metadata (may be null).
     */
    CachedImage commit(Map<String, String> metadata) throws PicnicException;

    void abort();
}
