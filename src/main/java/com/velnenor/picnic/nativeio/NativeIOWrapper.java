package com.velnenor.picnic.nativeio;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class NativeIOWrapper is responsible for wrapping up the access to the
 * NativeIO class.
 *
 * This class use {@link java.io.IOException IOException} for all errors that
 * are given by the native code similar to what the same java methods do. All
 * other errors are reported using {@link IllegalArgumentException} to purporse
 * logic errors in the code.
 *
 * The methods of NativeIOWrapper is to bee seen as an ultra thin layer around
 * the native methods usually having a close to one to one relation with one
 * native method.
 *
 */
class NativeIOWrapper {
    /**
     * Opens a file.
     * @param filename the name and the path to the file that will be opened.
     * @param openMode the mode that the file will be opened in.
     * @return A valid file handle that can be used in other NativeIO* classes
     * methods. The handle must be released using fclose
     * @throws FileNotFoundException
     */
    public static long fopen(String filename, int openMode)
            throws FileNotFoundException {
        long result = NativeIO.fopen(filename, openMode);
        // The native fopen signals failure with a 0 handle. Every other method treats 0 as "no
        // handle".
        if (result == 0) {
            throw new FileNotFoundException("File " + filename
                                            + " could not be opened.");
        }
        return result;
    }

    /**
     * Seeks to a position in a file.
     * @param fd The file handle to operate on as given by fopen.
     * @param offset The offset to move to.
     * @param seekMode A value describing how offset will be used.
     */
    public static int fseek(long fd, long offset, int seekMode) throws IOException {
        // A zero handle is a caller logic error, so it is reported as IllegalArgumentException
        // rather than IOException.
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        int result = NativeIO.fseek(fd, offset, seekMode);
        // Only -1 means failure; any other native result is passed back unchanged.
        if (result == -1) {
            throw new IOException("Seek failed.");
        }
        return result;
    }

    /**
     * Determines current position in a file
     * @param fd The file handle to operate on as given by fopen.
     * @return The current position in the file.
     */
    public static long ftell(long fd) throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        long result = NativeIO.ftell(fd);
        // -1 is the failure value; any other result is returned as the position.
        if (result == -1) {
            throw new IOException("Ftell failed.");
        }
        return result;
    }

    /**
     * Reads data from a file
     * @param fd The file handle to operate on as given by fopen.
     * @param buffer The buffer to store the data to.
     * @param len The maximum number of bytes to read.
     * @return The actual number of bytes that was read.
     */
    public static int fread(long fd, byte[] buffer, int offset, int len)
        throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        if (len < 0) {
            throw new IllegalArgumentException("The buffer length to use is negative.");
        }
        // Rejects a len that runs past the buffer end. For example, a 10-byte buffer at offset 4
        // allows len up to 6.
        if (buffer.length - offset < len) {
            throw new IllegalArgumentException("The provided buffer is too small for the "
                                               + "given offset and length.");
        }
        int result = NativeIO.fread(fd, buffer, offset, len);
        // Only a negative result is an error. A result of 0 is valid, and callers read it as end
        // of file.
        if (result < 0) {
            throw new IOException("Reading from file failed.");
        }
        return result;
    }

    /**
     * Writes data to a file.
     * @param fd The file handle to operate on as given by fopen.
     * @param buffer The buffer containing the data to write.
     * @param len The number of bytes from the buffer to write to the stream.
     * @return The actual number of bytes written.
     */
    public static int fwrite(long fd, byte[] buffer, int offset, int len)
        throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        if (len < 0) {
            throw new IllegalArgumentException("The buffer length to use is negative.");
        }
        // Rejects a len that runs past the buffer end. For example, a 10-byte buffer at offset 4
        // allows len up to 6.
        if (buffer.length - offset < len) {
            throw new IllegalArgumentException("The provided buffer is too small for the "
                                               + "given offset and length.");
        }
        int result = NativeIO.fwrite(fd, buffer, offset, len);
        if (result < 0) {
            throw new IOException("Writing to file failed.");
        }
        return result;
    }

    /**
     * Flushes a file.
     * @param fd The file handle to operate on as given by fopen.
     */
    public static void fflush(long fd) throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        int result = NativeIO.fflush(fd);
        // Any nonzero native result counts as a failed flush.
        if (result != 0) {
            throw new IOException("Flush of file failed.");
        }
    }

    /**
     * Closes an opened file.
     * @param fd The file handle to operate on as given by fopen.
     */
    public static void fclose(long fd) {
        // The native close reports no result, so only a zero handle is rejected.
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        NativeIO.fclose(fd);
    }
}
