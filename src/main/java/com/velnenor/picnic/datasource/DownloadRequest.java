package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;

/**
 * A download run by a {@link Downloader}.
 */
public interface DownloadRequest extends Runnable {

    /**
     * @return a lock on the downloaded data; the caller closes it.
     */
    DataReadLock getDownloadedData() throws PicnicException;

    void recycle();
}
