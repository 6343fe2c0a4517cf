package com.velnenor.picnic.thumbnailcache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * A simple priority queue than uses a comparator to decide the order.
 * Used for smaller queues.
 * 
 * New items are added at the end.
 * 
 * Internally when getting, we find the first in the list using the comparator,
 * then remove it. This is of course slow for really long lists (that can get
 * dynamically prioritized upon read).
 *
 * @param <T> the item type to be prioritized using the comparator.
 */
class DynamicPriorityQueue<T> extends ArrayList<T> implements Queue<T> {
    private static final long serialVersionUID = 2092072289382199164L;

    /**
     * The comparator is applied on every read, not on insert, so an item's priority can change
     * while it waits. The order returned is the order at the moment of the read.
     */
    private final Comparator<T> comparator;

    public DynamicPriorityQueue(Comparator<T> comparator) {
        super();
        this.comparator = comparator;
    }

    @Override
    public T poll() {
        // Returns null when the queue is empty; nothing is removed in that case.
        final int idx = findFirst();
        final T ret;
        if (idx == -1) {
            ret = null;
        } else {
            ret = get(idx);
            remove(idx);
        }
        return ret;
    }

    @Override
    public T element() {
        final T head = peek();
        if (head == null) {
            throw new NoSuchElementException();
        }
        return head;
    }

    @Override
    public boolean offer(T e) {
        return add(e);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T peek() {
        final int idx = findFirst();
        return idx == -1 ? null : get(idx);
    }

    @Override
    public T remove() {
        final int idx = findFirst();
        // idx is a primitive int, so this resolves to ArrayList.remove(int), which removes by
        // position, not remove(Object). An empty queue returns null.
        return idx == -1 ? null : remove(idx);
    }

    /**
     * Linear scan costing O(n) per read. Only a strictly positive compare result replaces the
     * candidate, so among equal items the earliest added (lowest index) wins. Returns -1 for an
     * empty list.
     */
    private int findFirst() {
        int nelem = size();
        int minIndex = -1;
        if (nelem == 0) {
            minIndex = -1;
        } else {
            int i = 1;
            T item = get(0);
            minIndex = 0;

            Comparator<T> c = this.comparator;

            for (; i < nelem; i++) {
                T cmp = get(i);
                int result = c.compare(item, cmp);
                if (result > 0) {
                    item = cmp;
                    minIndex = i;
                }
            }
        }
        return minIndex;
    }
}
