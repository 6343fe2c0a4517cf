/*
 * Creates the file-backed metadata provider, FileCacheSpaceProvider, either from a name plus an
 * Android Context or from an explicit File path, passing the read-only flag straight through.
 */
package com.velnenor.picnic.disklrucache.simple;

import android.content.Context;

import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProviderFactory;

import java.io.File;

public class FileCacheMetadataProviderFactory implements CacheMetadataProviderFactory {
    @Override
    public CacheMetadataProvider create(String name, Context context, boolean openReadOnly) {
        return new FileCacheSpaceProvider(name, context, openReadOnly);
    }

    @Override
    public CacheMetadataProvider create(File path, boolean openReadOnly) {
        return new FileCacheSpaceProvider(path, openReadOnly);
    }
}
