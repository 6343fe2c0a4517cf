/*
 * Hands out a DataReadLock's data as an ordinary InputStream. Reads pass straight through to the
 * wrapped stream, and closing it closes the lock and may also close the wrapped stream.
 */
package com.velnenor.picnic.datasource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper that releases the lock when closed.
 */
public class ReadLockInputStream extends FilterInputStream {

    private final DataReadLock mLock;

    /**
     * False by default, so close only closes the lock and leaves the wrapped stream to whatever
     * the lock does.
     */
    private final boolean mCloseInputStream;

    public ReadLockInputStream(DataReadLock lock, InputStream stream) {
        super(stream);
        mLock = lock;
        mCloseInputStream = false;
    }

    public ReadLockInputStream(DataReadLock lock, InputStream stream, boolean closeInputStream) {
        super(stream);
        mLock = lock;
        mCloseInputStream = closeInputStream;
    }


    public void close() throws IOException {
        try {
            if (mLock != null) {
                mLock.close();
            }
        } finally {
            // This runs in finally, so the wrapped stream is still closed when the lock's close
            // throws.
            if (mCloseInputStream) {
                super.close();
            }
        }
    }
}
