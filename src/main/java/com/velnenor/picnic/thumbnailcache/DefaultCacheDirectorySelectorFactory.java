package com.velnenor.picnic.thumbnailcache;

import android.content.Context;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.CacheDirectorySelectorFactory;

import java.io.File;
import java.io.IOException;

/**
 * Keeps each cache area in &lt;base&gt;/&lt;provider&gt;/&lt;cache name&gt;, where the base is the
 * configured directory or else the application's internal cache directory.
 */
public class DefaultCacheDirectorySelectorFactory implements CacheDirectorySelectorFactory {

    public DefaultCacheDirectorySelectorFactory() {
    }

    @Override
    public CacheDirectorySelector createDirectorySelector(Context ctx, final File baseDir,
            final String providerName, final String cacheName) {
        final Context appContext = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        return new CacheDirectorySelector() {
            @Override
            public File get() throws IOException {
                // The internal cache directory is used rather than the external one, which may be
                // unmounted.
                File base = baseDir != null ? baseDir : appContext.getCacheDir();
                if (base == null) {
                    throw new IOException("No cache directory available.");
                }
                return new File(new File(base, providerName), cacheName);
            }
        };
    }
}
