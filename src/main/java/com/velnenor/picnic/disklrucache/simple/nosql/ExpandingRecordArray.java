/*
 * Sparse array of records indexed by id that grows on demand; NoSqlFile fills it while parsing, so
 * a later entry for an id replaces or clears an earlier one.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

class ExpandingRecordArray
{
    private Record[] records = new Record[0];
    private static final int EXPAND_BY = 512;
    private static final int MAX_EXPAND = 1024 * 1024 * 6;

    /**
     * Grows to id + 512 slots when id is past the end, e.g. id 600 on 512 slots gives 1112; ids
     * above 1024*1024*6 - 512 throw even when already in range.
     */
    public void put(int id, Record r) {
        int newLen = id + EXPAND_BY;
        if (newLen > MAX_EXPAND) {
            throw new IllegalArgumentException("Index too large.");
        }
        if ((records == null) || (id >= records.length)) {
            Record[] newRecords = new Record[newLen];
            if (records != null) {
                System.arraycopy(records, 0, newRecords, 0, records.length);
            }
            records = newRecords;
        }
        records[id] = r;
    }

    public Record get(int i) {
        return (records != null && records.length > i) ? records[i] : null;
    }

    public Record[] array() {
        return records;
    }
}
