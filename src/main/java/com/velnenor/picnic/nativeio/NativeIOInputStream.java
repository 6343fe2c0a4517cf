/*
 * Reads a file through the NativeIOWrapper handle calls, as a reusable stream owned by
 * NativeIOStreamPool. The pool calls open to get a handle and record the file size, each read
 * advances mOffset by what fread returns, and close releases the handle and hands the object back
 * through recycle, which also lowers PicnicIO's open count. Mark and reset remember an absolute
 * file position and seek back to it; a mark is dropped once reading or skipping moves past its
 * limit. An mFd of zero means no file is open.
 */
package com.velnenor.picnic.nativeio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class NativeIOInputStream extends InputStream {
    private final NativeIOStreamPool mOwner;
    private String mFileName;
    /**
     * Native handle from fopen; zero means closed, which close, reset and mark check before use.
     */
    private volatile long mFd;
    private long mOffset;
    private long mSize;
    private long mMark;
    /**
     * Position past which the mark is dropped: the mark position plus the read limit, e.g. a mark
     * at 100 with limit 50 gives 150.
     */
    protected long mMarkLimit;

    /**
     * One-byte buffer so read() goes through the same doRead path as the array reads.
     */
    private final byte[] mByte = new byte[1];

    protected NativeIOInputStream(NativeIOStreamPool owner) {
        mMark = -1;
        mOwner = owner;
    }

    public String getFileName() {
        return mFileName;
    }

    @Override
    public int available() {
        // Remaining bytes by the size measured at open, capped to int; e.g. size 10 at offset 4
        // gives 6.
        return (int) Math.min(Integer.MAX_VALUE, mSize - mOffset);
    }

    @Override
    public void close() {
        if (mFd == 0) {
            throw new RuntimeException("Stream already closed.");
        }
        // doClose leaves mFileName set, so the pool's recycle can still read the name and lower
        // the open count; a second close throws because mFd is already zero.
        doClose();
        recycle();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return doRead(buffer, 0, buffer.length);
    }

    @Override
    public int read() throws IOException {
        int ret = -1;
        if (doRead(mByte, 0, 1) == 1) {
            // Masking maps the byte to 0..255, so a stored byte of -1 is not mistaken for end of
            // stream.
            ret = mByte[0] & 0xFF;
        }
        return ret;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return doRead(buffer, offset, length);
    }

    @Override
    public synchronized void reset() throws IOException {
        if (mFd == 0) {
            throw new RuntimeException("No stream available.");
        }
        if (mMark == -1) {
            throw new IOException("Mark has been invalidated.");
        }
        // Seek mode 1: absolute position from the start of the file.
        NativeIOWrapper.fseek(mFd, mMark, 1);
        mOffset = mMark;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Seeks relative to the tracked offset, then asks ftell where the handle actually landed,
        // so the returned count reflects the real new position rather than the requested one.
        NativeIOWrapper.fseek(mFd, mOffset + byteCount, 1);
        long newPos = NativeIOWrapper.ftell(mFd);
        long skipped = newPos - mOffset;
        mOffset = newPos;
        if (mMark != -1 && mOffset > mMarkLimit) {
            mMark = -1;
        }
        return skipped;
    }

    @Override
    public void mark(int readLimit) {
        if (mFd == 0) {
            throw new RuntimeException("No stream available.");
        }
        try {
            // Takes the handle's real position, which matches mOffset as long as reads and skips
            // go through this class.
            mMark = NativeIOWrapper.ftell(mFd);
            mMarkLimit = mMark + readLimit;
        } catch (IOException e) {
            throw new RuntimeException("Not possible to set mark on stream.", e);
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * For a stream dropped while open, the handle is closed and the file taken off the open count,
     * but the object is not returned to the pool.
     */
    protected void finalize() throws Throwable {
        long fd = mFd;
        doClose();
        if (fd != 0) {
            PicnicIO.onStreamForgotten(mFileName);
        }
    }

    /**
     * Resets every field first, since a pooled object may still hold the position, size and mark
     * of its previous file.
     */
    protected void open(String file) throws IOException, FileNotFoundException {
        mOffset = 0;
        mSize = 0;
        mMark = -1;
        mFileName = null;
        doClose();
        try {
            // Open mode 1: read.
            mFd = NativeIOWrapper.fopen(file, 1);
            // Seek mode 3: relative to the end, used to find the file size.
            NativeIOWrapper.fseek(mFd, 0, 3);
            // The end position equals the file size in bytes; the next seek returns the handle to
            // the start.
            mSize = NativeIOWrapper.ftell(mFd);
            NativeIOWrapper.fseek(mFd, 0, 1);
        } catch (IOException e) {
            // On failure any handle is closed and mFd left at zero, so the object goes back to the
            // pool with no handle open.
            if (mFd != 0) {
                NativeIOWrapper.fclose(mFd);
            }
            mFd = 0;
            throw e;
        }
        // Set only after every step succeeded, so after a failed open the name is null and the
        // pool's recycle does not lower the count.
        mFileName = file;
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

    private int doRead(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 early, so it is not mistaken for end of file below.
        if (length == 0) {
            return 0;
        }
        int ret = NativeIOWrapper.fread(mFd, buffer, offset, length);
        mOffset += ret;
        if (mMark != -1 && mOffset > mMarkLimit) {
            mMark = -1;
        }
        // A zero-byte fread is reported as end of stream, -1, as the InputStream contract
        // requires.
        return ret == 0 ? -1 : ret;
    }
}
