package com.velnenor.picnic;

import android.content.Context;

import java.io.File;

/**
 * Makes the directory selectors of the cache areas.
 */
public interface CacheDirectorySelectorFactory {

    /**
     * @param ctx a context.
     * @param baseDir the configured base directory, or null for a default one.
     * @param providerName the name of the cache provider.
     * @param cacheName the name of the cache area.
     * @return the selector of the area's directory.
     */
    CacheDirectorySelector createDirectorySelector(Context ctx, File baseDir, String providerName,
            String cacheName);
}
