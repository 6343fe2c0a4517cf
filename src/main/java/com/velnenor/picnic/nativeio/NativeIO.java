package com.velnenor.picnic.nativeio;

/**
 * The file calls of the native IO library. Only called once NativeLibraryLoader has loaded it.
 */
class NativeIO {

    private NativeIO() {
    }

    /**
     * @param mode 1 read, 2 write.
     * @return a file handle, or 0 on failure.
     */
    static native long fopen(String filename, int mode);

    /**
     * @param mode 1 from the start, 3 from the end.
     * @return -1 on failure.
     */
    static native int fseek(long fd, long offset, int mode);

    static native long ftell(long fd);

    /**
     * @return the bytes read, 0 at the end, below 0 on error.
     */
    static native int fread(long fd, byte[] buffer, int offset, int len);

    static native int fwrite(long fd, byte[] buffer, int offset, int len);

    static native int fflush(long fd);

    static native int fclose(long fd);

    static native long lastModified(String path);

    /**
     * @return 0 on success.
     */
    static native int unlink(String path);
}
