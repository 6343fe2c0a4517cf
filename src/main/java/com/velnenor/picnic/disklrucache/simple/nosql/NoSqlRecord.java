package com.velnenor.picnic.disklrucache.simple.nosql;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Every application in this model should implement this interface
 * to read and write their data.
 */
public interface NoSqlRecord {

    /**
     * When reading records, this method shall reconstruct the record
     * data from the database.
     * @param input The source to read the record data from.
     */
    public void parse(StringPoolSource input) throws IOException;

    /**
     * Writes record data.
     * @param data The buffer to write data to.
     * @param out The sink used for writing strings.
     * @throws IOException
     */
    public ByteBuffer write(ByteBuffer data, StringPoolSink out) throws IOException;

    /**
     * Called before write so the strings this record will write can be pooled. Strings not added
     * here are written inline.
     */
    public void generateStrings(StringPoolBuilder sp);
    
    /**
     * @return The user defined type of this object.
     */
    public int getType();

    /**
     * @return The user defined key of this object.
     */
    public String getRecordKey();

    public void setTimestamp(long time);
}
