package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.content.CachedContentResolver;

/**
 * Resource data reader for android.resource URIs.
 */
class ResourcesSourceDataReader extends ContentSourceDataReader {

    public ResourcesSourceDataReader(CachedContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public boolean supportsPath(String path) {
        // Only the scheme test differs; validation and stream opening are inherited from
        // ContentSourceDataReader.
        return path.startsWith("android.resource://");
    }
}
