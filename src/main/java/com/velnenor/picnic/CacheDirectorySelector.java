package com.velnenor.picnic;

import java.io.File;
import java.io.IOException;

/**
 * Tells a cache area which directory to keep its files in.
 */
public interface CacheDirectorySelector {

    /**
     * @return the directory of the cache.
     * @throws IOException if no directory is available.
     */
    File get() throws IOException;
}
