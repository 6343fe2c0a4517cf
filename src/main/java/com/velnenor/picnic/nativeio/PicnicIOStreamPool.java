/*
 * Chooses once, at construction, between the native handle pool and the java.io tracker, depending
 * on whether the native library loads, and forwards every open call to that source.
 */
package com.velnenor.picnic.nativeio;

import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PicnicIOStreamPool {
    private final IOStreamSource mStreamPool;

    public PicnicIOStreamPool() {
        if (NativeLibraryLoader.loadNativeIOLib()) {
            mStreamPool = new NativeIOStreamPool();
        } else {
            mStreamPool = new FileStreamTracker();
        }
    }

    public InputStream openRead(String filename) throws IOException {
        return mStreamPool.openRead(filename);
    }

    public OutputStream openWrite(String filename) throws IOException {
        return mStreamPool.openWrite(filename);
    }

}
