/*
 * Wraps an input stream with a MIME type and metadata map but no file name, so getFileName always
 * returns null. Closing the lock releases the stream once.
 */
package com.velnenor.picnic.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class InputStreamDataReadLock implements DataReadLock {

    private InputStream mStream;

    private final String mMimeType;

    private final Map<String, String> mMetadata;

    public InputStreamDataReadLock(InputStream stream, String mimeType,
            Map<String, String> metadata) {
        super();
        mStream = stream;
        mMimeType = mimeType;
        mMetadata = metadata;
    }

    public InputStream getInput() {
        return mStream;
    }

    public String getFileName() {
        return null;
    }

    /**
     * The null check skips repeated calls and locks built with a null stream. Clearing the field
     * afterwards makes getInput return null. IOException is swallowed.
     */
    public void close() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
            }
            mStream = null;
        }
    }

    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public Map<String, String> getFileMetadata() {
        return mMetadata;
    }
}
