package com.velnenor.picnic.imageio.pools;

/**
 * Helper object for cache validation.
 * 
 */
public class CacheInvalidationObject {
    /**
     * Volatile so an invalidate() on one thread is seen by isValid() on others without locking.
     */
    private volatile boolean mIsValid = true;
    private final String mKey;

    /**
     * Create a new instance.
     * 
     * @param key Identifier of this cache data.
     */
    public CacheInvalidationObject(String key) {
        mKey = key;
    }

    /**
     * Call to make the cache invalid.
     */
    public void invalidate() {
        mIsValid = false;
    }

    /**
     * Check whether or not the cache is valid.
     * 
     * @return true if valid.
     */
    public boolean isValid() {
        return mIsValid;
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the key, so a fresh object with the same key finds the
        // stored one.
        return mKey != null ? mKey.hashCode() : 0;
    }

    /**
     * Check for equality with another object.
     * 
     * This method will return true if the other object is of the same class and the
     * given keys are equal.
     * 
     * @return true if this object is equal to the other object.
     */
    @Override
    public boolean equals(Object o) {
        // A null key equals nothing, not even itself, so such an object is never found by lookup.
        if (o instanceof CacheInvalidationObject && mKey != null) {
            return mKey.equals(((CacheInvalidationObject)o).mKey);
        }
        return false;
    }
}
