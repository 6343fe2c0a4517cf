/*
 * Bundles an input stream with a file name, MIME type and metadata map, and hands each back
 * unchanged through the DataReadLock getters. Closing the lock closes the stream.
 */
package com.velnenor.picnic.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class FileDataReadLock implements DataReadLock {

    private final String mFilename;

    private final String mMimeType;

    private final InputStream mStream;

    private final Map<String, String> mMetadata;

    public FileDataReadLock(String filename, InputStream stream, String mimeType,
            Map<String, String> metadata) {
        super();
        mFilename = filename;
        mMimeType = mimeType;
        mMetadata = metadata;
        mStream = stream;
    }

    public InputStream getInput() {
        return mStream;
    }

    public String getFileName() {
        return mFilename;
    }

    /**
     * Expects a non-null stream. Any IOException from closing is swallowed, so callers never see a
     * close failure.
     */
    public void close() {
        try {
            mStream.close();
        } catch (IOException e) {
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
