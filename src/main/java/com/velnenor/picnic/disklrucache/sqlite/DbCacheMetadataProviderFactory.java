/*
 * Hands out database-backed metadata providers: one overload finds the database by name through an
 * Android Context, the other by an explicit file, and both pass the read-only flag through
 * unchanged.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.Context;

import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProviderFactory;

import java.io.File;

/**
 * Factory for {@link DbCacheSpaceProvider}s.
 */
public class DbCacheMetadataProviderFactory implements CacheMetadataProviderFactory {

    @Override
    public CacheMetadataProvider create(String name, Context ctx, boolean readOnly) {
        return new DbCacheSpaceProvider(name, ctx, readOnly);
    }

    @Override
    public CacheMetadataProvider create(File dbFile, boolean readOnly) {
        return new DbCacheSpaceProvider(dbFile, readOnly);
    }
}
