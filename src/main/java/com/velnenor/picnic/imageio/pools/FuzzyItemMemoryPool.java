package com.velnenor.picnic.imageio.pools;

import com.velnenor.picnic.util.SizedObject;

import java.util.ArrayList;

/**
 * 
 * Pool for sized items that hands out items whose byte size is close to a requested size.
 * 
 * @param <T> an item with a size in bytes
 */
public class FuzzyItemMemoryPool<T extends SizedObject> {

    public static final int ANY_SIZE = -1;

    /**
     * The pooled items in insertion order; the first item is evicted first.
     */
    public final ArrayList<T> mPool = new ArrayList<T>();
    
    private int mCurrentSize;
    
    // The largest requested size this pool can serve, or ANY_SIZE
    private final int mSizePerItem;
    
    // The maximum size the pool can grow to before it trims itself
    private final int mMaxSize;

    /**
     * @param bytesPerItem the largest requested size this pool can serve, or {@link #ANY_SIZE} for any size
     * @param maxSizeInBytes the maximum total size the pool can have
     */
    public FuzzyItemMemoryPool(int bytesPerItem, int maxSizeInBytes) {
        mSizePerItem = bytesPerItem;
        mMaxSize = maxSizeInBytes;
    }

    /**
     * Tries to get an item that will use at most <code>maxByteWaste</code> extra bytes
     * @param bytesNeeded the number of bytes needed in total
     * @param maxByteWaste the maximum number of bytes that will not be used, in other words (offeredNumBytes - bytesNeeded)
     * @return an item that can be used or null if no such item was found
     */
    public synchronized T get(int bytesNeeded, int maxByteWaste) {
        T ret = null;
        // An empty pool or a pool sized for smaller requests returns null without scanning.
        if (mayContain(bytesNeeded)) {
            final int n = mPool.size();
            for (int k = 0; k < n; k++) {
                final T potential = mPool.get(k);
                final int waste = potential.getSize() - bytesNeeded;
                // Takes the first item in insertion order whose surplus is within range. E.g.
                // needing 1000 with a max waste of 200 among sizes 900, 1300 and 1150 returns
                // 1150.
                if (waste >= 0 && waste <= maxByteWaste) {
                    // We got a match!
                    mPool.remove(k);
                    mCurrentSize -= potential.getSize();
                    ret = potential;
                    break;
                }
            }
        }
        return ret;
    }
    
    public synchronized void add(T item) {
        mCurrentSize += item.getSize();
        mPool.add(item);
        // Evicts the oldest items until the pool fits; an item larger than mMaxSize on its own is
        // evicted too, leaving the pool empty.
        while (mCurrentSize > mMaxSize && !mPool.isEmpty()) {
            evictFirst();
        }
    }

    /**
     * Removes the first element in the pool
     * @return the first element (which is maybe null), or null if the pool is empty
     */
    public synchronized T remove() {
        T ret = null;
        if (!mPool.isEmpty()) {
            ret = evictFirst();
        }
        return ret;
    }
    
    /**
     * Removes all items in the pool
     */
    public synchronized void purge() {
        // Items are dropped without any recycling of their data.
        mPool.clear();
        mCurrentSize = 0;
    }

    /**
     * Removes the oldest image from the pool
     * @return the number of bytes for the trimmed item 
     */
    public synchronized long trimFirstImage() {
        long ret = 0;
        if (!mPool.isEmpty()) {
            T trimmed = evictFirst();
            ret = trimmed.getSize();
        }
        return ret;
    }
    
    // Whether a request of the given byte size can be served by this pool
    private boolean mayContain(int byteSize) {
        // A request fits when it is no larger than mSizePerItem, or when the pool accepts
        // ANY_SIZE.
        return mSizePerItem == ANY_SIZE || mSizePerItem >= byteSize;
    }

    private T evictFirst() {
        T ret = mPool.remove(0);
        mCurrentSize -= ret.getSize();
        return ret;
    }

}
