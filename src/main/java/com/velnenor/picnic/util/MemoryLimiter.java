package com.velnenor.picnic.util;

/**
 * Limits the memory used at the same time, such as by parallel decodes.
 */
public interface MemoryLimiter {

    /**
     * @return the bytes actually acquired; pass this value to {@link #release(int)}.
     */
    int acquire(int numBytes);

    void release(int numBytes);
}
