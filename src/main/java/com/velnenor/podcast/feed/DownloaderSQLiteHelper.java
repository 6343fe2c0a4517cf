package com.velnenor.podcast.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.podcast.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQLHelper wraps the SQLite db operations that keep the mapping
 * between download ids and episode item ids.
 */
class DownloaderSQLiteHelper extends SQLiteOpenHelper {

    /** Database name.*/
    private static final String DB_NAME = "downloadmanager.db";

    /** Database version.*/
    private static final int DB_VERSION = 1;

    /**
     * DB lock.
     * Guards all access to the queue table.
     */
    private static final Object mDbLock = new Object();

    /**
     * Create table query.
     */
    private static final String CREATE_DOWNLOAD_TABLE = "CREATE TABLE IF NOT EXISTS queue (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "download_id INTEGER, " +
            "item_id INTEGER);";

    /**
     * Item info. Queue table in database.
     */
    private static class Item {

        /** Table name.*/
        static final String TABLE_NAME = "queue";

        /** Download id.*/
        static final String COLUMN_DOWNLOD_ID = "download_id";

        /** Episode item id. */
        static final String COLUMN_ITEM_ID = "item_id";
    }

    /**
     * @param context the context.
     */
    DownloaderSQLiteHelper(Context context) {
        // Bumping DB_VERSION runs onUpgrade, which drops every stored download-to-episode mapping
        // rather than migrating it.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // mDbLock is static, so this lock is shared by every helper instance in the process, not
        // just this one.
        synchronized(mDbLock) {
            db.execSQL(CREATE_DOWNLOAD_TABLE);
        }
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table and creates it again.
        synchronized(mDbLock) {
            // Upgrading rebuilds the queue table empty, so all stored mappings are lost.
            db.execSQL("DROP TABLE IF EXISTS " + Item.TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Query download id by item id.
     *
     * @param item Episode item id.
     *
     * @return the download id, or -1 if not found.
     */
    long findDownloadId(int item) {
        String select = Item.COLUMN_ITEM_ID + "=" + item;
        return query(Item.COLUMN_DOWNLOD_ID, select);
    }

    /**
     * Returns the download ids corresponding to the given episode ids,
     * or null if none exists.
     *
     * @param items Episode item Ids.
     *
     * @return the queried data.
     */
    long[] findDownloadIds(Integer[] items) {
        long[] ret = null;
        if (items == null || items.length <= 0) {
            return ret;
        }
        final String[] columns = {Item.COLUMN_DOWNLOD_ID, Item.COLUMN_ITEM_ID};
        List<Integer> findIds = Arrays.asList(items);
        List<Long> downloadIds = new ArrayList<Long>();
        synchronized(mDbLock) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                // A null selection reads every row, and matching against the wanted ids is done in
                // Java.
                Cursor cursor = doQuery(db, columns, null);
                if (cursor != null) {
                    // doQuery returns the cursor already on its first row, so a do-while is
                    // needed; a plain while (moveToNext) loop would skip that row.
                    do {
                        int itemColumnIndex = cursor.getColumnIndex(Item.COLUMN_ITEM_ID);
                        int item = cursor.getInt(itemColumnIndex);
                        // Each matching row adds one id, so an episode mapped to two downloads
                        // yields both. Repeated ids in items do not repeat results.
                        if (findIds.contains(item)) {
                            int downloadIndex = cursor.getColumnIndex(Item.COLUMN_DOWNLOD_ID);
                            downloadIds.add(cursor.getLong(downloadIndex));
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } finally {
                // The database is closed after every call and reopened by the next get...Database
                // call.
                db.close();
            }
        }
        // No match gives null rather than an empty array, the same as empty input.
        if (!downloadIds.isEmpty()) {
            ret = new long[downloadIds.size()];
            int index = 0;
            for (Long id : downloadIds) {
                ret[index] = id.longValue();
                index++;
            }
        }
        return ret;
    }

    /**
     * Add the mapping of the download id and the episode id.
     *
     * @param download the download id.
     * @param item Episode item id.
     */
    void add(long download, int item) {
        ContentValues cv = new ContentValues();
        cv.put(Item.COLUMN_DOWNLOD_ID, download);
        cv.put(Item.COLUMN_ITEM_ID, item);
        synchronized(mDbLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Start transaction process.
            db.beginTransaction();
            try {
                // A failed insert is only logged. The transaction is not marked successful, so
                // nothing is committed, and the caller gets no error.
                db.insertOrThrow(Item.TABLE_NAME, null, cv);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.e("insert", e);
            } finally {
                // End transaction process.
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Query episode id by download id.
     *
     * @param download the download id.
     *
     * @return the Episode id, or -1 if not found.
     */
    int findItemId(long download) {
        String select = Item.COLUMN_DOWNLOD_ID + "=" + download;
        // The -1 not-found value keeps its meaning after the int cast.
        return (int) query(Item.COLUMN_ITEM_ID, select);
    }

    /**
     * Remove the mapping of the download id and the episode id.
     *
     * @param id the download id.
     *
     * @return the number of deleted rows.
     */
    int remove(long id) {
        int ret = 0;
        // The id is a long and is written straight into the clause, e.g. "download_id=42".
        String where = Item.COLUMN_DOWNLOD_ID + "=" + id;
        synchronized(mDbLock) {
            SQLiteDatabase db = getWritableDatabase();
            // Start transaction process.
            db.beginTransaction();
            try {
                ret = db.delete(Item.TABLE_NAME, where, null);
                // The transaction is committed only when at least one row went. A failed delete
                // leaves ret at 0.
                if(ret >= 1) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                Logger.e("delete", e);
            } finally {
                // End transaction process.
                db.endTransaction();
            }
            db.close();
        }
        return ret;
    }

    /**
     * Query column data.
     *
     * @param column query column name string.
     *
     * @param select query select name string.
     *
     * @return the queried data.
     */
    private long query(String column, String select) {
        // Stays -1 when no row matches or the query fails. If several rows match, only the first
        // row's value is returned.
        long ret = -1;
        String[] columns = {
                column
        };
        synchronized(mDbLock) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = doQuery(db, columns, select);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(column);
                    ret = cursor.getLong(columnIndex);
                    cursor.close();
                }
            } finally {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Do Query for the SQLiteDatabase.
     * Returns a cursor moved to its first row, or null if the query
     * failed or returned no row.
     *
     * @param db SQLiteDatabase instance.
     *
     * @param columns projection string array.
     *
     * @param select selection string.
     *
     * @return the cursor query result.
     */
    private Cursor doQuery(SQLiteDatabase db, String[] columns, String select) {
        // Callers already hold mDbLock. Java monitors are reentrant, so taking it again here does
        // not block.
        String[] selectArgs = null;
        Cursor ret = null;
        synchronized(mDbLock) {
             try {
                 Cursor cursor = db.query(Item.TABLE_NAME, columns,
                         select, selectArgs, null, null, null);
                 if (cursor != null) {
                     // On an empty result the cursor is closed here, so callers only ever close a
                     // non-null cursor.
                     if (cursor.moveToFirst()) {
                         ret = cursor;
                     } else {
                         ret = null;
                         // close the Cursor if no row in the query result.
                         cursor.close();
                     }
                 }
             } catch (SQLException e) {
                 Logger.e("query", e);
             }
        }
        return ret;
    }
}
