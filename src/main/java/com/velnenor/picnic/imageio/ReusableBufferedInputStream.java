package com.velnenor.picnic.imageio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream whose source can be swapped, so one buffer serves many decodes.
 * {@link #recycle()} lets go of the source without closing it; {@link #close()} closes it.
 */
public class ReusableBufferedInputStream extends InputStream {

    private static final int BUFFER_SIZE = 16 * 1024;

    private final Buffered mBuffered = new Buffered();

    /**
     * BufferedInputStream with its fields reset between sources; the buffer array is kept.
     */
    private static class Buffered extends BufferedInputStream {
        Buffered() {
            super(null, BUFFER_SIZE);
        }

        void attach(InputStream in) {
            this.in = in;
            count = 0;
            pos = 0;
            markpos = -1;
            marklimit = 0;
        }

        InputStream source() {
            return in;
        }
    }

    public ReusableBufferedInputStream() {
    }

    /**
     * Reads from the given source from now on, with nothing buffered and no mark.
     */
    public void init(InputStream in) {
        mBuffered.attach(in);
    }

    /**
     * Lets go of the source without closing it.
     */
    public void recycle() {
        mBuffered.attach(null);
    }

    @Override
    public int read() throws IOException {
        return mBuffered.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mBuffered.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return mBuffered.skip(n);
    }

    @Override
    public int available() throws IOException {
        return mBuffered.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        mBuffered.mark(readLimit);
    }

    @Override
    public void reset() throws IOException {
        mBuffered.reset();
    }

    @Override
    public void close() throws IOException {
        // A closed BufferedInputStream drops its buffer for good, so only the source is closed.
        InputStream in = mBuffered.source();
        mBuffered.attach(null);
        if (in != null) {
            in.close();
        }
    }
}
