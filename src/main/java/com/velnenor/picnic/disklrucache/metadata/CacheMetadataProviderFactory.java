package com.velnenor.picnic.disklrucache.metadata;

import android.content.Context;

import java.io.File;

/**
 * Makes the metadata provider of a disk cache.
 */
public interface CacheMetadataProviderFactory {

    CacheMetadataProvider create(String name, Context ctx, boolean readOnly);

    CacheMetadataProvider create(File file, boolean readOnly);
}
