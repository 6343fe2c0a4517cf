/*
 * Fills a cache query result with two reads inside one transaction. The first read joins image
 * records with their cached image data, and the second reads thumbnail rows and attaches them to
 * the descriptions the first read built. The optional cache-key filter narrows both reads, and
 * SQLite failures come out as PicnicException.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache query implementation.
 */
class DbCacheQueryResult extends CacheQueryResult {

    /**
     * The transaction is committed only when doExec returns normally and is ended in every case.
     * The locked-database catch must come before the SQLException catch, since it is a subclass.
     */
    void exec(SQLiteDatabase db, CacheQuery query) throws PicnicException {
        try {
            db.beginTransaction();
            try {
                doExec(db, query);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Querying database.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Querying database.", e));
        }
    }

    private void doExec(SQLiteDatabase db, CacheQuery query) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The left outer join keeps image records that have no cached image data; for those rows
        // the data-record columns come back NULL.
        qb.setTables(DbImageRecord.TABLE_NAME + " LEFT OUTER JOIN " + DbCachedImageDataRecord.TABLE_NAME
                + " ON " + DbImageRecord.COL_KEY + " = " + DbCachedImageDataRecord.COL_IMAGERECORD);

        // One slot is enough because the key is the only bound argument; the thumbnail query
        // reuses the same array.
        String[] args = new String[1];
        int argIdx = 0;
        String key = query.getCacheKeyFilter();
        if (key != null) {
            qb.appendWhere(DbImageRecord.COL_KEY + " = ?");
            args[argIdx++] = query.getCacheKeyFilter();
        }

        Map<String, ImageDescription> descMap = new HashMap<String, ImageDescription>();
        // A null projection returns all columns of both joined tables, and both readCursor calls
        // below need them.
        Cursor c = qb.query(db, null, null, key != null ? args : null, null, null, null);
        try {
            // These holders are reused across rows, so each row's values are copied into a new
            // ImageDescription.
            DbImageRecord r = new DbImageRecord();
            DbCachedImageDataRecord cachedImg = new DbCachedImageDataRecord();
            while (c.moveToNext()) {
                DbImageRecord.readCursor(r, c);
                DbCachedImageDataRecord.readCursor(cachedImg, c);

                String cacheFile = null;
                // A NULL image-record key marks a row with no cached data, so that description
                // gets no cache file.
                if (cachedImg.getImageRecordKey() != null) {
                    cacheFile = cachedImg.getFile();
                }

                ImageDescription idi = new ImageDescription(r.getUri(), r.getKey(),
                        cacheFile, r.getWidth(), r.getHeight());
                addImage(idi);
                descMap.put(r.getKey(), idi);
            }
        } finally {
            c.close();
        }

        SQLiteQueryBuilder thumbQuery = new SQLiteQueryBuilder();
        thumbQuery.setTables(DbThumbnailRecord.TABLE_NAME);

        Cursor thumbCursor;
        // Without a filter every thumbnail row is read; with one, only rows for that key are read.
        // Each row is then matched to its image through the descMap built above.
        if (key == null) {
            thumbCursor = thumbQuery.query(db, DbThumbnailRecord.COLUMNS, null, null, null, null, null);
        } else {
            thumbCursor = thumbQuery.query(db, DbThumbnailRecord.COLUMNS,
                    DbThumbnailRecord.COL_IMAGERECORD + " = ?",
                    args, null, null, null);
        }

        try {
            DbThumbnailRecord thumb = new DbThumbnailRecord();
            while (thumbCursor.moveToNext()) {
                DbThumbnailRecord.readCursor(thumb, thumbCursor);
                ImageDescription idi = descMap.get(thumb.getImageRecordKey());
                idi.addThumbnail(new Thumbnail(thumb.getWidth(), thumb.getHeight(),
                        thumb.getQuality(), thumb.getFile()));
            }
        } finally {
            thumbCursor.close();
        }
    }
}
