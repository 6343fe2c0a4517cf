package com.velnenor.picnic.util;

/**
 * A pool of reusable objects.
 *
 * @param <T> the type of the pooled objects
 */
public interface ObjectPool<T> {

    /**
     * Creates the objects of a pool when it is empty.
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * @return a pooled object, or a new one from the factory.
     */
    T get();

    /**
     * @return true if the object was kept for reuse.
     */
    boolean recycle(T object);
}
