/*
 * Keeps the registered readers in insertion order, each optionally paired with a cache domain.
 * findSource picks the first reader that fits a path, and close closes every reader.
 */
package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of readers.
 */
class SourceDataReaderSet {

    /**
     * Stored reader and cache.
     */
    private static class SourceAndCache {
        private SourceDataReader mReader;
        private ImageCacheDomain mCache;
        public SourceAndCache(SourceDataReader reader, ImageCacheDomain cache) {
            mReader = reader;
            mCache = cache;
        }
    }

    private List<SourceAndCache> mSourceAndCache;

    public SourceDataReaderSet() {
        mSourceAndCache = new ArrayList<SourceAndCache>();
    }

    public void add(SourceDataReader reader, ImageCacheDomain cache) {
        mSourceAndCache.add(new SourceAndCache(reader, cache));
    }

    public void add(SourceDataReader reader) {
        mSourceAndCache.add(new SourceAndCache(reader, null));
    }

    /**
     * The scan runs in registration order and returns the first reader whose supportsPath accepts
     * the path. When isDrm is true it skips readers without DRM support. It returns null if none
     * match, so for overlapping paths an earlier add wins over a later one.
     */
    public SourceDataReader findSource(String contextPath, boolean isDrm) {
        SourceDataReader ret = null;
        for (int i = 0; i < mSourceAndCache.size(); i++) {
            SourceDataReader reader = mSourceAndCache.get(i).mReader;
            if (isDrm && !reader.supportsDrm()) {
                continue;
            }
            if (reader.supportsPath(contextPath)) {
                ret = reader;
                break;
            }
        }
        return ret;
    }

    public void close() {
        for (SourceAndCache sac : mSourceAndCache) {
            sac.mReader.close();
        }
    }
}
