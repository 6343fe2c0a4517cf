/*
 * Holds one stored record's metadata (id, key, type, file position and timestamp) plus either its
 * raw bytes or the parsed user record. Key and type are fixed; the other fields change only
 * through synchronized accessors, so updates made on one thread are seen on others.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import java.nio.ByteBuffer;

class Record {
    private ByteBuffer mBuffer;
    private final String mKey;
    private final int mType;
    private int mId;
    private NoSqlRecord mUserRecord;
    private int mFilePosition;
    private long mTimestamp;

    public Record(int id, String key, int type, ByteBuffer bb, int fpos,
            long timestamp) {
        this(id, key, type, bb, fpos, timestamp, null);
    }

    public Record(int id, String key, int type, ByteBuffer bb, int fpos,
            long timestamp, NoSqlRecord record) {
        mKey = key;
        mType = type;
        mBuffer = bb;
        mUserRecord = record;
        mFilePosition = fpos;
        mTimestamp = timestamp;
        mId = id;
    }

    public String getKey() {
        return mKey;
    }

    public int getType() {
        return mType;
    }

    public synchronized int getId() {
        return mId;
    }

    public synchronized void setId(int id) {
        mId = id;
    }

    public synchronized void setBuffer(ByteBuffer buffer) {
        mBuffer = buffer;
    }

    public synchronized int getFilePosition() {
        return mFilePosition;
    }

    public synchronized void setFilePosition(int filePosition) {
        mFilePosition = filePosition;
    }

    public synchronized long getTimestamp() {
        return mTimestamp;
    }

    public synchronized void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Parses at most once, and only when a reader is given and bytes are still held. The buffer is
     * dropped on every call, even with a null reader, so afterwards getBufferLength returns 0 and
     * no later call can parse.
     */
    public synchronized NoSqlRecord getUserRecord(RecordReader reader) {
        if(mUserRecord == null && mBuffer != null
                && reader != null) {
            mUserRecord = reader.read(mKey, mType, mBuffer);
        }
        mBuffer = null;
        return mUserRecord;
    }

    public synchronized int getBufferLength() {
        return mBuffer != null ? mBuffer.capacity() : 0;
    }
}
