package com.velnenor.picnic.disklrucache.simple.nosql;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface StringPoolSink {

    /**
     * Writes a pooled string.
     * This method cannot create strings in the pool.
     * It can only look and see if the pool contains
     * the string. If not it will be written as normal
     * string data.
     */
    void writeString(ByteBuffer out, String str) throws IOException;

    /**
     * Writes a pooled string.
     * This method cannot create strings in the pool.
     * It can only look and see if the pool contains
     * the string. If not it will be written as normal
     * string data.
     */
    void writeString(DataOutputStream out, String str) throws IOException;

    /**
     * Writes prefix then suffix through writeString. Pair this with addPath so both parts can be
     * pooled.
     */
    void writePath(DataOutputStream out, String str) throws IOException;

    void writePath(ByteBuffer out, String str) throws IOException;

}
