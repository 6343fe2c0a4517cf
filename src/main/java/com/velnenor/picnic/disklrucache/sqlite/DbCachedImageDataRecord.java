/*
 * Describes one cached copy of an image for a domain. It is a row holding a local file path, size,
 * optional expiry and last-access time, tied to an image record by that record's key. Static
 * helpers create the table, build the values to insert and fill an instance from a cursor. The
 * image record object and the metadata map are attached separately through the setters.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.Map;

/**
 * Database cache metadata for cached images.
 */
class DbCachedImageDataRecord implements ImageDataRecord {

    public static String TABLE_NAME = "CachedImageDataRecord";

    public static String COL_ID = "id";
    public static String COL_IMAGERECORD = "imageRecord";
    public static String COL_LOCALPATH = "localPath";
    public static String COL_DOMAIN = "domain";
    public static String COL_EXPIRESAT = "expiresAt";
    public static String COL_FILESIZE = "fileSize";
    public static String COL_LASTACCESS = "lastAccess";

    public static final String[] COLUMNS = {
            COL_ID, COL_IMAGERECORD, COL_LOCALPATH, COL_DOMAIN, COL_EXPIRESAT, COL_FILESIZE, COL_LASTACCESS
    };

    private Integer mId;
    private String mImageRecordKey;
    /**
     * Set only by setImageRecord; readCursor fills just the key, in mImageRecordKey.
     */
    private DbImageRecord mImageRecord;

    private String mLocalPath;
    private String mDomain;
    private Long mExpiresAt;
    private Long mFileSize;
    private Long mLastAccess;
    private Map<String, String> mMetadataMap;

    public DbCachedImageDataRecord() {
    }

    public Integer getId() {
        return mId;
    }

    public String getImageRecordKey() {
        return mImageRecordKey;
    }

    @Override
    public DbImageRecord getImageRecord() {
        return mImageRecord;
    }

    @Override
    public String getFile() {
        return mLocalPath;
    }

    @Override
    public Long getExpiresAt() {
        return mExpiresAt;
    }

    @Override
    public Map<String, String> getMetadata() {
        return mMetadataMap;
    }

    @Override
    public String getDomain() {
        return mDomain;
    }

    @Override
    public Long getSize() {
        return mFileSize;
    }

    @Override
    public Long getLastAccessTime() {
        return mLastAccess;
    }

    public void setImageRecord(DbImageRecord imageRecord) {
        mImageRecord = imageRecord;
    }

    public void setMetadata(Map<String, String> metadata) {
        mMetadataMap = metadata;
    }

    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);
        // The autoincrement id is what rows of the cached image metadata table point to.
        ct.col(COL_ID).integer().primaryKey().autoIncrement();
        // A foreign key to the image record's key, enforced because DbHelper.configure turns
        // foreign keys on for each opened connection.
        ct.col(COL_IMAGERECORD).text().foreign(DbImageRecord.TABLE_NAME, DbImageRecord.COL_KEY).notNull();
        ct.col(COL_LOCALPATH).text().notNull();
        ct.col(COL_DOMAIN).text().notNull();
        ct.col(COL_FILESIZE).bigint().notNull();
        ct.col(COL_EXPIRESAT).integer();
        ct.col(COL_LASTACCESS).integer();
        // Allows at most one cached copy per image and domain; a second insert for the same key
        // and domain violates this constraint.
        ct.unique(COL_IMAGERECORD, COL_DOMAIN);

        db.execSQL(ct.prepare());
    }

    public static ContentValues getContentValues(ImageWriteValue record, String localPath, long localFileSize, String domain) {
        ContentValues cv = new ContentValues();
        // A NULL id lets SQLite assign the next autoincrement value on insert.
        cv.put(COL_ID, (Integer) null);
        cv.put(COL_IMAGERECORD, record.getKey());
        cv.put(COL_LOCALPATH, localPath);
        cv.put(COL_DOMAIN, domain);
        cv.put(COL_FILESIZE, Long.valueOf(localFileSize));
        // Last access is left out, so an inserted row starts with it NULL.
        cv.put(COL_EXPIRESAT, record.getExpiresAt());
        return cv;
    }

    public static DbCachedImageDataRecord readCursor(Cursor cursor) {
        return readCursor(new DbCachedImageDataRecord(), cursor);
    }

    /**
     * Overwrites each field read from the cursor and returns the same record, so one instance can
     * be reused across rows. Every column in COLUMNS must be present in the cursor.
     */
    public static DbCachedImageDataRecord readCursor(DbCachedImageDataRecord record, Cursor cursor) {
        record.mId = cursor.getInt(cursor.getColumnIndex(COL_ID));
        record.mImageRecordKey = cursor.getString(cursor.getColumnIndex(COL_IMAGERECORD));
        record.mLocalPath = cursor.getString(cursor.getColumnIndex(COL_LOCALPATH));
        record.mDomain = cursor.getString(cursor.getColumnIndex(COL_DOMAIN));
        record.mExpiresAt = cursor.getLong(cursor.getColumnIndex(COL_EXPIRESAT));
        record.mFileSize = cursor.getLong(cursor.getColumnIndex(COL_FILESIZE));
        record.mLastAccess = cursor.getLong(cursor.getColumnIndex(COL_LASTACCESS));
        return record;
    }
}
