package com.velnenor.picnic.util;

import java.util.concurrent.Semaphore;

/**
 * Thread-safe implementation of MemoryLimiter. When bytes are acquired, the call will block
 * until enough of the limit is freed.
 */
public class BlockingMemoryLimiter implements MemoryLimiter {

    private final int mMaxSize;
    private final Semaphore mLimiter;

    /**
     * Creates a memory limiter with the maximum allowed size in bytes.
     * @param maxSize The maximum allowed size for this memory limiter in bytes.
     */
    public BlockingMemoryLimiter(int maxSize) {
        mMaxSize = maxSize;
        // Fair mode serves waiters in arrival order, so a large request is not starved by a stream
        // of small ones.
        mLimiter = new Semaphore(maxSize, true);
    }

    /**
     * Requests a certain number of bytes.
     *
     * If the requested number of bytes is larger than the limiter max size
     * this function will return when the the limiter can be allocated completely.
     * Note: it is up to the client to retrieve memory while the limiter is allocated.
     * @param numBytes The number of bytes to acquire.
     * @return The number of bytes acquired or 0 if the operation was interrupted.
     */
    public int acquire(final int numBytes) {
        // The request is capped at mMaxSize so that a request larger than the whole limit can
        // still succeed once everything is free.
        int acquiredBytes = Math.min(mMaxSize, numBytes);
        try {
            mLimiter.acquire(acquiredBytes);
        } catch (InterruptedException e) {
            acquiredBytes = 0;
        }
        return acquiredBytes;
    }

    @Override
    public void release(final int numBytes) {
        // Capped the same way as acquire, so releasing the requested amount returns exactly what
        // was acquired.
        final int releasedBytes = Math.min(mMaxSize, numBytes);
        mLimiter.release(releasedBytes);
    }
}
