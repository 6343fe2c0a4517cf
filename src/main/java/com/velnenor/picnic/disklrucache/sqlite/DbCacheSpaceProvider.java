/*
 * Keeps cache metadata in a SQLite database, found either by name through a Context or by an
 * explicit file. The open and close calls keep a use count that decides when the shared database
 * is released, while the database itself is opened lazily by query or openInstance. Each of those
 * opening calls adds a reference that the caller releases afterwards. A database with an older
 * schema version is deleted and rebuilt, not migrated.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Build;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;

import java.io.File;

/**
 * Database implementation of the {@link CacheMetadataProvider} interface:
 * stores cached image and thumbnail information in a database.
 */
class DbCacheSpaceProvider implements CacheMetadataProvider {

    /**
     * Saved as the SQLite user version when the tables are created; a smaller nonzero stored
     * version causes a rebuild.
     */
    private static final int DATABASE_VERSION = 6;

    private final String mName;
    private final Context mContext;
    private final File mDbFile;
    private final boolean mIsReadOnly;

    private int mUseCount;
    private DbHelper mHelper;
    private SQLiteDatabase mDatabase;

    /**
     * In this form both the database path and its deletion go through the Context, using the given
     * name.
     */
    public DbCacheSpaceProvider(String name, Context ctx, boolean readOnly) {
        mName = name;
        mContext = ctx;
        mDbFile = null;
        mIsReadOnly = readOnly;
    }

    public DbCacheSpaceProvider(File dbFile, boolean readOnly) {
        mName = null;
        mContext = null;
        mDbFile = dbFile;
        mIsReadOnly = readOnly;
    }

    @Override
    public DbImageDomain createImageDomain(String domain) {
        return new DbImageDomain(DbCacheSpaceProvider.this, domain);
    }

    @Override
    public DbThumbnailCacheArea createThumbnailArea(String area) {
        return new DbThumbnailCacheArea(DbCacheSpaceProvider.this, area);
    }

    @Override
    public synchronized void open() throws PicnicException {
        mUseCount++;
    }

    @Override
    public synchronized void close() {
        // Only the close that brings the count to zero drops the provider's reference and clears
        // the field, so a later query reopens the database. For example, after two opens it is the
        // second close that releases it.
        mUseCount--;
        if (mUseCount == 0) {
            if (mDatabase != null) {
                mDatabase.releaseReference();
            }
            if (mHelper != null) {
                mHelper.close();
                mHelper = null;
            }
            mDatabase = null;
        }
    }

    @Override
    public CacheQueryResult query(CacheQuery query) {
        DbCacheQueryResult result = new DbCacheQueryResult();
        try {
            // Acquires an extra reference for the duration of the query, so the provider's lock
            // is not held while the query waits for a writer's transaction.
            SQLiteDatabase db = openWritableDatabase();
            try {
                result.exec(db, query);
            } finally {
                db.releaseReference();
            }
        } catch (PicnicException e) {
            // Return empty result
        }
        return result;
    }

    @Override
    public boolean isInMemory() {
        return false;
    }

    /**
     * A stored version of 0 means a new file, so the tables are built. For example, version 5 is
     * below 6, so the file is deleted, reopened and rebuilt, while version 6 is used as is. After
     * a SQLite error the database is closed and cleared, so the next call retries from scratch.
     */
    private synchronized SQLiteDatabase openWritableDatabase() throws PicnicException {
        if (mDatabase == null) {
            try {
                openDatabase();

                int version = mDatabase.getVersion();
                if (version == 0) {
                    createDatabase();
                } else if (version < DATABASE_VERSION) {
                    deleteDatabase();
                    openDatabase();
                    createDatabase();
                }
            } catch (SQLiteDatabaseLockedException e) {
                discardDatabase();
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR,
                        "Opening database.", e));
            } catch (SQLException e) {
                discardDatabase();
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.DATABASE_ERROR,
                        "Opening database.", e));
            }
        }

        if (mDatabase != null) {
            mDatabase.acquireReference();
        }

        return mDatabase;
    }

    private void discardDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Returns the shared database with an added reference that the caller must release.
     */
    synchronized SQLiteDatabase openInstance(boolean readOnly) throws PicnicException {
        return openWritableDatabase();
    }

    private SQLiteDatabase openDatabase(boolean readOnly) {
        int dbflags = 0;
        // Either the caller's flag or the provider-wide flag selects read-only mode.
        if (readOnly || mIsReadOnly) {
            dbflags |= SQLiteDatabase.OPEN_READONLY;
        }

        String path = getDatabasePath();

        // Missing parent directories are created so that CREATE_IF_NECESSARY can create the file.
        File dir = new File(path).getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }

        // The write-ahead logging flag is added only from API 16 on, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            dbflags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
        }
        return SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.CREATE_IF_NECESSARY
                        | SQLiteDatabase.OPEN_READWRITE | dbflags);
    }

    private void openDatabase() {
        mDatabase = openDatabase(false);
        DbHelper.configure(mDatabase);
    }

    private void createDatabase() {
        // The tables and the version are written in one transaction, so a failure leaves version 0
        // behind and the next open tries creation again.
        mDatabase.beginTransaction();
        try {
            DbHelper.createTables(mDatabase);
            mDatabase.setVersion(DATABASE_VERSION);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    private void deleteDatabase() {
        // The connection is closed before the file is removed, and the field is cleared, so
        // openDatabase must run again before the database is used.
        mDatabase.close();
        if (mContext != null) {
            mContext.deleteDatabase(mName);
        } else {
            mDbFile.delete();
        }
        mDatabase = null;
    }

    private String getDatabasePath() {
        String path;
        if (mContext != null) {
            path = mContext.getDatabasePath(mName).getPath();
        } else {
            path = mDbFile.getAbsolutePath();
        }
        return path;
    }
}
