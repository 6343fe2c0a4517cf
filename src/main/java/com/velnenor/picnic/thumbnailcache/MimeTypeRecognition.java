package com.velnenor.picnic.thumbnailcache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Recognizes MIME texts for file names (ending with certain extensions).
 */
public class MimeTypeRecognition {

    /** Reflection method in MediaFile through which we get mime types. */
    private Method mGetMimeTypeForFileMethod;

    /**
     * Create a MimeTypeRecognition object that implements MIME
     * type reflection.
     */
    public MimeTypeRecognition() {
        initReflections();
    }

    /**
     * Initializes the reflection into
     * MediaFile.getMimeTypeForFile(String).
     *
     * By default the following will be set:
     *
     * mGetMimeTypeForFileMethod - is a Method object taking a
     * string argument and is assumed to return String.
     */
    private void initReflections() {

        // Reflection to Android MIME database API
        try {
            // If the class or method cannot be found, the field stays null and getMimeType relies
            // only on the fallback. Both exceptions are swallowed on purpose, so construction
            // never fails.
            Class<?> mediaFileCls = Class.forName("android.media.MediaFile");
            Method methodCanBeMethod =
                    mediaFileCls.getMethod("getMimeTypeForFile", String.class);
            mGetMimeTypeForFileMethod = methodCanBeMethod;
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        }
    }

    /**
     * Get mimetype for a file name.
     *
     * @param name Name of the file that will be checked
     * @return String with a mime type for the inserted file name based
     * on the file name extension
     */
    public String getMimeType(String name) {
        String mime = null;
        if (mGetMimeTypeForFileMethod != null) {
            try {
                // The method is static, so the receiver is null. Any reflection failure, or a
                // non-String result, leaves mime null.
                mime = (String) mGetMimeTypeForFileMethod.invoke(null, name);
            } catch (IllegalArgumentException iae) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            } catch (ClassCastException cce) {
            }
        }

        // Falls back to this package's MediaFile when reflection was unavailable or produced
        // nothing.
        if (mime == null) {
          mime = MediaFile.getMimeTypeForFile(name);
        }
        return mime;
    }
}
