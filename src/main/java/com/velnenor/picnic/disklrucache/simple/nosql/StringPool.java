/*
 * Stores each string behind a one-byte tag: -1 followed by a 4-byte pool index, or 0 followed by
 * NoSqlUtil's length-prefixed chars. Indices are positions in insertion order, so reading works
 * only after parsePool has loaded a pool in the same order as the one used when writing. One pool
 * is built, serialized, parsed back and then consulted for every string and path.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a string pool of string, plus the meta data of writing
 * said pool to disk / RandomAccessFile in the disk cache.
 * And provides means of reading and writing strings to and from the
 * pooled strings. The idea is that a buffer without a string pool is
 * created, then strings are added to the buffer. After this the string pool
 * is written into the disk cache / random access file. The indices for
 * the strings can then be written in a more condensed format.
 */
class StringPool implements StringPoolSource, StringPoolBuilder, StringPoolSink {

    private final List<String> mPool = new ArrayList<String>();
    private HashMap<String, Integer> mStringPoolIndices
            = new HashMap<String, Integer>();
    private static final byte POOLED_STRING = -1;
    private static final byte NORMAL_STRING = 0;

    @Override
    public String readString(ByteBuffer bb) throws IOException {
        String key;
        final byte poolFlag = bb.get();
        // Any tag other than -1 is read as a normal string.
        if(poolFlag == POOLED_STRING) {
            if (mPool != null) {
                final int strPoolIndex = bb.getInt();
                key = mPool.get(strPoolIndex);
            } else {
                throw new IOException("Invalid record.");
            }
        } else {
            key = NoSqlUtil.getString(bb);
        }
        return key;
    }

    /**
     * A pooled string costs 5 bytes and a normal one costs 1 + 4 + 2 per char. Null is never
     * pooled, so it is written as tag 0 with length -1.
     */
    @Override
    public void writeString(ByteBuffer out, String str) {
        Integer index = null;
        if (mStringPoolIndices != null) {
            index = mStringPoolIndices.get(str);
        }
        if (index == null) {
            out.put(NORMAL_STRING);
            NoSqlUtil.putString(out, str);
        } else {
            out.put(POOLED_STRING);
            out.putInt(index);
        }
    }

    @Override
    public void writeString(DataOutputStream out, String str)
            throws IOException {
        Integer index = null;
        if (mStringPoolIndices != null) {
            index = mStringPoolIndices.get(str);
        }
        if (index == null) {
            out.write(NORMAL_STRING);
            NoSqlUtil.putString(out, str);
        } else {
            out.write(POOLED_STRING);
            out.writeInt(index);
        }
    }

    /**
     * Indices follow insertion order and a duplicate keeps its first index: adding "a", "b", "a"
     * gives a=0 and b=1.
     */
    @Override
    public void add(String str) {
        if (str != null) {
            Integer entryIndex = mStringPoolIndices.get(str);
            if (entryIndex == null) {
                entryIndex = mPool.size();
                mStringPoolIndices.put(str, entryIndex);
                mPool.add(str);
            }
        }
    }

    /**
     * Expects the layout writePool produces: one concatenated string, a count, then each string's
     * length. For text "abcde", count 2 and lengths 2 and 3, it rebuilds "ab" and "cde" at indices
     * 0 and 1.
     */
    public void parsePool(ByteBuffer bb) {
        mPool.clear();
        mStringPoolIndices.clear();
        
        final String pool = NoSqlUtil.getString(bb);
        final int count = bb.getInt();
        int poolOffset = 0;
        for(int i = 0; i < count; ++i) {
            // Chunk length.
            int chunkLen = bb.getInt();
            int end = chunkLen + poolOffset;
            final String str = pool.substring(poolOffset, end);
            mPool.add(str);
            mStringPoolIndices.put(str, i);
            poolOffset = end;
        }
    }

    /**
     * After each string it flushes the wrapper's buffer once the buffer passes maxBufSize. This
     * bounds memory only when out writes into that wrapper's buffered stream, and the wrapper must
     * hold its write lock.
     */
    public void writePool(DataOutputStream out,
            NoSqlFileWrapper flushConsumer, long maxBufSize)
                    throws IOException {
        int strlen = 0;
        for(String s : mPool) {
            strlen += s.length();
        }
        out.writeInt(strlen);
        for (String s : mPool) {
            final int l = s.length();
            for (int i = 0; i < l; ++i) {
                out.writeChar(s.charAt(i));
            }
            if(flushConsumer.getBufferedLength() > maxBufSize) {
                flushConsumer.flushWriteBuffer();
            }
        }
        final int n = mPool.size();
        out.writeInt(n);
        for(int i = 0; i < n; ++i) {
            out.writeInt(mPool.get(i).length());
        }
    }

    /**
     * Matches the bytes writePool emits: for "ab" and "cde" that is 10 char bytes + 4 + 4 + 2 × 4
     * = 26.
     */
    public int getWriteLength() {
        int tot = 0;
        final int n = mPool.size();
        for (int i = 0; i < n; ++i) {
            tot += mPool.get(i).length() * NoSqlUtil.SIZE_CHAR;
        }

        tot += NoSqlUtil.SIZE_INT; // Length of strlen number
        tot += NoSqlUtil.SIZE_INT; // Length of chunk-length array number.
        tot += n * NoSqlUtil.SIZE_INT; // Length chunk-length array.
        return tot;
    }

    @Override
    public void writePath(DataOutputStream out, String str)
            throws IOException {
        writeString(out, NoSqlUtil.getPathPrefix(str));
        writeString(out, NoSqlUtil.getPathSuffix(str));
    }

    @Override
    public void writePath(ByteBuffer out, String str)
            throws IOException {
        writeString(out, NoSqlUtil.getPathPrefix(str));
        writeString(out, NoSqlUtil.getPathSuffix(str));
    }

    /**
     * Splits at the last '/', so paths in one directory share the prefix entry; "a/b/c" adds "a/b"
     * and "/c".
     */
    @Override
    public void addPath(String str) {
        add(NoSqlUtil.getPathPrefix(str));
        add(NoSqlUtil.getPathSuffix(str));
    }

    @Override
    public String readPath(ByteBuffer bb) throws IOException {
        final String prefix = readString(bb);
        final String suffix = readString(bb);
        // Plain concatenation restores the path because the suffix keeps its separator.
        return prefix + suffix;
    }

    public void clear() {
        mPool.clear();
        mStringPoolIndices.clear();
    }
}
