package com.velnenor.picnic.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods to perform file path operations.
 */
public final class PathUtil {
    private PathUtil() {
        // Not allowed to instantiate.
    }

    /**
     * Checks whether the given file object lies under the given mount point by checking
     * whether the file path starts with the mount point path. Only the path strings are compared.
     *
     * @param file a file object representing an absolute path pointing to a file that should
     *            be a sub path of the given mountPoint in order to return true
     * @param mountPoint an absolute path to a container, the root point, in which the
     *            file object should be sub pathed in order to return true
     * @return true if the file object was a sub path of the given root, false otherwise
     */
    public static boolean isMountPoint(File file, Uri mountPoint) {
        if (null == file || null == mountPoint) {
            return false;
        }
        String canonicalFilePath = null;
        try {
            // The canonical path resolves symlinks and "..", so a file reached through a link is
            // compared by its real location.
            canonicalFilePath = file.getCanonicalPath();
        } catch (IOException e) {
            // if that fails then we will fall back to absolute path
            canonicalFilePath = file.getAbsolutePath();
        }

        String mountPath = mountPoint.getPath();
        // The prefix must end at a path separator, so "/sdcard" does not match "/sdcard2/a.jpg". A Uri
        // with a null path throws NullPointerException here.
        return (canonicalFilePath.indexOf(mountPath) == 0)
                && (canonicalFilePath.length() == mountPath.length()
                        || mountPath.endsWith(File.separator)
                        || canonicalFilePath.startsWith(File.separator, mountPath.length()));
    }
}
