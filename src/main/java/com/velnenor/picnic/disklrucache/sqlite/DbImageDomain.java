/*
 * Keeps the metadata of a disk image cache in SQLite, scoped to one domain name. For each stored
 * file it writes an ImageRecord row, a cached-data row with size, local path and last-access time,
 * and optional key/value rows in CachedImageMetadata. Callers open() before use and close() after;
 * only the first open and the last close reach the provider. Each query method gets a handle, runs
 * its own transaction, releases the handle in close(db) and turns SQLite errors into
 * PicnicException, with a locked database reported apart. Between beginTransaction() and its
 * matching endTransaction(), these methods share one handle, so their transactions nest inside the
 * caller's.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;
import com.velnenor.picnic.disklrucache.sqlite.db.UpdateOrInsert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DbImageDomain implements ImageMetadataDomain {
    /**
     * Guards mDb and mTransactionDepth; open() and close() lock this object instead, so the two
     * counters use different locks.
     */
    private final Object mDbSync = new Object();
    /**
     * Set by the outermost beginTransaction() and cleared by the matching outermost
     * endTransaction(). While it is set, getWritableDb and getReadableDb hand it out with an extra
     * reference instead of opening a new handle.
     */
    private volatile SQLiteDatabase mDb;
    private final DbCacheSpaceProvider mProvider;
    private final String mDomainName;
    /**
     * Built once in the constructor for one table, with its columns and the unique columns given
     * to unique(). put() runs it before the cached-data statement.
     */
    private volatile UpdateOrInsert mUpdateOrInsertDbImageRecord;
    /**
     * put() takes the value this statement's exec returns as the row id that every metadata row
     * for that entry refers to.
     */
    private volatile UpdateOrInsert mUpdateOrInsertDbCachedImageDataRecord;
    private final String mGetSum;
    private final String mFileExists;
    /**
     * LEFT OUTER JOIN keeps every cached-data row even when no ImageRecord row has its key; the
     * ImageRecord columns are then null in that row.
     */
    private static final String JOIN_WITH_IMAGERECORD =
            DbCachedImageDataRecord.TABLE_NAME + " LEFT OUTER JOIN "
            + "ImageRecord ON " + DbCachedImageDataRecord.COL_IMAGERECORD + " = key";
    /**
     * Number of open() calls not yet matched by close(); read and changed only under this object's
     * monitor.
     */
    private int mOpenCount = 0;

    /**
     * Nesting depth of beginTransaction() calls; mDb is non-null while it is above zero.
     */
    private int mTransactionDepth;

    /**
     * Builds the statements and SQL once per instance; domainName may be null, and fileExists' SQL
     * depends on that.
     */
    public DbImageDomain(final DbCacheSpaceProvider provider, String domainName) {
        mProvider = provider;
        mDomainName = domainName;
        UpdateOrInsert uoiImageRecord = StatementBuilder.updateOrInsert(
                "ImageRecord");
        for (String column : DbImageRecord.COLUMNS) {
            uoiImageRecord.col(column);
        }
        uoiImageRecord.unique("key");
        mUpdateOrInsertDbImageRecord = uoiImageRecord;
        UpdateOrInsert uoiImageData = StatementBuilder.updateOrInsert(
                DbCachedImageDataRecord.TABLE_NAME);
        for (String column : DbCachedImageDataRecord.COLUMNS) {
            uoiImageData.col(column);
        }
        // The image-record column and the domain are passed as the unique pair, the same two
        // columns remove() uses to pick its row.
        uoiImageData.unique(
                DbCachedImageDataRecord.COL_IMAGERECORD, DbCachedImageDataRecord.COL_DOMAIN);
        mUpdateOrInsertDbCachedImageDataRecord = uoiImageData;
        // Sums file sizes over this domain's rows; its single placeholder is bound in
        // getTotalDiskSize.
        mGetSum = "SELECT SUM(" + DbCachedImageDataRecord.COL_FILESIZE
                + ") FROM " + DbCachedImageDataRecord.TABLE_NAME
                + " WHERE " + DbCachedImageDataRecord.COL_DOMAIN + " = ?";
        // fileExists binds the LIKE placeholder to "%/" + filename, so it matches local paths
        // whose last segment is exactly that name.
        String fileExistsBase = "SELECT COUNT(" + DbCachedImageDataRecord.COL_LOCALPATH
                + ") FROM " + DbCachedImageDataRecord.TABLE_NAME
                + " WHERE " + DbCachedImageDataRecord.COL_IMAGERECORD + " = ?"
                + " AND " + DbCachedImageDataRecord.COL_LOCALPATH + " LIKE ?";
        // The third placeholder exists only with a domain; fileExists binds it under the same null
        // check, and because mDomainName is final the SQL and the binding always agree.
        if (mDomainName != null) {
            fileExistsBase += " AND "
                    + DbCachedImageDataRecord.COL_DOMAIN + " = ?";
        }
        mFileExists = fileExistsBase;
    }

    @Override
    public synchronized void open() throws PicnicException {
        if (mOpenCount == 0) {
            mProvider.open();
        }
        mOpenCount++;
    }

    @Override
    public void beginTransaction() throws PicnicException {
        try {
            synchronized (mDbSync) {
                // Only the outermost call obtains a handle; nested calls just raise the depth and
                // begin a nested transaction on the same handle, which SQLiteDatabase supports.
                if (mTransactionDepth == 0) {
                    mDb = mProvider.openInstance(false);
                }
                mTransactionDepth++;
            }
            try {
                mDb.beginTransaction();
            } catch (RuntimeException e) {
                synchronized (mDbSync) {
                    mTransactionDepth--;
                    if (mTransactionDepth == 0) {
                        mDb.releaseReference();
                        mDb = null;
                    }
                }
                throw e;
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Beginning transaction.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Beginning transaction.", e));
        }
    }

    @Override
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        mDb.endTransaction();
        // The release comes after mDb.endTransaction() has used the handle. Handles lent out by
        // getWritableDb in the meantime hold their own references and release them in close(db).
        synchronized (mDbSync) {
            mTransactionDepth--;
            if (mTransactionDepth == 0) {
                mDb.releaseReference();
                mDb = null;
            }
        }
    }

    @Override
    public void put(ImageWriteValue file, String filename, long filesize,
                    Map<String, String> metadata) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransaction();
                try {
                    ContentValues cv =
                        DbImageRecord.getContentValues(file.getKey(), file.getUri(),
                                file.getMimeType(), mDomainName);
                    mUpdateOrInsertDbImageRecord.exec(db, cv);
                    cv = DbCachedImageDataRecord.getContentValues(file, filename, filesize, mDomainName);
                    // Stamps the current wall-clock time in milliseconds as the entry's last
                    // access.
                    long lastAccess = System.currentTimeMillis();
                    cv.put(DbThumbnailRecord.COL_LASTACCESS, lastAccess);
                    long cachedImageId = mUpdateOrInsertDbCachedImageDataRecord.exec(db, cv);
                    // Null metadata writes no metadata rows. Stored keys that are absent from the
                    // map are not deleted here.
                    if (metadata != null) {
                        cv = new ContentValues();
                        for (Map.Entry<String, String> metaEntry : metadata.entrySet()) {
                            // One ContentValues is reused; clear() drops the previous entry's
                            // values before each insert.
                            cv.clear();
                            cv.put("cachedImageId", cachedImageId);
                            cv.put("customKey", metaEntry.getKey());
                            cv.put("customValue", metaEntry.getValue());
                            // insertWithOnConflict returns -1 on failure; the exception thrown
                            // then skips setTransactionSuccessful, so the finally block discards
                            // the whole put.
                            if (db.insertWithOnConflict("CachedImageMetadata", null, cv,
                                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new PicnicException(new ErrorInfo(
                                        ErrorInfo.ErrorTypes.DATABASE_ERROR));
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Inserting into database.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Inserting into database.", e));
        }
    }

    @Override
    public void remove(String uid) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();
            try {
                db.beginTransaction();
                try {
                    db.delete(DbCachedImageDataRecord.TABLE_NAME,
                            DbCachedImageDataRecord.COL_IMAGERECORD + " == ?"
                                    + " AND " + DbCachedImageDataRecord.COL_DOMAIN + " == ?",
                            new String[]{uid, mDomainName});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Removing element.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Removing element.", e));
        }
    }

    @Override
    public DbCachedImageDataRecord get(String uid) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables(JOIN_WITH_IMAGERECORD);
                    String selection = null;
                    String[] selectionArgs = null;
                    // SQLiteQueryBuilder puts the appendWhere clause before the selection in the
                    // built WHERE, so the arguments list the uid first and then the domain.
                    builder.appendWhere(DbThumbnailRecord.COL_IMAGERECORD + " == ?");
                    selectionArgs = new String[] {
                        uid
                    };
                    // With a null domain there is no domain filter, and the first row SQLite
                    // yields for the uid in any domain is returned.
                    if (mDomainName != null) {
                        selection = DbCachedImageDataRecord.COL_DOMAIN + " == ?";
                        selectionArgs = new String[] {
                            uid, mDomainName
                        };
                    }
                    Cursor cursor = builder.query(db, null,
                                    selection, selectionArgs, null, null, null);
                    DbCachedImageDataRecord record = null;
                    try {
                        if (cursor.moveToFirst()) {
                            // Both readers parse the same joined row, one taking the ImageRecord
                            // columns and the other the cached-data columns.
                            DbImageRecord img = DbImageRecord.readCursor(cursor);
                            record = DbCachedImageDataRecord.readCursor(cursor);
                            record.setImageRecord(img);
                            // Metadata is read on the same handle inside this transaction, so it
                            // matches the row just read.
                            record.setMetadata(getMetadataForCachedImage(db, record.getId()));
                        }
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return record;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Retrieving cached image.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving cached image.", e));
        }
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    // The statement is compiled on each call and closed in the finally block, even
                    // if the query throws.
                    SQLiteStatement stmt = db.compileStatement(mGetSum);
                    long total;
                    try {
                        stmt.bindString(1, mDomainName);
                        total = stmt.simpleQueryForLong();
                    } finally {
                        stmt.close();
                    }
                    db.setTransactionSuccessful();
                    return total;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Retrieving disk size.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving disk size.", e));
        }
    }

    @Override
    public List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransaction();
                try {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables(JOIN_WITH_IMAGERECORD);
                    String selection = DbCachedImageDataRecord.COL_DOMAIN + " == ?";
                    String[] selectionArgs = new String[] {
                        mDomainName,
                    };
                    List<CachedImage> images = new ArrayList<>();
                    Cursor cursor = builder.query(db, null, selection, selectionArgs, null, null,
                            DbCachedImageDataRecord.COL_LASTACCESS + " ASC",
                            Integer.toString(maxNumImages));
                    try {
                        // Caches image records by key, so rows of the same image share one
                        // DbImageRecord and its columns are parsed only for the first of them.
                        Map<String, DbImageRecord> dbImageRecords = new HashMap<>();
                        while (cursor.moveToNext()) {
                            DbCachedImageDataRecord cachedImage =
                                    DbCachedImageDataRecord.readCursor(cursor);
                            String imageKey = cachedImage.getImageRecordKey();
                            DbImageRecord imageRecord = dbImageRecords.get(imageKey);
                            if (imageRecord == null) {
                                imageRecord = DbImageRecord.readCursor(cursor);
                                dbImageRecords.put(imageRecord.getKey(), imageRecord);
                            }
                            cachedImage.setImageRecord(imageRecord);
                            images.add(cachedImage);
                        }
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return images;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Retrieving oldest images.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving oldest images.", e));
        }
    }

    @Override
    public void updateLastAccess(ImageDataRecord record) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();
            try {
                ContentValues cv = new ContentValues();
                cv.put(DbCachedImageDataRecord.COL_LASTACCESS, System.currentTimeMillis());
                Integer cachedImageId = ((DbCachedImageDataRecord)record).getId();
                db.beginTransaction();
                try {
                    // The row id is joined into the WHERE text rather than bound as an argument;
                    // the update sets the last access to the current time.
                    db.update(DbCachedImageDataRecord.TABLE_NAME,
                            cv,
                            DbCachedImageDataRecord.COL_ID + " = "
                                    + cachedImageId,
                            null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Update access time.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Update access time.", e));
        }
    }

    @Override
    public List<ImageDataRecord> list() throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransaction();
                try {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables(JOIN_WITH_IMAGERECORD);
                    String selection = null;
                    String[] selectionArgs = null;
                    if (mDomainName != null) {
                        selection = DbCachedImageDataRecord.COL_DOMAIN + " == ?";
                        selectionArgs = new String[] {
                            mDomainName,
                        };
                    }
                    // Indexes the loaded records by id so the second query's rows can be attached
                    // to them.
                    SparseArray<DbCachedImageDataRecord> mdlist = new SparseArray<>();
                    List<ImageDataRecord> images = new ArrayList<>();
                    Cursor cursor =
                            builder.query(db, null, selection, selectionArgs, null, null, null);
                    try {
                        Map<String, DbImageRecord> dbImageRecords = new HashMap<>();
                        while (cursor.moveToNext()) {
                            DbCachedImageDataRecord cachedImage =
                                    DbCachedImageDataRecord.readCursor(cursor);
                            String imageKey = cachedImage.getImageRecordKey();
                            DbImageRecord imageRecord = dbImageRecords.get(imageKey);
                            if (imageRecord == null) {
                                imageRecord = DbImageRecord.readCursor(cursor);
                                dbImageRecords.put(imageRecord.getKey(), imageRecord);
                            }
                            cachedImage.setImageRecord(imageRecord);
                            images.add(cachedImage);
                            mdlist.put(cachedImage.getId(), cachedImage);
                        }
                    } finally {
                        cursor.close();
                    }
                    final String metaTable = "CachedImageMetadata";
                    final String cachedImageIdColumn = "cachedImageId";
                    final String customKeyColumn = "customKey";
                    final String customValueColumn = "customValue";

                    builder = new SQLiteQueryBuilder();
                    builder.setTables(metaTable);
                    String[] projection = new String[] {cachedImageIdColumn, customKeyColumn,
                        customValueColumn};
                    // With a domain set, the subquery limits metadata to cached rows of this
                    // domain. It reuses selectionArgs, whose single value is the domain.
                    selection = mDomainName == null ? null : cachedImageIdColumn + " IN (SELECT "
                            + DbCachedImageDataRecord.COL_ID
                            + " FROM "
                            + DbCachedImageDataRecord.TABLE_NAME + " WHERE "
                            + DbCachedImageDataRecord.COL_DOMAIN
                            + " = ?)";
                    cursor = builder.query(db, projection, selection, selectionArgs, null, null, null);
                    try {
                        // Groups metadata by record id: rows (7,w,10), (7,h,20) and (9,w,5) give 7
                        // to {w=10, h=20} and 9 to {w=5}. A key repeated for one id keeps the
                        // value read last.
                        SparseArray<Map<String, String>> metadataById = new SparseArray<>();
                        while (cursor.moveToNext()) {
                            Integer forId = cursor.getInt(0);
                            Map<String, String> metadata = metadataById.get(forId);
                            if (metadata == null) {
                                metadata = new HashMap<>();
                                metadataById.put(forId, metadata);
                            }
                            metadata.put(cursor.getString(1), cursor.getString(2));
                        }
                        // Only records with at least one metadata row get setMetadata here.
                        for (int i = 0; i < metadataById.size(); i++) {
                            DbCachedImageDataRecord record = mdlist.get(metadataById.keyAt(i));
                            record.setMetadata(metadataById.valueAt(i));
                        }
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return images;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Retrieving image listing.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving image listing.", e));
        }
    }

    @Override
    public synchronized void close() {
        mOpenCount--;
        if (mOpenCount == 0) {
            mProvider.close();
        }
    }

    @Override
    public void purge() throws PicnicException {
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (mDomainName != null) {
                selectionArgs = new String[] {
                    mDomainName,
                };
                selection = DbCachedImageDataRecord.COL_DOMAIN + " == ?";
            }
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransaction();
                try {
                    db.delete(DbCachedImageDataRecord.TABLE_NAME, selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Purging database.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Purging database.", e));
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean fileExists(String uid, String filename) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement stmt = db.compileStatement(mFileExists);
                    long count;
                    try {
                        stmt.bindString(1, uid);
                        stmt.bindString(2, "%/" + filename);
                        if (mDomainName != null) {
                            stmt.bindString(3, mDomainName);
                        }
                        count = stmt.simpleQueryForLong();
                    } finally {
                        stmt.close();
                    }
                    db.setTransactionSuccessful();
                    return count > 0;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Checking if file exists.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Checking if file exists.", e));
        }
    }

    /**
     * Runs on the caller's handle and inside its transaction; the cursor is closed even if reading
     * it throws.
     */
    private Map<String, String> getMetadataForCachedImage(SQLiteDatabase db,
                                                                int cachedImageId) {
        String selection = "cachedImageId == ?";
        String[] selectionArgs = {
            Integer.toString(cachedImageId)
        };
        String[] projection = {
            "customKey", "customValue"
        };
        SQLiteQueryBuilder metaBuilder = new SQLiteQueryBuilder();
        metaBuilder.setTables("CachedImageMetadata");
        Cursor mdCursor = metaBuilder.query(db, projection, selection,
                selectionArgs, null, null, null);
        try {
            return DbCachedImageMetadata.readMapFromCursor(mdCursor);
        } finally {
            mdCursor.close();
        }
    }

    /**
     * Each call must be matched by exactly one close(db), which releases the handle's reference
     * and the provider open made here.
     */
    private SQLiteDatabase getWritableDb() throws PicnicException {
        //~ Make sure that the provider is open while running queries.
        mProvider.open();
        // Inside an outer transaction the shared handle is returned with an extra reference, so
        // the release in close(db) leaves the reference the transaction holds.
        synchronized (mDbSync) {
            if (mDb != null) {
                mDb.acquireReference();
                return mDb;
            }
        }
        // Outside a transaction a handle comes from the provider; this passes false to
        // openInstance where getReadableDb passes true.
        return mProvider.openInstance(false);
    }

    /**
     * Same steps as getWritableDb. Inside an outer transaction, reads also use the shared handle
     * and so see its uncommitted writes.
     */
    private SQLiteDatabase getReadableDb() throws PicnicException {
        //~ Make sure that the provider is open while running queries.
        mProvider.open();
        synchronized (mDbSync) {
            if (mDb != null) {
                mDb.acquireReference();
                return mDb;
            }
        }
        return mProvider.openInstance(true);
    }

    /**
     * Undoes one getWritableDb or getReadableDb call: one reference released and one provider
     * close. It does not touch mOpenCount, which only open() and close() change.
     */
    private void close(SQLiteDatabase db) {
        //~ Release db references for each obtain call.
        db.releaseReference();
        mProvider.close();
    }

}
