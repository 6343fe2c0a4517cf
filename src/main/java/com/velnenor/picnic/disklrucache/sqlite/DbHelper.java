/*
 * Holds the schema setup: configure enables foreign keys on a connection, and createTables runs
 * the five table definitions and then adds triggers that clean up dependent rows. Those triggers
 * drop an image record once no thumbnail or cached image data row names it, and drop metadata rows
 * whose thumbnail or cached image row was deleted. The SQLiteOpenHelper callbacks call the same
 * static methods.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;
import com.velnenor.picnic.disklrucache.sqlite.db.Trigger;

/**
 * Helper class for managing thumbnail and cache image database.
 */
class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        configure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            createTables(db);
        } catch (SQLException e) {
            // A SQLException here is logged at debug level and not rethrown.
            Log.d("PICNIC", "Creating tables: ", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static void configure(SQLiteDatabase db) {
        // SQLite leaves foreign key enforcement off by default and sets it per connection, so each
        // newly opened connection needs this call.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    static void createTables(SQLiteDatabase db) throws SQLException {
        DbThumbnailRecord.createTable(db);
        DbImageRecord.createTable(db);
        DbThumbnailMetadata.createTable(db);
        DbCachedImageDataRecord.createTable(db);
        DbCachedImageMetadata.createTable(db);

        // Delete image record when all thumbs are gone
        Trigger onRemoveThumb = createImageRefTrigger("thumb_ref",
                DbThumbnailRecord.TABLE_NAME,
                DbThumbnailRecord.COL_IMAGERECORD);
        db.execSQL(onRemoveThumb.prepare());

        Trigger onRemoveCachedImageData = createImageRefTrigger("cachedImageData_ref",
                DbCachedImageDataRecord.TABLE_NAME,
                DbCachedImageDataRecord.COL_IMAGERECORD);
        db.execSQL(onRemoveCachedImageData.prepare());

        // Delete thumb metadata rows when thumb record is removed
        Trigger thumbMetadata = StatementBuilder.createTrigger("thumbMetadata_ref");
        thumbMetadata.after().delete().on(DbThumbnailRecord.TABLE_NAME);
        thumbMetadata.begin().delete().from("ThumbnailMetadata");
        thumbMetadata.where();
        // OLD is the deleted thumbnail row, so only the metadata rows carrying its id are removed.
        thumbMetadata.col("thumbId").eq().oldCol(DbThumbnailRecord.COL_ID);
        db.execSQL(thumbMetadata.prepare());

        // Delete img metadata rows when img record is removed
        Trigger imgMetadata = StatementBuilder.createTrigger("imgMetadata_ref");
        imgMetadata.after().delete().on(DbCachedImageDataRecord.TABLE_NAME);
        imgMetadata.begin().delete().from(DbCachedImageMetadata.TABLE_NAME);
        imgMetadata.where();
        imgMetadata.col(DbCachedImageMetadata.COL_CACHEDIMAGEID).eq().oldCol(DbCachedImageDataRecord.COL_ID);
        db.execSQL(imgMetadata.prepare());
    }

    /**
     * Builds an AFTER DELETE trigger on the given table. It deletes the image record whose key was
     * in the deleted row's oldKey column, but only when no thumbnail row and no cached image data
     * row still names that key. For example, deleting the last thumbnail of image A while A still
     * has cached data keeps A. Deleting that cached data afterwards removes A.
     */
    private static Trigger createImageRefTrigger(String name, String table, String oldKey) {
        Trigger trig = StatementBuilder.createTrigger(name);
        trig.after().delete().on(table);

        trig.begin().delete().from(DbImageRecord.TABLE_NAME);
        trig.where().col(DbImageRecord.COL_KEY).eq().oldCol(oldKey);
        trig.and();
        trig.col(DbImageRecord.COL_KEY);
        trig.raw("NOT IN (");
        trig.select().col(DbThumbnailRecord.COL_IMAGERECORD).from(DbThumbnailRecord.TABLE_NAME);
        trig.where().col(DbThumbnailRecord.COL_IMAGERECORD).eq().col(DbImageRecord.COL_KEY);
        trig.raw(")");
        trig.and();
        trig.col(DbImageRecord.COL_KEY);
        trig.raw("NOT IN (");
        trig.select().col(DbCachedImageDataRecord.COL_IMAGERECORD).from(DbCachedImageDataRecord.TABLE_NAME);
        trig.where().col(DbCachedImageDataRecord.COL_IMAGERECORD).eq().col(DbImageRecord.COL_KEY);
        trig.raw(")");

        return trig;
    }
}
