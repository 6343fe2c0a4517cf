/*
 * Base for stored record types: keeps the type fixed at construction and a last-access timestamp
 * whose getter and setter are synchronized on the instance.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

public abstract class AbstractNoSqlRecord implements NoSqlRecord
{
    private final int mType;
    private long mLastAccessTime;

    public AbstractNoSqlRecord(int type) {
        mType = type;
    }

    @Override
    public int getType() {
        return mType;
    }

    public synchronized long getTimestamp() {
        return mLastAccessTime;
    }

    @Override
    public synchronized void setTimestamp(long timestampInMs) {
        mLastAccessTime = timestampInMs;
    }
}
