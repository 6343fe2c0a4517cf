/*
 * Groups records in memory by type and then by key, keeping a list per key because several records
 * may share a type and key. Lookups hand out the live inner maps and lists, so changes made
 * through them change the index. Entries come in through build or getOrCreate, and delete removes
 * one record by matching its user record.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An index used for indexing records on type + string.
 */
class NoSqlIndex {

    private SparseArray<Map<String, List<Record>>> mContents
            = new SparseArray<Map<String, List<Record>>>();

    public NoSqlIndex() {}

    /**
     * Adds every non-null record to the current contents without clearing them first; a null array
     * adds nothing.
     */
    public void build(ExpandingRecordArray records) {
        final Record[] rec = records.array();
        if(rec != null) {
            for(Record r : rec) {
                if(r != null) {
                    getOrCreate(r.getType(), r.getKey()).add(r);
                }
            }
        }
    }

    public Map<String, List<Record>> get(int type) {
        return mContents.get(type);
    }

    /**
     * Appends all records to result, with types in ascending key order as SparseArray keeps them;
     * order within one type follows HashMap iteration.
     */
    public void list(List<Record> result) {
        final int n = mContents.size();
        for(int i = 0; i < n; ++i) {
            final int type = mContents.keyAt(i);
            final Map<String, List<Record>> map = get(type);
            for(List<Record> k : map.values()) {
                for(Record r : k) {
                    result.add(r);
                }
            }
        }
    }

    public List<Record> get(int type, String key) {
        final Map<String, List<Record>> map = get(type);
        List<Record> result = null;
        if(map != null) {
            result = map.get(key);
        }
        return result;
    }

    public List<Record> getOrCreate(int type, String key) {
        final Map<String, List<Record>> map = getOrCreate(type);
        List<Record> result = map.get(key);
        if(result == null) {
            result = new ArrayList<Record>();
            map.put(key, result);
        }
        return result;
    }

    public void clear() {
        mContents.clear();
    }

    /**
     * Matches on the identity of the user record, fetched without a reader so nothing is parsed.
     * When a key's list empties, that key is removed, but the type map stays. Returns null when
     * nothing matches.
     */
    public Record delete(NoSqlRecord record) {
        Record ret = null;
        final int type = record.getType();
        final String key = record.getRecordKey();
        final Map<String, List<Record>> map = get(type);
        List<Record> list = null;
        if(map != null) {
            list = map.get(key);
        }
        if(list != null) {
            for(int i = 0; i < list.size(); ++i) {
                if(list.get(i).getUserRecord(null) == record) {
                    ret = list.remove(i);
                    if(list.isEmpty()) {
                        map.remove(key);
                    }
                    break;
                }
            }
        }
        return ret;
    }

    private Map<String, List<Record>> getOrCreate(int type) {
        Map<String, List<Record>> contents = get(type);
        if(contents == null) {
            contents = new HashMap<String, List<Record>>();
            mContents.put(type, contents);
        }
        return contents;
    }
}
