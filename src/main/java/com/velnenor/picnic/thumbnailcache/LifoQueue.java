package com.velnenor.picnic.thumbnailcache;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * A stack behind the Queue interface: the element added last is taken first, so the newest
 * request is served first. Not thread-safe, like the other queues RequestOrder creates.
 *
 * @param <T> the element type.
 */
class LifoQueue<T> extends ArrayList<T> implements Queue<T> {
    private static final long serialVersionUID = 4729183541102389061L;

    public LifoQueue() {
        super();
    }

    @Override
    public boolean offer(T e) {
        return add(e);
    }

    @Override
    public T poll() {
        return isEmpty() ? null : remove(size() - 1);
    }

    @Override
    public T remove() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return remove(size() - 1);
    }

    @Override
    public T peek() {
        return isEmpty() ? null : get(size() - 1);
    }

    @Override
    public T element() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(size() - 1);
    }
}
