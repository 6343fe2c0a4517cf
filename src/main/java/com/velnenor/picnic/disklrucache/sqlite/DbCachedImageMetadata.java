/*
 * Defines the table of free-form key/value pairs attached to a cached image row, and reads such
 * pairs from a cursor into a map. Each pair points at a cached image id, and a key appears at most
 * once per image.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.HashMap;
import java.util.Map;

class DbCachedImageMetadata {

    public static final String TABLE_NAME = "CachedImageMetadata";
    public static final String COL_CACHEDIMAGEID = "cachedImageId";
    public static final String COL_CUSTOMKEY = "customKey";
    public static final String COL_CUSTOMVALUE = "customValue";

    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);

        ct.col(COL_CACHEDIMAGEID).integer().foreign(DbCachedImageDataRecord.TABLE_NAME, DbCachedImageDataRecord.COL_ID);
        ct.col(COL_CUSTOMKEY).text().notNull();
        ct.col(COL_CUSTOMVALUE).text();
        ct.unique(COL_CACHEDIMAGEID, COL_CUSTOMKEY);

        db.execSQL(ct.prepare());
    }

    /**
     * Consumes the cursor from its current position to the end. A later row with the same key
     * replaces the earlier value, and an empty cursor yields an empty map.
     */
    public static Map<String, String> readMapFromCursor(Cursor cursor) {
        HashMap<String, String> result = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            String k = cursor.getString(cursor.getColumnIndex(COL_CUSTOMKEY));
            String v = cursor.getString(cursor.getColumnIndex(COL_CUSTOMVALUE));
            result.put(k, v);
        }

        return result;
    }
}
