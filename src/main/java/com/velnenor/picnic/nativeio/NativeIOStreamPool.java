/*
 * Hands out native-handle input and output streams from two object pools, each built with a limit
 * of 25. openRead and openWrite raise PicnicIO's open count, take a stream from the matching pool
 * and open it; if opening fails the count is lowered again and the stream goes back to its pool.
 * Streams call recycle on close, which returns them to the pool and lowers the count using the
 * file name they still hold.
 */
package com.velnenor.picnic.nativeio;

import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.ObjectPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class NativeIOStreamPool implements IOStreamSource {
    private static final int MAX_STREAMS_IN_POOL = 25;
    private final ObjectPool<NativeIOOutputStream> mOutputStreamPool =
            new AmountLimitedObjectPool<NativeIOOutputStream>(
                new ObjectPool.Factory<NativeIOOutputStream>() {
                    @Override
                    public NativeIOOutputStream create() {
                        return new NativeIOOutputStream(NativeIOStreamPool.this);
                    }
                }, MAX_STREAMS_IN_POOL);

    private final ObjectPool<NativeIOInputStream> mInputStreamPool =
        new AmountLimitedObjectPool<NativeIOInputStream>(
            new ObjectPool.Factory<NativeIOInputStream>() {
                @Override
                public NativeIOInputStream create() {
                    return new NativeIOInputStream(NativeIOStreamPool.this);
                }
            }, MAX_STREAMS_IN_POOL);

    @Override
    public InputStream openRead(String filename) throws IOException {
        PicnicIO.onOpenFile(filename);
        NativeIOInputStream stream = mInputStreamPool.get();
        try {
            stream.open(filename);
            return stream;
        } catch (IOException e) {
            // The input stream's name is still null after a failed open, so recycle(stream) does
            // not lower the count a second time.
            PicnicIO.onCloseFile(filename);
            recycle(stream);
            throw e;
        }
    }

    @Override
    public OutputStream openWrite(String filename) throws IOException {
        PicnicIO.onOpenFile(filename);
        NativeIOOutputStream stream = mOutputStreamPool.get();
        try {
            stream.open(filename);
            return stream;
        } catch (IOException e) {
            PicnicIO.onCloseFile(filename);
            // Returned straight to the pool rather than through recycle, so the file is taken off
            // the count only by the call above.
            mOutputStreamPool.recycle(stream);
            throw e;
        }
    }

    void recycle(NativeIOInputStream stream) {
        // The name is read before the stream goes back to the pool, so onCloseFile is called for
        // the file this stream had open.
        String filename = stream.getFileName();
        mInputStreamPool.recycle(stream);
        if (filename != null) {
            PicnicIO.onCloseFile(filename);
        }
    }

    void recycle(NativeIOOutputStream stream) {
        String filename = stream.getFileName();
        mOutputStreamPool.recycle(stream);
        if (filename != null) {
            PicnicIO.onCloseFile(filename);
        }
    }

}
