package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads image sources of one kind (HTTP, content, local files, DRM) and validates cached
 * thumbnails against them.
 */
public interface SourceDataReader {

    /**
     * Told when a reader that validates in the background finds a source changed.
     */
    public interface SourceDataUpdateListener {
        void onSourceInvalidated(String path, String cacheKey);
    }

    /**
     * Checks the validation info stored with a cached thumbnail against the source.
     *
     * @return 2 if the stored validation info matches the source, 3 if the source changed or
     *         that is not known.
     */
    int validateSourceData(String sourcePath, String cacheKey,
            Map<String, String> validationInfo, SourceDataUpdateListener updateListener,
            Cancellation cancellation, RequestParameterList params);

    boolean supportsPath(String path);

    boolean supportsDrm();

    /**
     * @return true if reading goes over the network.
     */
    boolean isOnline();

    /**
     * Opens the source; the caller closes the returned lock.
     */
    DataReadLock read(String path, String cacheKey, Cancellation cancellation,
            RequestParameterList params) throws IOException, PicnicException;

    InputStream getSourceStream(String path, String cacheKey, RequestParameterList params)
            throws PicnicException;

    void close();
}
