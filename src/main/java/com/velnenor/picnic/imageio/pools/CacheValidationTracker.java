package com.velnenor.picnic.imageio.pools;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Tracks cache invalidation objects by cache key.
 * 
 */
public class CacheValidationTracker {
    /**
     * WeakHashMap drops an entry once no image holds its object any more. The value is a weak
     * reference because a strong value would keep its own key reachable.
     */
    private final WeakHashMap<CacheInvalidationObject, WeakReference<CacheInvalidationObject>>
            mCacheInvalidation = new WeakHashMap<CacheInvalidationObject, WeakReference<CacheInvalidationObject>>();

    /**
     * Returns the shared object for a key, so all images made from that key are invalidated
     * together.
     */
    public synchronized CacheInvalidationObject create(String cacheKey) {
        CacheInvalidationObject invObj = findInvalidationObject(cacheKey);
        if (invObj == null) {
            invObj = new CacheInvalidationObject(cacheKey);
            mCacheInvalidation.put(invObj, new WeakReference<CacheInvalidationObject>(invObj));
        }
        return invObj;
    }

    /**
     * Call to make all caches on the given key invalid.
     * 
     * All caches for the given cache key will be trashed.
     * 
     * @param cacheKey Identifier of the caches to be invalidated.
     */
    public synchronized void invalidate(String cacheKey) {
        CacheInvalidationObject inv = findInvalidationObject(cacheKey);
        if (inv != null) {
            inv.invalidate();
            // Removed so the next create() for this key makes a fresh, valid object; holders of
            // the old one stay invalid.
            mCacheInvalidation.remove(inv);
        }
    }

    /**
     * Call to make all caches invalid.
     * <p>
     * All caches will be trashed.
     */
    public synchronized void invalidateAll() {
        Iterator<WeakReference<CacheInvalidationObject>> it = mCacheInvalidation.values().iterator();

        while (it.hasNext()) {
            // The referent may already have been cleared by garbage collection.
            CacheInvalidationObject invObj = it.next().get();
            if (invObj != null) {
                invObj.invalidate();
            }
        }
        mCacheInvalidation.clear();
    }

    /*
     * Finds the given key at the saved caches.
     */
    private CacheInvalidationObject findInvalidationObject(String cacheKey) {
        CacheInvalidationObject invObj = null;
        WeakReference<CacheInvalidationObject> wInvObj =
                mCacheInvalidation.get(new CacheInvalidationObject(cacheKey));
        if (wInvObj != null) {
            invObj = wInvObj.get();
        }
        return invObj;
    }
}
