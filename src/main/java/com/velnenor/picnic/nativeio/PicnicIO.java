/*
 * Opens, times and deletes files, using the native IO library when NativeLibraryLoader loads it
 * and java.io otherwise. Streams come from a single PicnicIOStreamPool, whose sources call
 * onOpenFile and onCloseFile so that mOpenStreams counts open streams per file name. deleteFile
 * consults that count and does not delete a file that still has open streams, returning false
 * instead.
 */
package com.velnenor.picnic.nativeio;

import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class PicnicIO {
    private static final PicnicIOStreamPool mStreams = new PicnicIOStreamPool();

    public static InputStream openRead(String filename) throws IOException {
        return mStreams.openRead(filename);
    }

    public static OutputStream openWrite(String filename) throws IOException {
        return mStreams.openWrite(filename);
    }

    public static long lastModified(String path) {
        // Picks the native call or File.lastModified depending on whether the native library
        // loads.
        return NativeLibraryLoader.loadNativeIOLib() ? NativeIO.lastModified(path) : new File(path)
                .lastModified();
    }

    public static boolean deleteFile(String filename) {
        boolean deleted = false;
        String unlinked = null;
        synchronized (PicnicIO.class) {
            Integer openCount = mOpenStreams.get(filename);
            // A file counts as deletable only when it has no entry, since onCloseFile removes
            // entries whose count reaches zero.
            if (openCount == null) {
                unlinked = filename;
            }
        }
        if (unlinked != null) {
            if (NativeLibraryLoader.loadNativeIOLib()) {
                // An unlink result of zero is treated as a successful delete.
                if (NativeIO.unlink(unlinked) == 0) {
                    deleted = true;
                }
            } else {
                deleted = new File(unlinked).delete();
            }
        }
        return deleted;
    }

    /*
     * Number of currently open streams per file name.
     */
    private static final HashMap<String, Integer> mOpenStreams = new HashMap<String, Integer>();

    /**
     * A garbage-collected stream lowers the count the same way as a closed one.
     */
    static void onStreamForgotten(String filename) {
        onCloseFile(filename);
    }

    /**
     * Lowers the count: 2 becomes 1 and is stored, 1 becomes 0 and the entry is removed; a name
     * with no entry stays absent rather than going negative.
     */
    static void onCloseFile(String filename) {
        synchronized (PicnicIO.class) {
            Integer openCount = mOpenStreams.get(filename);
            if (openCount != null) {
                openCount--;
                if (openCount == 0) {
                    openCount = null;
                }
            }
            if (openCount == null) {
                mOpenStreams.remove(filename);
            } else {
                mOpenStreams.put(filename, openCount);
            }
        }
    }

    /**
     * The first open of a name stores 1, and each further open adds one.
     */
    static void onOpenFile(String filename) {
        synchronized (PicnicIO.class) {
            Integer openCount = mOpenStreams.get(filename);
            if (openCount != null) {
                openCount++;
            } else {
                openCount = 1;
            }
            mOpenStreams.put(filename, openCount);
        }
    }
}
