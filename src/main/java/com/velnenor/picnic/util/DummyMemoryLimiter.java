package com.velnenor.picnic.util;

/**
 * Dummy implementation of MemoryLimiter. This class will have both acquire and release
 * implementations that do nothing. If a calling class where to accidentally acquire and
 * not release the blocks will not be triggered.
 */
public class DummyMemoryLimiter implements MemoryLimiter {

    @Override
    public int acquire(int numBytes) {
        // Never blocks and reports 0 bytes acquired, so any later release has no effect.
        return 0;
    }

    @Override
    public void release(int numBytes) {
        // Do nothing
    }
}
