package com.velnenor.picnic.util;

/**
 * Wrapper class used to load the native decoder and IO libraries.
 */
public class NativeLibraryLoader {

    /**
     * Volatile because loadDecoderLib reads it outside any lock.
     */
    private static volatile boolean ENABLE_NATIVE_LIBRARIES;
    private static boolean HAS_NATIVE_DECODER_LIBRARY = false;
    private static boolean TRIED_LOADING_DECODER_LIBRARY = false;
    private static boolean HAS_NATIVE_IO_LIBRARY = false;
    private static boolean TRIED_LOADING_IO_LIBRARY = false;

    static {
        ENABLE_NATIVE_LIBRARIES = true;
    }

    public static synchronized void setNativeLibrariesEnabled(boolean enableNativeLibraries) {
        ENABLE_NATIVE_LIBRARIES = enableNativeLibraries;
    }

    /**
     * If this method returns true, the library containing native code has been successfully
     * loaded and can be used.
     *
     * @return Returns true if the library has been loaded.
     */
    public static boolean loadDecoderLib() {
        // When disabled this returns false even if the library was loaded earlier. The TRIED flags
        // are left alone, so re-enabling does not retry a failed load.
        if (!ENABLE_NATIVE_LIBRARIES) {
            return false;
        }
        synchronized (NativeLibraryLoader.class) {
            if (!TRIED_LOADING_DECODER_LIBRARY) {
                HAS_NATIVE_DECODER_LIBRARY = tryLoad(NATIVE_DECODER_LIBRARY_NAME);
                // Marked as tried even on failure, so a missing library is looked up only once per
                // process.
                TRIED_LOADING_DECODER_LIBRARY = true;
            }
            return HAS_NATIVE_DECODER_LIBRARY;
        }
    }

    /**
     * If this method returns true, the library containing native code has been successfully
     * loaded and can be used.
     *
     * @return Returns true if the library has been loaded.
     */
    public static synchronized boolean loadNativeIOLib() {
        if (!ENABLE_NATIVE_LIBRARIES) {
            return false;
        }
        // The synchronized modifier already holds this class lock, so this block re-enters it.
        synchronized (NativeLibraryLoader.class) {
            if (!TRIED_LOADING_IO_LIBRARY) {
                HAS_NATIVE_IO_LIBRARY = tryLoad(NATIVE_IO_LIBRARY_NAME);
                TRIED_LOADING_IO_LIBRARY = true;
            }
            return HAS_NATIVE_IO_LIBRARY;
        }
    }

    private static boolean tryLoad(String libraryName) {
        try {
            // Only UnsatisfiedLinkError is caught. Any other error from loading propagates to the
            // caller.
            System.loadLibrary(libraryName);
            return true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            // Library was not found.
            return false;
        }
    }

    private static final String NATIVE_DECODER_LIBRARY_NAME = "jpeguser";

    private static final String NATIVE_IO_LIBRARY_NAME = "nativeio";
}
