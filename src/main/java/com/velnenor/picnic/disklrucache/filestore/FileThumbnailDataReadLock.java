/*
 * Pairs an already opened input stream with the metadata record it was opened for, so a reader can
 * consume the thumbnail bytes while asking for the file name, MIME type and metadata map, each
 * read from the record on every call.
 */
package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class FileThumbnailDataReadLock implements ThumbnailReadLock {
    private final InputStream mStream;
    private final ThumbnailRecord mRecord;

    public FileThumbnailDataReadLock(ThumbnailRecord record, InputStream input) {
        mRecord = record;
        mStream = input;
    }

    @Override
    public InputStream getInput() {
        return mStream;
    }

    @Override
    public String getFileName() {
        return mRecord.getFile();
    }

    @Override
    public void close() {
        try {
            mStream.close();
        } catch (IOException ignored) { }
    }

    @Override
    public String getMimeType() {
        return mRecord.getImageRecord().getMimeType();
    }

    @Override
    public Map<String, String> getFileMetadata() {
        return mRecord.getMetadata();
    }

    @Override
    public ThumbnailRecord getRecord() {
        return mRecord;
    }
}
