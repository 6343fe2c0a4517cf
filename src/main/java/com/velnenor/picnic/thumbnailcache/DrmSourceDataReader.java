/*
 * Reads DRM-protected local files, with path support and stream opening going through the DRM
 * stream factory. The date used for validation comes from the native file call on the same path
 * with its file: prefix stripped. Anything not overridden comes from LocalSourceDataReader.
 */
package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads DRM protected local files through a {@link DrmStreamFactory}. Thumbnails are validated
 * by the file date, as the local reader does.
 */
class DrmSourceDataReader extends LocalSourceDataReader {

    private final DrmStreamFactory mFactory;

    public DrmSourceDataReader(DrmStreamFactory factory) {
        mFactory = factory;
    }

    @Override
    public boolean supportsPath(String path) {
        // With no factory nothing is supported, not even plain local paths. With a factory, both
        // the local paths the parent accepts and any path the factory calls DRM are taken.
        return mFactory != null && (super.supportsPath(path) || mFactory.isDrm(path));
    }

    @Override
    public boolean supportsDrm() {
        return true;
    }

    @Override
    public DataReadLock read(String path, String cacheKey, Cancellation cancellation,
            RequestParameterList params) throws IOException {
        InputStream stream = acquire(path);
        // Read after the stream is open, and stored with the lock as its validation key.
        long date = PicnicIO.lastModified(toFilePath(path));
        return new InputStreamDataReadLock(stream, mFactory.getMimeType(path),
                ValidationKey.createFileDate(date));
    }

    @Override
    public InputStream getSourceStream(String path, String cacheKey, RequestParameterList params)
            throws PicnicException {
        try {
            // An IOException is wrapped as an IO_ERROR PicnicException here, while read() lets it
            // through unwrapped.
            return acquire(path);
        } catch (IOException e) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Opening DRM file", e));
        }
    }

    private InputStream acquire(String path) throws IOException {
        InputStream stream = mFactory != null ? mFactory.acquireStream(path) : null;
        if (stream == null) {
            throw new IOException("No DRM stream for " + path);
        }
        return stream;
    }

    private static String toFilePath(String path) {
        // file:///a and file://a both name /a, as in LocalSourceDataReader.
        if (path.startsWith("file:///")) {
            return path.substring("file://".length());
        } else if (path.startsWith("file://")) {
            return path.substring("file://".length() - 1);
        }
        return path;
    }
}
