package com.velnenor.picnic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe implementation of object pool with max number of objects in pool.
 *
 * @param <T> the type of the objects that are pooled
 */
public class AmountLimitedObjectPool<T> implements ObjectPool<T> {
    private final int mMaxNumberOfObjectsInPool;
    private final List<T> mPool;
    private ObjectPool.Factory<T> mFactory;

    /**
     * Creates a new object pool.
     *
     * @param factory a factory that will create new objects used in the pool.
     * @param maxNumberOfObjectsInPool the max number of objects to save in this pool when
     *            recycle is called
     */
    public AmountLimitedObjectPool(ObjectPool.Factory<T> factory, int maxNumberOfObjectsInPool) {
        this(maxNumberOfObjectsInPool);
        mFactory = factory;
    }

    /**
     * Creates a new object pool with no factory. Users are responsible for creating new objects
     * when this pool is empty.
     *
     * @param maxNumberOfObjectsInPool the max number of objects to save in this pool when
     *            recycle is called
     */
    public AmountLimitedObjectPool(int maxNumberOfObjectsInPool) {
        mMaxNumberOfObjectsInPool = maxNumberOfObjectsInPool;
        mPool = new ArrayList<T>(maxNumberOfObjectsInPool);
    }

    public synchronized void setFactory(ObjectPool.Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public T get() {
        T object = null;
        ObjectPool.Factory<T> factory;
        // Only the list and the factory reference are read under the lock. factory.create() runs
        // outside it, so a slow create never blocks other threads in get or recycle.
        synchronized (this) {
            if (!mPool.isEmpty()) {
                // Taking from the end avoids shifting elements, so the most recently recycled
                // object is handed out first.
                object = mPool.remove(mPool.size()-1);
            }
            factory = mFactory;
        }
        // With an empty pool and no factory this returns null, and the caller must create the
        // object.
        if (object == null && factory != null) {
            object = factory.create();
        }
        return object;
    }

    @Override
    public synchronized boolean recycle(T object) {
        boolean recycledOrNew = false;
        // Once the pool is full the object is not kept, and false tells the caller so.
        if (mPool.size() < mMaxNumberOfObjectsInPool) {
            mPool.add(object);
            recycledOrNew = true;
        }
        return recycledOrNew;
    }
}
