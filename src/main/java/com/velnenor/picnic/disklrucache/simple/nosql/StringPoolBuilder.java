package com.velnenor.picnic.disklrucache.simple.nosql;

public interface StringPoolBuilder {
    /**
     * Adds a string to the string pool.
     * @param str The given string. Duplicate strings will be ignored.
     */
    void add(String str);

    /**
     * Adds prefix and suffix separately, matching writePath.
     */
    void addPath(String str);
}
