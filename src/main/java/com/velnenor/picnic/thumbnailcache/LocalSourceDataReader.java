package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Local data reader to open files as streams.
 */
class LocalSourceDataReader implements SourceDataReader {

    public LocalSourceDataReader() {
    }

    /**
     * Validate a given path against the cached file date.
     *
     * @param sourcePath Path to the file.
     * @param domain Cache key of the source path.
     * @param contextValidationInfo Validation data map.
     * @param updateListener Optional update listener.
     *            For local files, we expect that validation and processing is quick, so we don't
     *            send anything in this.
     * @param cancellation To allow cancelling.
     * @param params Some optional parameters for special operation.
     *
     * @return 2 if the stored file date matches the file, 3 otherwise.
     */
    @Override
    public int validateSourceData(
            String sourcePath,
            String domain,
            Map<String, String> contextValidationInfo,
            SourceDataUpdateListener updateListener,
            Cancellation cancellation, RequestParameterList params) {

        // Starts as 3 so that a missing stored date counts the same as a changed file. Only an
        // exact timestamp match yields 2.
        int result = 3;

        Long dateMetadata = ValidationKey.getFileDate(contextValidationInfo);
        if (dateMetadata != null) {
            String fileName = checkPath(sourcePath);
            long dateFile = PicnicIO.lastModified(fileName);
            if (dateMetadata.longValue() == dateFile) {
                result = 2;
            }
        }

        return result;
    }


    /**
     * Check if the given path is supported.
     *
     * @param path Path to check.
     *
     * @return True if supported, false otherwise.
     */
    @Override
    public boolean supportsPath(String path) {
        // Only absolute paths and file URIs are accepted. A relative path such as "a.jpg" is not
        // supported.
        return path.startsWith("/") || path.startsWith("file://");
    }

    /**
     * Opens a stream to read a file.
     *
     * @param sourcePath The file to open.
     * @param domain Cache key of the source path.
     * @param params Some optional parameters for special operation.
     *
     * @return Stream to read the file from.
     * @throws PicnicException If the file could not be opened.
     */
    @Override
    public InputStream getSourceStream(
            String sourcePath, String domain, RequestParameterList params) throws PicnicException {
        try {
            sourcePath = checkPath(sourcePath);
            // Any IOException from resolving or opening the file reaches the caller as a
            // PicnicException of type IO_ERROR.
            return PicnicIO.openRead(sourcePath);
        } catch (IOException e) {
            ErrorInfo error = new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Opening file", e);
            throw new PicnicException(error);
        }
    }

    /**
     * Supports DRM context.
     *
     * @return Always false.
     */
    @Override
    public boolean supportsDrm() {
        return false;
    }

    /**
     * Check if the reader is online.
     *
     * @return Always false.
     */
    @Override
    public boolean isOnline() {
        return false;
    }

    /**
     * Open the given path for reading.
     */
    @Override
    public DataReadLock read(String contextRelativePath, String key,
            Cancellation cancellation, RequestParameterList params) throws IOException {
        String accessPath = checkPath(contextRelativePath);
        // The modification date is read before the stream is opened. It is stored in the lock as
        // validation metadata, so a later validateSourceData call can compare against it.
        Map<String, String> metadata = getLastModified(accessPath);
        InputStream in = PicnicIO.openRead(accessPath);
        return new FileDataReadLock(accessPath, in, null, metadata);
    }

    /**
     * Nothing to close.
     */
    @Override
    public void close() {
    }

    private String checkPath(String path) {
        // Strip away any uri to get a full path
        if (path.startsWith("file:///")) {
            return path.substring("file://".length());
        } else if (path.startsWith("file://")) {
            return path.substring("file://".length() - 1);
        }
        return path;
    }

    private Map<String, String> getLastModified(String path) {
        long lastModified = PicnicIO.lastModified(path);
        return ValidationKey.createFileDate(lastModified);
    }
}
