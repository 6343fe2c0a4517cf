/*
 * Writes a file through NativeIOWrapper handle calls, as a pooled, reusable stream. open gets a
 * write handle, each write loops until fwrite has taken all bytes, and close releases the handle
 * and returns the object to NativeIOStreamPool, which lowers PicnicIO's open count using the name
 * the stream still holds. Unlike the input stream, a second close is silently ignored.
 */
package com.velnenor.picnic.nativeio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

class NativeIOOutputStream extends OutputStream {
    private final NativeIOStreamPool mOwner;
    private long mFd;
    private String mFileName;

    private final byte[] mByte = new byte[1];

    protected NativeIOOutputStream(NativeIOStreamPool owner) {
        mOwner = owner;
    }

    public String getFileName() {
        return mFileName;
    }

    @Override
    public void close() {
        // A stream with no handle is already closed, so it is not recycled a second time.
        if (mFd == 0) {
            return;
        }
        doClose();
        recycle();
    }

    @Override
    public void flush() throws IOException {
        NativeIOWrapper.fflush(mFd);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        doWrite(buffer, offset, count);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        doWrite(buffer, 0, buffer.length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        mByte[0] = (byte) oneByte;
        doWrite(mByte, 0, 1);
    }

    /**
     * For a stream dropped while open, the handle is closed and the file taken off the open count,
     * without returning the object to the pool.
     */
    protected void finalize() throws Throwable {
        long fd = mFd;
        doClose();
        if (fd != 0) {
            PicnicIO.onStreamForgotten(mFileName);
        }
    }

    protected void open(String file) throws FileNotFoundException {
        doClose();
        // Open mode 2: write.
        mFd = NativeIOWrapper.fopen(file, 2);
        mFileName = file;
    }

    /**
     * Loops because fwrite may take fewer bytes than asked, e.g. 100 bytes written as 60 then 40
     * end with total 100; a result of zero or less throws, so the loop cannot spin forever.
     */
    private int doWrite(byte[] buffer, int offset, int count) throws IOException {
        int total = 0;
        while (total < count) {
            int ret = NativeIOWrapper.fwrite(mFd, buffer, offset + total, count - total);
            if (ret <= 0) {
                throw new IOException("Write failed: " + mFileName);
            }
            total += ret;
        }
        return total;
    }

    private void recycle() {
        mOwner.recycle(this);
    }

    private void doClose() {
        if (mFd != 0) {
            NativeIOWrapper.fclose(mFd);
            mFd = 0;
        }
    }
}
