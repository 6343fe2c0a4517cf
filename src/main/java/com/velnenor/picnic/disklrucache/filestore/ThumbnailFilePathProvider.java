/*
 * Builds cache file names from a thumbnail's key, size and quality, and recovers the key from such
 * a name.
 */
package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;

import java.io.File;
import java.io.IOException;

/* package */ class ThumbnailFilePathProvider {

    private static final String KEY_SEPARATOR = "__";

    public File createFile(ThumbnailWriteValue record, File dir) throws IOException {
        // createTempFile adds a unique number between this prefix and ".jpg", so repeated writes
        // for one record never collide.
        return File.createTempFile(record.getKey() + KEY_SEPARATOR + record.getWidth()
            + "x" + record.getHeight() + "-" + record.getQuality().name(),
            ".jpg", dir);
    }

    public String getKey(String fileName) {
        // Cuts at the last separator, so a name beginning k__64x48- gives k, and a name without it
        // gives null.
        int index = fileName.lastIndexOf(KEY_SEPARATOR);
        return index != -1 ? fileName.substring(0, index) : null;
    }
}
