/*
 * Opens plain java.io file streams while keeping PicnicIO's per-file open count in step. Each open
 * registers the file with PicnicIO.onOpenFile before the stream is created, and takes that
 * registration back if the constructor throws. The returned stream subclasses report onCloseFile
 * on close and onStreamForgotten if they are finalized while still open. Clearing the stored name
 * after the first close stops a later close or finalization from lowering the count again.
 */
package com.velnenor.picnic.nativeio;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileStreamTracker implements IOStreamSource {
    @Override
    public InputStream openRead(String filename) throws IOException {
        InputStream ret = null;
        PicnicIO.onOpenFile(filename);
        // ret stays null only if the constructor threw, for example FileNotFoundException, so the
        // count added above is taken back before the exception propagates.
        try {
            ret = new NamedFileInputStream(filename);
        } finally {
            if (ret == null) {
                PicnicIO.onCloseFile(filename);
            }
        }
        return ret;
    }

    @Override
    public OutputStream openWrite(String filename) throws IOException {
        OutputStream ret = null;
        PicnicIO.onOpenFile(filename);
        try {
            ret = new NamedFileOutputStream(filename);
        } finally {
            if (ret == null) {
                PicnicIO.onCloseFile(filename);
            }
        }
        return ret;
    }


    private static class NamedFileInputStream extends FileInputStream {
        private String mFilename = null;

        public NamedFileInputStream(String filename) throws FileNotFoundException {
            super(filename);
            mFilename = filename;
        }

        @Override
        public void close() throws IOException {
            // mFilename is null once closed, so a repeated close still reaches super.close but
            // leaves the open count alone.
            if (mFilename != null) {
                PicnicIO.onCloseFile(mFilename);
            }
            super.close();
            mFilename = null;
        }

        @Override
        protected void finalize() throws Throwable {
            // Only a stream dropped without close still has a name here, so its file is still
            // taken off the open count.
            if (mFilename != null) {
                PicnicIO.onStreamForgotten(mFilename);
            }
            super.finalize();
        }
    }


    /**
     * Same bookkeeping as the input stream above, for writing.
     */
    private static class NamedFileOutputStream extends FileOutputStream {
        private String mFilename = null;

        public NamedFileOutputStream(String filename) throws FileNotFoundException {
            super(filename);
            mFilename = filename;
        }

        @Override
        public void close() throws IOException {
            if (mFilename != null) {
                PicnicIO.onCloseFile(mFilename);
            }
            super.close();
            mFilename = null;
        }

        @Override
        protected void finalize() throws Throwable {
            if (mFilename != null) {
                PicnicIO.onStreamForgotten(mFilename);
            }
            super.finalize();
        }
    }
}
