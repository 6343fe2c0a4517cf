/*
 * Names cache files so that an entry's key can be recovered from the file name alone.
 */
package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.disklrucache.ImageWriteValue;

import java.io.File;
import java.io.IOException;

class ImageFilePathProvider {
    private static final String KEY_SEPARATOR = "__";

    public File createFile(ImageWriteValue record, File directory) throws IOException {
        return File.createTempFile(record.getKey() + KEY_SEPARATOR + record.getExpiresAt(),
                ".jpg", directory);
    }

    public String getKey(String filename) {
        // createTempFile puts a random part between "key__expiry" and ".jpg"; the key is
        // everything before the last "__", so it comes back intact only if the expiry and random
        // part contain none. Null without any separator.
        int idx = filename.lastIndexOf(KEY_SEPARATOR);
        if (idx != -1) {
            return filename.substring(0, idx);
        }
        return null;
    }
}
