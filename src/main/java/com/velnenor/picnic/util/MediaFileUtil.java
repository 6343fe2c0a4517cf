package com.velnenor.picnic.util;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods to check for files associated with media in file system
 */
public class MediaFileUtil {
    private static final String NOMEDIA_FILE = ".nomedia";

    private MediaFileUtil() {
        // Not allowed to instantiate
    }

    /**
     * Adds a nomedia file to the directory supplied.
     *
     * @param directory the directory to add the nomedia file
     */
    public static void createNoMediaFile(File directory) {
        try {
            File nomediaFile = new File(directory, NOMEDIA_FILE);
            // createNewFile returns false if the file already exists, so repeated calls are
            // harmless. An IOException, such as one for a missing directory, is ignored.
            nomediaFile.createNewFile();
        } catch (IOException e) {
        }
    }

    /**
     * Checks if the file supplied is a nomedia file.
     *
     * @param file a file to check
     * @return whether the file supplied is a nomedia file
     */
    public static boolean isNoMediaFile(File file) {
        // Only the name is compared, exactly and case-sensitively. The parent directory plays no
        // part.
        return file.getName().equals(NOMEDIA_FILE);
    }


}
