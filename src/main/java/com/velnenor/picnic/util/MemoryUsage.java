package com.velnenor.picnic.util;

/**
 * Used to query for information about Java heap usage.
 */
public class MemoryUsage {

    /**
     * Uses the Java {@link Runtime} to retrieve the  the free Java heap memory.
     *
     * The number of free heap bytes are calculated by retrieving total, maximum
     * and currently free heap space, and then using:
     *
     * usedMem = totalMem - freemem // number of used bytes currently on the heap
     * freeBytesOnHeap = maxMem - usedMem // number of free bytes on the heap
     *
     * @return Number of free bytes on the heap.
     */
    public static long getNumFreeBytesOnHeap() {
        Runtime rt = Runtime.getRuntime();
        long freeMem = rt.freeMemory();
        long totalMem = rt.totalMemory();
        long maxMem  = rt.maxMemory();

        // totalMemory is only what the heap has grown to so far, and maxMemory adds the room it
        // can still grow into. Example: max 256 MB, total 64, free 16 gives used 48 and a result
        // of 208 MB.
        long usedMem = totalMem - freeMem;
        return maxMem - usedMem;
    }
}
