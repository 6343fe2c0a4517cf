package com.velnenor.picnic.disklrucache.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Class mapping to metadata in the database. This metadata is custom metadata added to a particular
 * thumbnail.
 * <p>
 * Metadata for an image record is stored in an internal hash map for easy access.
 *
 */
class DbThumbnailMetadata {

    /**
     * Name of the database table this metadata is stored in.
     */
    public static final String TABLE_NAME = "ThumbnailMetadata";

    /**
     * Column reference id of the record this metadata belongs to.
     */
    public static final String COL_THUMBID = "thumbId";
    
    /**
     * Column key of the metadata.
     */
    public static final String COL_CUSTOMTHUMBKEY = "customThumbKey";
    
    /**
     * Column value of the metadata.
     */
    public static final String COL_CUSTOMTHUMBVALUE = "customThumbValue";

    /**
     * Create the table in the database.
     *
     * @param db The database-
     */
    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);
        // Each row belongs to one ThumbnailRecord id. Together with the unique pair below, a
        // thumbnail holds at most one value per key.
        ct.col(COL_THUMBID).integer().foreign(DbThumbnailRecord.TABLE_NAME, DbThumbnailRecord.COL_ID);
        ct.col(COL_CUSTOMTHUMBKEY).text().notNull();
        // No type is declared for the value, only NOT NULL.
        ct.col(COL_CUSTOMTHUMBVALUE).notNull();
        ct.unique(COL_THUMBID, COL_CUSTOMTHUMBKEY);
        ct.index(COL_THUMBID);
        db.execSQL(ct.prepare());
    }

    /**
     * Read metadata into a map.
     *
     * @param cursor The cursor.
     *
     * @return The metadata map.
     */
    public static Map<String, String> readMapFromCursor(Cursor cursor) {
        Map<String, String> result = new HashMap<String, String>();

        // Reads from the cursor's current position to the end and leaves the cursor open. An empty
        // cursor gives an empty map, and a repeated key keeps the last value read.
        while (cursor.moveToNext()) {
            String k = cursor.getString(cursor.getColumnIndex(COL_CUSTOMTHUMBKEY));
            String v = cursor.getString(cursor.getColumnIndex(COL_CUSTOMTHUMBVALUE));
            result.put(k, v);
        }
        return result;
    }
}
