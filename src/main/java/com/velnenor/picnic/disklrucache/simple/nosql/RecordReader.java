package com.velnenor.picnic.disklrucache.simple.nosql;

import java.nio.ByteBuffer;

/**
 * Turns a stored record's bytes into a user object. Record.getUserRecord calls this at most once
 * per record.
 */
public interface RecordReader {

    /**
     * Where the user program shall read records from the file.
     * @param key The record identifier.
     * @param type The type of record.
     * @param data The data that was read from the file. This buffer
     *     can/should be passed on to {@link NoSqlRecord#parse(StringPoolSource) NoSqlRecord.parse(StringPoolSource)}.
     *     The position of the buffer will be at the position where
     *     the application record has started.
     * @return A NoSqlRecord corresponding to the record at hand.
     */
    NoSqlRecord read(String key, int type, ByteBuffer data);

}
