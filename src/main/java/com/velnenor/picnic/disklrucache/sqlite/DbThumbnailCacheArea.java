/*
 * Stores and queries thumbnail cache metadata for one area in an SQLite database whose connections
 * come from a DbCacheSpaceProvider. Each public operation gets a connection through getReadableDb
 * or getWritableDb, runs its own SQLite transaction, hands the connection back through close(db),
 * and turns SQLiteDatabaseLockedException and SQLException into PicnicException. Thumbnail rows
 * are joined with image records, and extra key/value pairs per thumbnail live in a separate
 * ThumbnailMetadata table keyed by thumbnail id. Between beginTransaction and the matching
 * endTransaction, every operation reuses the pinned connection in mDb and so runs inside that
 * outer transaction. A null area removes the area filter from the sum, count, list, search,
 * oldest-images and file-existence queries.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageRecord;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;
import com.velnenor.picnic.disklrucache.sqlite.db.UpdateOrInsert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ThumbnailMetadataArea on SQLite, scoped to the area given at construction; one
 * instance may serve several callers, using a monitor on itself for the open count and mDbSync for
 * the shared transaction connection.
 */
class DbThumbnailCacheArea implements ThumbnailMetadataArea {
    /**
     * LEFT OUTER JOIN keeps thumbnail rows even when no ImageRecord row has a matching key; in
     * that case the image columns come back as NULL.
     */
    private static final String JOIN_WITH_IMAGERECORD =
            DbThumbnailRecord.TABLE_NAME + " LEFT OUTER JOIN ImageRecord " +
                    "ON " + DbThumbnailRecord.COL_IMAGERECORD + " == key";
    /**
     * Area filter with one placeholder; the trailing space lets it be joined to other clauses
     * without running words together.
     */
    private static final String WHERE_AREA =
            DbThumbnailRecord.COL_AREA + " == ? ";

    /**
     * Built once in the constructor and reused by find; its WHERE clause is fixed, so each query
     * supplies only the bound arguments.
     */
    private final SQLiteQueryBuilder mThumbnailSearchQuery;

    /**
     * Guards mTransactionDepth and the assignment of mDb so that the depth count and the pinned
     * connection change together.
     */
    private final Object mDbSync = new Object();
    /**
     * Connection pinned by beginTransaction and cleared when the depth returns to zero; while it
     * is set, getReadableDb and getWritableDb hand it out, with an extra reference, in place of a
     * new instance.
     */
    private volatile SQLiteDatabase mDb;
    /**
     * Nesting depth of beginTransaction calls; for example begin, begin, end leaves 1 and keeps
     * mDb, and a second end brings it to 0 and releases it.
     */
    private int mTransactionDepth;
    /**
     * Number of open() calls not yet matched by close(); the provider is opened on the 0→1 step
     * and closed on the 1→0 step, both under this object's monitor.
     */
    private int mOpenCount = 0;
    /**
     * SQL strings built once in the constructor; mGetSum and mGetCount end with an area
     * placeholder only when an area was given, which is why callers bind parameter 1 only for a
     * non-null area.
     */
    private final String mGetSum;
    private final String mGetCount;
    private final String mUpdateLastAccess;

    private final DbCacheSpaceProvider mProvider;
    /**
     * Area written into every new thumbnail row and bound into area-scoped queries; null means
     * this instance is not limited to one area in the filtered queries.
     */
    private final String mWriteArea;
    /**
     * Prebuilt filter and its argument array for getOldestImages; with no area the filter is a
     * single space and the argument array is null.
     */
    private final String mWhereArea;
    private final String[] mWhereArg;

    /**
     * Upsert builders for the two tables, configured once in the constructor with every column and
     * the columns that identify an existing row.
     */
    private volatile UpdateOrInsert mUpdateOrInsertDbImageRecord;
    private volatile UpdateOrInsert mUpdateOrInsertDbThumbnailRecord;

    /**
     * Counts rows for an image key whose local path matches a LIKE pattern, and adds a third
     * placeholder for the area when one is set.
     */
    private final String mFileExists;

    /**
     * Precomputes every SQL fragment whose shape depends on whether an area is given, so that the
     * methods only bind values at call time.
     */
    public DbThumbnailCacheArea(DbCacheSpaceProvider provider, String area) {
        mWriteArea = area;
        mProvider = provider;

        // With an area, every area-filtered statement carries one more placeholder, and each
        // method must bind the area in the position that matches it.
        if (area != null) {
            mWhereArea = WHERE_AREA;
            mWhereArg = new String[] { area };
        }
        else {
            mWhereArea = " ";
            mWhereArg = null;
        }
        mThumbnailSearchQuery = createThumbnailSearchQuery();

        String getSum = "SELECT SUM(" + DbThumbnailRecord.COL_THUMBFILESIZE + ") FROM " +
                DbThumbnailRecord.TABLE_NAME;
        if (area != null) {
            getSum += " WHERE " + DbThumbnailRecord.COL_AREA + " = ?";
        }
        mGetSum = getSum;

        String getCount = "SELECT COUNT(*) FROM " + DbThumbnailRecord.TABLE_NAME;
        if (area != null) {
            getCount += " WHERE " + DbThumbnailRecord.COL_AREA + " = ?";
        }
        mGetCount = getCount;

        mUpdateLastAccess =
                "UPDATE " + DbThumbnailRecord.TABLE_NAME + " "
                        + "SET "
                        + DbThumbnailRecord.COL_LASTACCESS +  " = ?"
                        + " WHERE " + DbThumbnailRecord.COL_LOCALPATH + " = ?";

        // The image record upsert treats "key" as its identity, so writing a second thumbnail of
        // the same image updates the shared image row in place of adding another.
        UpdateOrInsert uoiImageRecord = StatementBuilder.updateOrInsert("ImageRecord");
        for (String col : DbImageRecord.COLUMNS) {
            uoiImageRecord.col(col);
        }
        uoiImageRecord.unique("key");
        mUpdateOrInsertDbImageRecord = uoiImageRecord;

        UpdateOrInsert uoiThumbnailRecord =
                StatementBuilder.updateOrInsert(DbThumbnailRecord.TABLE_NAME);
        for (String col : DbThumbnailRecord.COLUMNS) {
            uoiThumbnailRecord.col(col);
        }
        // A thumbnail is the same row when image key, area, width, height and quality all match; a
        // change in any one of them gives a separate thumbnail row.
        uoiThumbnailRecord.unique(
                DbThumbnailRecord.COL_IMAGERECORD,
                DbThumbnailRecord.COL_AREA,
                DbThumbnailRecord.COL_THUMBWIDTH,
                DbThumbnailRecord.COL_THUMBHEIGHT,
                DbThumbnailRecord.COL_QUALITY);
        mUpdateOrInsertDbThumbnailRecord = uoiThumbnailRecord;

        String fileExists = "SELECT COUNT(" + DbThumbnailRecord.COL_LOCALPATH + ") FROM " +
                DbThumbnailRecord.TABLE_NAME +
                " WHERE " + DbThumbnailRecord.COL_IMAGERECORD + " = ? AND " +
                        DbThumbnailRecord.COL_LOCALPATH + " LIKE ?";
        if (mWriteArea != null) {
            fileExists += " AND " + DbThumbnailRecord.COL_AREA + " = ?";
        }
        mFileExists = fileExists;
    }

    /**
     * Counted open: only the first call opens the provider, so every call must be paired with
     * close(). For example open, open, close leaves the count at 1 with the provider still open.
     */
    @Override
    public synchronized void open() throws PicnicException {
        if (mOpenCount == 0) {
            mProvider.open();
        }
        mOpenCount++;
    }

    /**
     * Starts a transaction that later operations on this instance join until endTransaction; calls
     * may nest, and only the outermost one gets a new writable connection from the provider.
     */
    @Override
    public void beginTransaction() throws PicnicException {
        try {
            synchronized (mDbSync) {
                if (mTransactionDepth == 0) {
                    mDb = mProvider.openInstance(false);
                }
                mTransactionDepth++;
            }
            try {
                // Run outside mDbSync so that a blocking beginTransaction does not hold the lock
                // that other threads need in getReadableDb and getWritableDb.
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

    /**
     * Marks the current transaction level as successful; it must follow beginTransaction on this
     * instance, because mDb is null outside a transaction.
     */
    @Override
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /**
     * Ends one nesting level; the pinned connection is released and cleared only when the last
     * level ends, after which operations go back to taking their own connections.
     */
    @Override
    public void endTransaction() {
        mDb.endTransaction();
        synchronized (mDbSync) {
            mTransactionDepth--;
            if (mTransactionDepth == 0) {
                mDb.releaseReference();
                mDb = null;
            }
        }
    }

    /**
     * Builds an image record and a thumbnail record from the write value, merges the value's
     * source metadata into the caller's params map (which is changed in place and becomes the
     * thumbnail's metadata), stores both rows and returns the new record with its database id set.
     */
    @Override
    public ThumbnailRecord put(ThumbnailWriteValue metadata,
                               String fileName,
                               long fileSize,
                               Map<String, String> params) throws PicnicException {
        DbImageRecord imgRec = new DbImageRecord(
                metadata.getKey(),
                metadata.getUri(),
                metadata.getSourceWidth(),
                metadata.getSourceHeight(),
                metadata.getSourceMimeType());
        Long now = System.currentTimeMillis();

        // Source metadata entries overwrite params entries with the same key, because putAll
        // replaces existing mappings.
        if (metadata != null && params != null && metadata.getSourceMetadata() != null) {
            params.putAll(metadata.getSourceMetadata());
        }

        DbThumbnailRecord r = new DbThumbnailRecord(
                imgRec,
                mWriteArea,
                fileName,
                fileSize,
                metadata.getWidth(),
                metadata.getHeight(),
                metadata.getQuality(),
                0L,
                now,
                params);
        put(r);
        return r;
    }

    /**
     * Looks up the one thumbnail that exactly matches image key, this area, width, height and
     * quality, which are the same columns that identify a row on write; returns null when nothing
     * matches.
     */
    @Override
    public ThumbnailRecord get(ThumbnailWriteValue writeValue) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();
            DbThumbnailRecord result = null;

            try {
                db.beginTransaction();
                try {
                    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                    qb.setTables(JOIN_WITH_IMAGERECORD);
                    // Width and height are bound as decimal strings and quality by its enum name,
                    // matching how they are bound for storage; a size of 120x80 binds "120" and
                    // "80".
                    Cursor cursor = qb.query(db, null,
                            DbThumbnailRecord.COL_IMAGERECORD + " = ? AND " +
                            DbThumbnailRecord.COL_AREA + " = ? AND " +
                            DbThumbnailRecord.COL_THUMBWIDTH + " = ? AND " +
                            DbThumbnailRecord.COL_THUMBHEIGHT + " = ? AND " +
                            DbThumbnailRecord.COL_QUALITY + " = ?",
                            new String[] {
                                    writeValue.getKey(),
                                    mWriteArea,
                                    Integer.toString(writeValue.getWidth()),
                                    Integer.toString(writeValue.getHeight()),
                                    writeValue.getQuality().name()
                            },
                            null, null, null);
                    try {
                        // The unique columns in the filter allow at most one row, so only the
                        // first row of the cursor is read.
                        if (cursor.moveToFirst()) {
                            DbImageRecord img = DbImageRecord.readCursor(cursor);
                            result = DbThumbnailRecord.readCursor(cursor);
                            result.setImageRecord(img);
                            // Metadata is read with a second query on the same connection while
                            // the cursor is still open, inside the same transaction.
                            result.setMetadata(getMetadataForThumbnail(db, result.getId()));
                        }
                    } finally {
                        cursor.close();
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return result;
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Retrieving thumbnail.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving thumbnail.", e));
        }
    }

    /**
     * Deletes every size and quality of the thumbnails for one image key in this area; the image
     * record row itself is left in place.
     */
    @Override
    public void remove(String key) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();

            try {
                // Area is bound directly here, with no check for a null area.
                String where = DbThumbnailRecord.COL_IMAGERECORD + " == ? AND " +
                        DbThumbnailRecord.COL_AREA + " == ?";
                String[] whereArg = { key, mWriteArea };

                db.beginTransaction();
                try {
                    db.delete(DbThumbnailRecord.TABLE_NAME, where, whereArg);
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

    /**
     * Deletes one thumbnail row by its database id; the record must be a DbThumbnailRecord read
     * from or written through this class, or the cast fails.
     */
    @Override
    public void remove(ThumbnailRecord file) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();

            try {
                db.beginTransaction();
                try {
                    db.delete(DbThumbnailRecord.TABLE_NAME,
                            DbThumbnailRecord.COL_ID + " == ?",
                            new String[] { ((DbThumbnailRecord) file).getId().toString() });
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

    /**
     * Lists every thumbnail row for one image key, limited to this area when one is set, with the
     * image record and metadata filled in for each.
     */
    @Override
    public List<ThumbnailRecord> list(String key) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteQueryBuilder qb = createListQuery();
                    String where = DbThumbnailRecord.COL_IMAGERECORD + " == ?";
                    String[] whereArg;
                    // The area condition comes from appendWhere in createListQuery and is placed
                    // before the key condition, so the area must be the first bound argument and
                    // the key the second.
                    if (mWriteArea != null) {
                        whereArg = new String[] { mWriteArea, key };
                    }
                    else {
                        whereArg = new String[] { key };
                    }
                    // Runs under a non-exclusive transaction so that the row query and the per-row
                    // metadata queries in readThumbnailRecordList see one consistent state.
                    Cursor cursor = qb.query(db, null, where, whereArg, null, null, null);
                    List<ThumbnailRecord> ret;
                    try {
                        ret = readThumbnailRecordList(db, cursor);
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return ret;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Listing elements with key.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Listing elements with key.", e));
        }
    }

    /**
     * Lists every thumbnail row, limited to this area when one is set; unlike list(key) it runs
     * without an explicit transaction, so each query runs on its own.
     */
    @Override
    public List<ThumbnailRecord> list() throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();

            try {
                SQLiteQueryBuilder qb = createListQuery();
                // Passes null as the selection, so the only placeholder is the area from
                // appendWhere, and getWhereArg supplies exactly that one argument or none.
                Cursor cursor = qb.query(db, null, null, getWhereArg(), null, null, null);
                try {
                    return readThumbnailRecordList(db, cursor);
                } finally {
                    cursor.close();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Listing elements.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Listing elements.", e));
        }
    }

    /**
     * Scans every thumbnail of the searched image key in this area and returns the best one
     * accepted by the search value, or null if none is accepted.
     */
    @Override
    public ThumbnailRecord find(ThumbnailSearchValue value) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    DbThumbnailRecord current = null;
                    String key = value.getKey();
                    int width = value.getWidth();
                    int height = value.getHeight();
                    // Binds only the key and, if set, the area; width and height are not part of
                    // the SQL, so size matching is left to value.accepts and value.isBetter on
                    // each row.
                    String[] whereArgs = getThumbnailSearchQueryParams(key, width, height);
                    Cursor cursor = mThumbnailSearchQuery.query(db,
                            null,
                            null,
                            whereArgs,
                            null,
                            null,
                            null);
                    // A scratch record that each row is read into; it is kept and replaced with a
                    // fresh one only when it becomes the current best, so rejected rows are simply
                    // overwritten by the next row.
                    DbThumbnailRecord result = new DbThumbnailRecord();
                    try {
                        while (cursor.moveToNext()) {
                            DbImageRecord img = DbImageRecord.readCursor(cursor);
                            DbThumbnailRecord.readCursor(result, cursor);
                            result.setImageRecord(img);
                            result.setMetadata(getMetadataForThumbnail(db, result.getId()));
                            // A row wins if it is the first accepted one or isBetter rates it
                            // above the current best; on a tie the earlier row stays.
                            if (value.accepts(result)) {
                                if (current == null || value.isBetter(result, current)) {
                                    current = result;
                                    result = new DbThumbnailRecord();
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                    return current;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Finding thumbnail.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Finding thumbnail.", e));
        }
    }

    /**
     * Counted close matching open(); the provider is closed only when the last outstanding open is
     * closed.
     */
    @Override
    public synchronized void close() {
        mOpenCount--;
        if (mOpenCount == 0) {
            mProvider.close();
        }
    }

    /**
     * Deletes every row of the thumbnail table with no area filter, in one transaction.
     */
    @Override
    public void purge() throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();

            try {
                db.beginTransaction();
                try {
                    db.delete(DbThumbnailRecord.TABLE_NAME, null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Purging thumbnails.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Purging thumbnails.", e));
        }
    }

    /**
     * Does nothing here; each write is committed by its own transaction before the method returns.
     */
    @Override
    public void flush() {
    }

    /**
     * Returns the total disk size usage of this area.
     * @return The number of bytes used.
     * @throws com.velnenor.picnic.PicnicException
     */
    @Override
    public long getTotalDiskSize() throws PicnicException {
        // Sums the stored file size column over this area's rows, or over all rows when no area is
        // set.
        try {
            SQLiteDatabase db = getReadableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement stmt = db.compileStatement(mGetSum);
                    long diskSize;
                    try {
                        // The statement has an area placeholder only when an area was given, so
                        // binding must follow the same condition as the constructor.
                        if (mWriteArea != null) {
                            stmt.bindString(1, mWriteArea);
                        }
                        diskSize = stmt.simpleQueryForLong();
                    } finally {
                        stmt.close();
                    }
                    db.setTransactionSuccessful();
                    return diskSize;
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

    /**
     * Counts thumbnail rows in this area, or in the whole table when no area is set.
     */
    @Override
    public long getNumThumbnails() throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement stmt = db.compileStatement(mGetCount);
                    long ret;
                    try {
                        if (mWriteArea != null) {
                            stmt.bindString(1, mWriteArea);
                        }
                        ret = stmt.simpleQueryForLong();
                    } finally {
                        stmt.close();
                    }
                    db.setTransactionSuccessful();
                    return ret;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Retrieving thumbnail count.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving thumbnail count.", e));
        }
    }

    /**
     * Returns up to maxNumImages thumbnail rows with the oldest last-access time first; the limit
     * counts thumbnail rows, not distinct images, and metadata is not loaded.
     */
    @Override
    public List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                    qb.setTables(JOIN_WITH_IMAGERECORD);
                    String where = mWhereArea;
                    String[] whereArg = mWhereArg;
                    List<CachedImage> result = new ArrayList<>();
                    // With no area the filter is a single space and the argument array is null,
                    // which leaves the query unfiltered.
                    Cursor c = qb.query(db, null, where, whereArg, null, null,
                            DbThumbnailRecord.COL_LASTACCESS + " ASC",
                            Integer.toString(maxNumImages));
                    try {
                        // Note: We need to keep track of already created image records so that
                        // all DbThumbnailRecord's that point to the same imageRecord will use
                        // same instance of DbImageRecord (identity sake)
                        Map<String, DbImageRecord> sharedImageRecords = new HashMap<>();
                        while (c.moveToNext()) {
                            DbThumbnailRecord r = DbThumbnailRecord.readCursor(c);
                            String key = r.getImageRecordKey();
                            DbImageRecord img = sharedImageRecords.get(key);
                            if (img == null) {
                                img = DbImageRecord.readCursor(c);
                                sharedImageRecords.put(img.getKey(), img);
                            }
                            r.setImageRecord(img);
                            result.add(r); // TODO metadata?
                        }
                    } finally {
                        c.close();
                    }
                    db.setTransactionSuccessful();
                    return result;
                } finally {
                    db.endTransaction();
                }
            } finally {
                close(db);
            }
        } catch (SQLiteDatabaseLockedException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                    "Retrieving old images.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Retrieving old images.", e));
        }
    }

    /**
     * Stamps each record's row, matched by local file path, with the current time inside one
     * transaction; each record takes its own timestamp, so later records in the list may get
     * slightly larger values.
     */
    @Override
    public void updateLastAccess(List<ThumbnailRecord> records) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement stmt = db.compileStatement(mUpdateLastAccess);
                    try {
                        // The compiled statement is reused for every record, rebinding both
                        // parameters each time; the WHERE clause matches on local path only, so
                        // rows with that path in any area are updated.
                        for (ThumbnailRecord rec : records) {
                            stmt.bindLong(1, System.currentTimeMillis());
                            stmt.bindString(2, rec.getFile());
                            stmt.executeUpdateDelete();
                        }
                    } finally {
                        stmt.close();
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
                    "Updating access time.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Updating access time.", e));
        }
    }

    /**
     * Single-record form of updateLastAccess: sets the last-access time of every row with this
     * record's local path to the current time.
     */
    @Override
    public void updateLastAccess(ThumbnailRecord rec) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement stmt = db.compileStatement(mUpdateLastAccess);
                    try {
                        stmt.bindLong(1, System.currentTimeMillis());
                        stmt.bindString(2, rec.getFile());
                        stmt.executeUpdateDelete();
                    } finally {
                        stmt.close();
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
                    "Updating access time.", e));
        } catch (SQLException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                    "Updating access time.", e));
        }
    }

    /**
     * Reports whether any thumbnail of the image key, in this area when one is set, has a local
     * path ending in the given file name.
     */
    @Override
    public boolean fileExists(String key, String fileName) throws PicnicException {
        try {
            SQLiteDatabase db = getReadableDb();

            try {
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement stmt = db.compileStatement(mFileExists);
                    long count;
                    try {
                        stmt.bindString(1, key);
                        // The pattern requires a path separator before the name, so "a.jpg"
                        // matches "thumbs/a.jpg" but not "thumbs/ba.jpg".
                        stmt.bindString(2, "%/" + fileName);
                        if (mWriteArea != null) {
                            stmt.bindString(3, mWriteArea);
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
     * Turns a joined cursor into thumbnail records, giving records with the same image key one
     * shared DbImageRecord and loading each record's metadata with an extra query per row.
     */
    private List<ThumbnailRecord> readThumbnailRecordList(SQLiteDatabase db, Cursor cursor) {
        ArrayList<ThumbnailRecord> result = new ArrayList<>();

        // Note: We need to keep track of already created image records so that
        // all DbThumbnailRecord's that point to the same imageRecord will use
        // same instance of DbImageRecord (identity sake)
        Map<String, DbImageRecord> sharedImageRecords = new HashMap<>();
        while (cursor.moveToNext()) {
            DbThumbnailRecord thumb = DbThumbnailRecord.readCursor(cursor);
            String key = thumb.getImageRecordKey();
            DbImageRecord img = sharedImageRecords.get(key);
            // The image columns are read only for the first row of each key; later rows with that
            // key reuse the stored instance.
            if (img == null) {
                img = DbImageRecord.readCursor(cursor);
                sharedImageRecords.put(key, img);
            }
            thumb.setImageRecord(img);
            // One metadata query per thumbnail on the same connection, so callers keep the cursor
            // open and hold a transaction if they need a consistent view.
            thumb.setMetadata(getMetadataForThumbnail(db, thumb.getId()));

            result.add(thumb);
        }

        return result;
    }

    /**
     * Reads the custom key/value pairs stored for one thumbnail id; rows are keyed by thumbId, the
     * id assigned when the thumbnail was written in put.
     */
    private Map<String, String> getMetadataForThumbnail(SQLiteDatabase db, int id) {
        String[] whereArgs = { Integer.toString(id) };
        String[] projection = {
                "customThumbKey",
                "customThumbValue"
        };
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("ThumbnailMetadata");
        Cursor cursor = qb.query(db, projection, "thumbId == ?",
                whereArgs, null, null, null);
        try {
            return DbThumbnailMetadata.readMapFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns a fresh builder each call because appendWhere adds to the builder's own state; with
     * an area the area condition is fixed in, and callers must bind the area first.
     */
    private SQLiteQueryBuilder createListQuery() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(JOIN_WITH_IMAGERECORD);
        if (mWriteArea != null) {
            qb.appendWhere(mWhereArea);
        }
        return qb;
    }

    /**
     * Supplies the bound arguments for a builder from createListQuery when no further condition is
     * added: the area alone, or null when there is no area.
     */
    private String[] getWhereArg() {
        String[] whereArg;
        if (mWriteArea != null) {
            whereArg = new String[] { mWriteArea };
        }
        else {
            whereArg = null;
        }
        return whereArg;
    }

    /**
     * The image key placeholder always comes first and the area placeholder second, which is the
     * order getThumbnailSearchQueryParams returns.
     */
    private SQLiteQueryBuilder createThumbnailSearchQuery() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(JOIN_WITH_IMAGERECORD);
        String andArea = "";
        if (mWriteArea != null) {
            andArea = "AND " + mWhereArea;
        }
        String where = DbThumbnailRecord.COL_IMAGERECORD + " == ? " + andArea;
        qb.appendWhere(where);
        return qb;
    }

    /**
     * Returns the key followed by the area when set; the order must match the placeholders built
     * in createThumbnailSearchQuery.
     */
    private String[] getThumbnailSearchQueryParams(String key, int width, int height) {
        String[] params;

        if (mWriteArea != null) {
            params = new String[]{key, mWriteArea};
        } else {
            params = new String[]{key};
        }

        return params;
    }

    /**
     * Writes the image record, then the thumbnail record, then its metadata rows in one
     * transaction, so an exception before setTransactionSuccessful leaves none of them committed.
     */
    private void put(DbThumbnailRecord file) throws PicnicException {
        try {
            SQLiteDatabase db = getWritableDb();

            try {
                db.beginTransaction();
                try {
                    // Update or insert image record
                    ImageRecord image = file.getImageRecord();
                    // The image row is written first so that the thumbnail row's image key already
                    // has a matching image record in the same transaction.
                    if (mUpdateOrInsertDbImageRecord.exec(db,
                            DbImageRecord.getContentValues(image)) == -1) {
                        throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR));
                    }

                    // Update or insert thumbnail record
                    ContentValues contentValues = DbThumbnailRecord.getContentValues(file);
                    long id = mUpdateOrInsertDbThumbnailRecord.exec(db, contentValues);
                    if (id == -1) {
                        throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR));
                    } else {
                        // The id returned by the upsert is stored on the record so that metadata
                        // rows and later remove calls can refer to it; it is narrowed to int.
                        file.setId((int) id);
                    }
                    Map<String, String> metadata = file.getMetadata();
                    if (metadata != null) {
                        ContentValues cv = new ContentValues();
                        for (Map.Entry<String, String> entry : metadata.entrySet()) {
                            cv.clear();
                            // Each pair is written as its own row; CONFLICT_REPLACE replaces a
                            // conflicting existing row in place of failing, so rewriting a
                            // thumbnail with the same metadata key does not abort the transaction.
                            cv.put("thumbId", id);
                            cv.put("customThumbKey", entry.getKey());
                            cv.put("customThumbValue", entry.getValue());
                            if (db.insertWithOnConflict("ThumbnailMetadata",
                                    null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR));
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

    /**
     * Opens the provider for the length of one operation, then returns the pinned transaction
     * connection with an extra reference if one exists, or a new writable instance otherwise; the
     * result must be handed to close(db).
     */
    private SQLiteDatabase getWritableDb() throws PicnicException {
        mProvider.open();
        synchronized (mDbSync) {
            if (mDb != null) {
                mDb.acquireReference();
                return mDb;
            }
        }
        // Taken outside the lock, so a transaction that begins after the check does not affect
        // this operation's connection.
        return mProvider.openInstance(false);
    }

    /**
     * Same as getWritableDb but asks the provider for a read-only instance when no transaction
     * connection is pinned; inside a transaction reads use the pinned writable connection.
     */
    private SQLiteDatabase getReadableDb() throws PicnicException {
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
     * Undoes one getReadableDb or getWritableDb call: drops the reference taken on the connection
     * and closes the provider once, which balances the open made there.
     */
    private void close(SQLiteDatabase db) {
        db.releaseReference();
        mProvider.close();
    }
}
