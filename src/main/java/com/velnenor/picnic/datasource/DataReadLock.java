package com.velnenor.picnic.datasource;

import java.io.InputStream;
import java.util.Map;

/**
 * Keeps a piece of source or cached data readable until {@link #close()}.
 */
public interface DataReadLock {

    InputStream getInput();

    /**
     * @return the file holding the data, or null if it is not a file.
     */
    String getFileName();

    String getMimeType();

    /**
     * @return the validation info of the data (file date, HTTP tags and expiry), or null.
     */
    Map<String, String> getFileMetadata();

    void close();
}
