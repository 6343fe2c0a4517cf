package com.velnenor.picnic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe implementation of object pool with memory limit for the pool.
 *
 * @param <T> the type of the objects that are pooled, must implement the SizedObject interface
 */
public class MemoryLimitedObjectPool<T extends SizedObject> implements ObjectPool<T> {
    private final long mMaxSize;
    private long mSize;
    private final List<T> mPool;
    private ObjectPool.Factory<T> mFactory;

    /**
     * Creates a new memory object pool.
     *
     * @param maxSize the maximum size of this pool when recycling objects
     */
    public MemoryLimitedObjectPool(long maxSize) {
        mSize = 0;
        mPool = new ArrayList<T>();
        mMaxSize = maxSize;
    }

    /**
     * Creates a new memory object pool with a factory.
     *
     * @param factory a factory that will create new objects used in the pool.
     * @param maxSize the maximum size of this pool when recycling objects
     */
    public MemoryLimitedObjectPool(ObjectPool.Factory<T> factory, long maxSize) {
        mSize = 0;
        mPool = new ArrayList<T>();
        mFactory = factory;
        mMaxSize = maxSize;
    }

    public synchronized void setFactory(ObjectPool.Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public T get() {
        T object = null;
        ObjectPool.Factory<T> factory;
        // create() below runs outside this lock, as in get of the other pool.
        synchronized (this) {
            if (!mPool.isEmpty()) {
                object = mPool.remove(mPool.size()-1);
                // mSize must equal the summed getSize() of pooled objects. This assumes getSize()
                // has not changed since the object was recycled.
                mSize -= object.getSize();
            }
            factory = mFactory;
        }
        if (object == null && factory != null) {
            // Newly created objects are not counted in mSize until they are recycled.
            object = factory.create();
        }
        return object;
    }

    @Override
    public synchronized boolean recycle(T object) {
        boolean recycledOrNew = false;
        // The comparison is strict: with max 100 and 60 already pooled, an object of size 40 is
        // refused and one of size 39 is accepted.
        if (mSize + object.getSize() < mMaxSize) {
            mSize += object.getSize();
            mPool.add(object);
            recycledOrNew = true;
        }
        return recycledOrNew;
    }
}
