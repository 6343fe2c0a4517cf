/*
 * Gives one RandomAccessFile a write-lock discipline and an in-memory append buffer. Every wrapper
 * on the same canonical path shares one fair, reentrant read-write lock taken from a static,
 * use-counted map, so separate wrappers of one file exclude each other. Most operations first
 * check that this wrapper holds the write lock, so callers bracket work with lockWrite and
 * unlockWrite. Bytes written to the buffered stream stay in memory until a flush appends them at
 * the end of the file, which happens on seek, flush, close or release of the outermost write lock.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wraps a RandomAccessFile backing up the storage, with an in-memory
 * write buffer. Locks are shared between all wrappers of the same file.
 */
class NoSqlFileWrapper {

    private static final String OPEN_MODE = "rw";

    /**
     * Maps the canonical file names to the corresponding locks
     * and their use counts.
     */
    private static final Map<String, Pair<ReadWriteLock, Integer>>
            mFileLocks = new HashMap<String, Pair<ReadWriteLock, Integer>>();

    private final RandomAccessFile mFile;
    private final ReadWriteLock mLock;

    /**
     * Counts this wrapper's nested lockWrite calls, not the shared lock's holds, so verifyLocked
     * only proves that this wrapper holds the write lock.
     */
    private final AtomicInteger mLockCount = new AtomicInteger(0);

    private static class OutputBuffer {
        public final ByteArrayOutputStream mStream = new ByteArrayOutputStream();
        public final DataOutputStream mData = new DataOutputStream(mStream);
    }

    private final OutputBuffer mCurrentBuffer = new OutputBuffer();

    /**
     * Adapts the file to OutputStream so ByteArrayOutputStream.writeTo can copy buffered bytes
     * straight into the file at its current pointer.
     */
    private OutputStream mFileStream = new OutputStream() {
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            mFile.write(buffer, offset, length);
        }
        @Override
        public void write(byte[] buffer) throws IOException {
            mFile.write(buffer);
        }
        @Override
        public void write(int oneByte) throws IOException {
            mFile.write(oneByte);
        }
    };

    public NoSqlFileWrapper(File file) throws IOException {
        // Takes a use of the shared lock before opening; if opening fails, that use is given back
        // before rethrowing so the map keeps no stale entry.
        mLock = startUsingLock(file.getCanonicalPath());
        try {
            mFile = new RandomAccessFile(file, OPEN_MODE);
        } catch (IOException e) {
            finishUsingLock(mLock);
            throw e;
        }
    }

    public void writeInt(int data) throws IOException {
        verifyLocked();
        mFile.writeInt(data);
    }

    public void writeLong(long data) throws IOException {
        verifyLocked();
        mFile.writeLong(data);
    }

    public void write(byte data) throws IOException {
        verifyLocked();
        mFile.write(data);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        verifyLocked();
        mFile.write(data, offset, length);
    }

    public void readFully(byte[] data) throws IOException {
        verifyLocked();
        mFile.readFully(data);
    }

    public int readInt() throws IOException {
        verifyLocked();
        return mFile.readInt();
    }

    public void seek(int position) throws IOException {
        verifyLocked();
        // Flushes before seeking because flushing moves the pointer to the end of the file;
        // flushing after the seek would lose the requested position.
        flushWriteBuffer();
        mFile.seek(position);
    }

    public void truncate() throws IOException {
        verifyLocked();
        mFile.setLength(0);
    }

    /**
     * Never grows the file: with a length of 100, maxSize 40 gives 40 and maxSize 200 leaves 100.
     */
    public void truncate(int maxSize) throws IOException {
        // No need to truncate more than total length.
        mFile.setLength(Math.min(mFile.length(), maxSize));
    }

    public void flush() throws IOException {
        verifyLocked();
        flushWriteBuffer();
        mFile.getChannel().force(false);
    }

    public int length() throws IOException {
        // Includes bytes still in memory, since a flush appends them at the end of the file.
        return (int) (mFile.length() + getBufferedLength());
    }

    public void close() throws IOException {
        verifyLocked();
        // The finally block gives back the lock use and closes the file even when the flush
        // throws; the write lock itself is not released here.
        try {
            flushWriteBuffer();
        } finally {
            finishUsingLock(mLock);
            mFile.close();
        }
    }

    /**
     * Locks the file for write mode.
     */
    public void lockWrite() {
        mLock.writeLock().lock();
        mLockCount.incrementAndGet();
    }

    /**
     * Unlocks the file for write mode.
     */
    public void unlockWrite() {
        // Only the outermost release flushes, and a flush failure is logged instead of thrown so
        // the lock is still released; the buffer is then not reset.
        if (mLockCount.get() == 1) {
            try {
                flushWriteBuffer();
            } catch (IOException e) {
                Log.e("PICNIC", "Flushing data.", e);
            }
        }
        mLockCount.decrementAndGet();
        mLock.writeLock().unlock();
    }

    public void seekToEnd() throws IOException {
        verifyLocked();
        final int fileEnd = (int) mFile.length();
        mFile.seek(fileEnd);
    }

    public DataOutputStream getBufferedStream() {
        verifyLocked();
        return mCurrentBuffer.mData;
    }

    public void flushWriteBuffer() throws IOException {
        verifyLocked();
        // An empty buffer leaves the file pointer where it is; otherwise the bytes are appended at
        // the end whatever the current position was, and the pointer ends just past them.
        if (mCurrentBuffer.mStream.size() > 0) {
            seekToEnd();
            mCurrentBuffer.mData.flush();
            mCurrentBuffer.mStream.writeTo(mFileStream);
            mCurrentBuffer.mStream.reset();
        }
    }

    public void clearWriteBuffer() {
        mCurrentBuffer.mStream.reset();
    }

    /**
     * @return The number of bytes currently buffered.
     */
    public int getBufferedLength() {
        return mCurrentBuffer.mStream.size();
    }

    private void verifyLocked() {
        if (mLockCount.get() <= 0) {
            throw new IllegalStateException("Not locked.");
        }
    }

    /**
     * Keys on the canonical path so different File objects for one file share a lock. Pair is
     * immutable, so each use stores a fresh pair: the first call on a path stores a count of 1, a
     * second replaces it with 2.
     */
    private static synchronized ReadWriteLock startUsingLock(String dbFile) {
        Pair<ReadWriteLock, Integer> lock = mFileLocks.get(dbFile);
        if (lock == null) {
            lock = new Pair<ReadWriteLock, Integer>(new ReentrantReadWriteLock(true), 1);
        } else {
            int count = lock.second;
            lock = Pair.create(lock.first, count + 1);
        }
        mFileLocks.put(dbFile, lock);
        return lock.first;
    }

    private static synchronized void finishUsingLock(ReadWriteLock lock) {
        // Finds the entry by lock identity with a linear scan; when the count reaches zero the
        // entry is removed, so the next wrapper on that path gets a new lock.
        for (Map.Entry<String, Pair<ReadWriteLock, Integer>> entry
                : mFileLocks.entrySet()) {
            final String dbFile = entry.getKey();
            final Pair<ReadWriteLock, Integer> value = entry.getValue();
            if (value.first == lock) {
                final int newUseCount = value.second - 1;
                if (newUseCount <= 0) {
                    mFileLocks.remove(dbFile);
                } else {
                    mFileLocks.put(dbFile,
                            Pair.create(lock, value.second - 1));
                }
                break;
            }
        }
    }
}
