/*
 * Represents the source image that a cache entry or thumbnail belongs to: a row keyed by a text
 * key, holding the image's URI, optional dimensions, domain and MIME type. Static helpers create
 * the table and turn either an ImageRecord or loose values into ContentValues. Another helper
 * fills an instance from a cursor, so one object can be reused across rows.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.picnic.disklrucache.metadata.ImageRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

/**
 * Internal image record. 
 */
class DbImageRecord implements ImageRecord {

    public static final String TABLE_NAME = "ImageRecord";

    public static final String COL_MIMETYPE = "mimeType";
    public static final String COL_URI = "uri";
    public static final String COL_IMGWIDTH = "imgWidth";
    public static final String COL_IMGHEIGHT = "imgHeight";
    public static final String COL_KEY = "key";
    public static final String COL_DOMAIN = "sourceDomain";

    /**
     * Lists all six columns, each of which readCursor looks up by name.
     */
    public static final String[] COLUMNS = {
            COL_KEY, COL_URI, COL_IMGWIDTH, COL_IMGHEIGHT, COL_MIMETYPE, COL_DOMAIN
    };
    private String mKey;
    private String mUri;
    private Integer mWidth;
    private Integer mHeight;
    private String mDomain;
    private String mMimeType;

    public DbImageRecord() {
    }

    /**
     * This constructor takes no domain, so the domain stays null.
     */
    public DbImageRecord(String key, String uri,
                         Integer width, Integer height, String mimeType) {
        mKey = key;
        mUri = uri;
        mWidth = width;
        mHeight = height;
        mMimeType = mimeType;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public Integer getWidth() {
        return mWidth;
    }

    @Override
    public Integer getHeight() {
        return mHeight;
    }

    @Override
    public String getDomain() {
        return mDomain;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Only the key and the URI are required; dimensions, domain and MIME type may be NULL.
     */
    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);
        // The key is the primary key, and cached image data rows reference it through their
        // foreign key.
        ct.col(COL_KEY).text().primaryKey();
        ct.col(COL_URI).text().notNull();
        ct.col(COL_IMGWIDTH).integer();
        ct.col(COL_IMGHEIGHT).integer();
        ct.col(COL_DOMAIN).text();
        ct.col(COL_MIMETYPE).text();

        db.execSQL(ct.prepare());
    }

    public static ContentValues getContentValues(ImageRecord record) {
        ContentValues cv = new ContentValues();
        cv.put(COL_KEY, record.getKey());
        cv.put(COL_URI, record.getUri());
        // A null width or height is stored as SQL NULL.
        cv.put(COL_IMGWIDTH, record.getWidth());
        cv.put(COL_IMGHEIGHT, record.getHeight());
        cv.put(COL_DOMAIN, record.getDomain());
        cv.put(COL_MIMETYPE, record.getMimeType());
        return cv;
    }

    /**
     * Used when the dimensions are unknown: width and height are written as explicit NULLs, so an
     * update with these values also clears them.
     */
    public static ContentValues getContentValues(String key, String uri, String mimeType, String domain) {
        ContentValues cv = new ContentValues();
        cv.put(COL_KEY, key);
        cv.put(COL_URI, uri);
        cv.put(COL_IMGWIDTH, (Integer) null);
        cv.put(COL_IMGHEIGHT, (Integer) null);
        cv.put(COL_DOMAIN, domain);
        cv.put(COL_MIMETYPE, mimeType);
        return cv;
    }

    /**
     * Allocates a fresh record on each call; the two-argument form fills one that the caller
     * supplies.
     */
    public static DbImageRecord readCursor(Cursor cursor) {
        return readCursor(new DbImageRecord(), cursor);
    }

    /**
     * Width and height are null afterwards where the column is NULL. The cursor must include all
     * six columns.
     */
    public static DbImageRecord readCursor(DbImageRecord intoRecord, Cursor cursor) {
        intoRecord.mKey = cursor.getString(cursor.getColumnIndex(COL_KEY));
        intoRecord.mWidth = cursor.isNull(cursor.getColumnIndex(COL_IMGWIDTH)) ? null : cursor.getInt(cursor.getColumnIndex(COL_IMGWIDTH));
        intoRecord.mHeight = cursor.isNull(cursor.getColumnIndex(COL_IMGHEIGHT)) ? null : cursor.getInt(cursor.getColumnIndex(COL_IMGHEIGHT));
        intoRecord.mUri = cursor.getString(cursor.getColumnIndex(COL_URI));
        intoRecord.mDomain = cursor.getString(cursor.getColumnIndex(COL_DOMAIN));
        intoRecord.mMimeType = cursor.getString(cursor.getColumnIndex(COL_MIMETYPE));
        return intoRecord;
    }
}
