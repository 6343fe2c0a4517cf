package com.velnenor.picnic.disklrucache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.sqlite.db.CreateTable;
import com.velnenor.picnic.disklrucache.sqlite.db.StatementBuilder;

import java.util.Map;

/**
 * Class mapping to thumbnail records in the database.
 *
 */
class DbThumbnailRecord implements ThumbnailRecord {

    /**
     * Name of the database table this record is stored in.
     */
    public static String TABLE_NAME = "ThumbnailRecord";

    // Internal sequential record reference id
    public static String COL_ID = "id";
    // Record key for the image record this thumbnail record belongs to
    public static String COL_IMAGERECORD = "imageRecord";
    // The thumbnail width
    public static String COL_THUMBWIDTH = "thumbWidth";
    // The thumbnail height
    public static String COL_THUMBHEIGHT = "thumbHeight";
    // The bitmap quality
    public static String COL_QUALITY = "quality";
    // The local path where the thumbnail is saved
    public static String COL_LOCALPATH = "localPath";
    // When the thumbnail was last accessed
    public static String COL_LASTACCESS = "lastAccess";
    // The size of the saved local thumbnail file
    public static String COL_THUMBFILESIZE = "thumbFileSize";
    // The modification date of the original file
    public static String COL_ORIGFILEDATE = "originalFileDate";
    // The area of the thumbnail
    public static String COL_AREA = "area";

    /** Column projection array */
    public static final String[] COLUMNS = new String[] {
            COL_ID,
            COL_IMAGERECORD,
            COL_THUMBWIDTH,
            COL_THUMBHEIGHT,
            COL_QUALITY,
            COL_LOCALPATH,
            COL_THUMBFILESIZE,
            COL_LASTACCESS,
            COL_ORIGFILEDATE,
            COL_AREA
    };

    /**
     * Null until setId or readCursor is called. A null id lets SQLite assign the next one on
     * insert, because the column is INTEGER PRIMARY KEY AUTOINCREMENT.
     */
    private Integer mId;
    private long mLastAccess;
    /**
     * Filled only by readCursor. mImageRecord is filled only by the constructor or setImageRecord.
     */
    private String mImageRecordKey;
    private DbImageRecord mImageRecord;
    private String mLocalPath;
    private int mWidth;
    private int mHeight;
    /**
     * Holds the name of a Bitmap.Config constant, not the enum itself.
     */
    private String mQuality;
    private long mFileSizeInBytes;
    private long mOrigFileDate;
    private Map<String, String> mMetadataMap;
    private String mArea;

    /**
     * Constructor.
     */
    public DbThumbnailRecord() {
    }

    /**
     * Constructor.
     *
     * @param sourceImage The source image record.
     * @param area The area of the thumbnail.
     * @param localFile The local file for the thumbnail.
     * @param localFileSize The local file size.
     * @param width The width of the thumbnail.
     * @param height The height of the thumbnail.
     * @param quality The quality of the thumbnail.
     * @param origFileDate The last modification date of the source image.
     * @param lastAccess When this thumbnail was last accessed
     * @param metadata The custom metadata for this thumbnail.
     */
    public DbThumbnailRecord(DbImageRecord sourceImage, String area, String localFile,
            long localFileSize, int width, int height, Bitmap.Config quality, Long origFileDate, Long lastAccess, Map<String, String> metadata) {
        mArea = area;
        // lastAccess and origFileDate are unboxed, so passing null throws NullPointerException. A
        // null quality throws as well.
        mLastAccess = lastAccess;
        mImageRecord = sourceImage;
        mLocalPath = localFile;
        mWidth = width;
        mHeight = height;
        mQuality = quality.name();
        mFileSizeInBytes = localFileSize;
        mOrigFileDate = origFileDate;
        mMetadataMap = metadata;
    }

    /**
     * Set the internal reference id.
     *
     * @param id The reference id.
     */
    public void setId(Integer id) {
        mId = id;
    }

    @Override
    public String getRecordKey() {
        // Needs the image record object. After readCursor only the key is known, so setImageRecord
        // must be called first.
        return getImageRecord().getKey();
    }

    @Override
    public DbImageRecord getImageRecord() {
        return mImageRecord;
    }

    public String getImageRecordKey() {
        return mImageRecordKey;
    }

    @Override
    public String getFile() {
        return mLocalPath;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public Bitmap.Config getQuality() {
        // Throws IllegalArgumentException if the stored name matches no Bitmap.Config constant.
        // Throws NullPointerException on a record from the default constructor that was never read
        // from a cursor.
        return Bitmap.Config.valueOf(mQuality);
    }

    @Override
    public Long getSize() {
        return mFileSizeInBytes;
    }

    @Override
    public Long getLastAccessTime() {
        return mLastAccess;
    }

    @Override
    public Long getOriginalFileDate() {
        return mOrigFileDate;
    }

    /**
     * Get the internal reference id.
     * @return The reference id.
     */
    public Integer getId() {
        return mId;
    }

    @Override
    public String getArea() {
        return mArea;
    }

    @Override
    public Map<String, String> getMetadata() {
        return mMetadataMap;
    }

    /**
     * Set the image record this thumbnail belongs to.
     *
     * @param record The record.
     */
    public void setImageRecord(DbImageRecord record) {
        mImageRecord = record;
    }

    /**
     * Set metadata map.
     *
     * @param metadata The metadata.
     */
    public void setMetadata(Map<String, String> metadata) {
        mMetadataMap = metadata;
    }

    /**
     * Create the table in the database.
     *
     * @param db The database.
     */
    public static void createTable(SQLiteDatabase db) {
        CreateTable ct = StatementBuilder.createTable(TABLE_NAME);
        ct.col(COL_ID).integer().primaryKey().autoIncrement();
        // The foreign table and column are given by literal names, not by constants.
        ct.col(COL_IMAGERECORD).text().foreign("ImageRecord", "key").notNull();
        ct.col(COL_THUMBWIDTH).integer().notNull();
        ct.col(COL_THUMBHEIGHT).integer().notNull();
        ct.col(COL_QUALITY).text().notNull();
        ct.col(COL_LOCALPATH).text().notNull();
        ct.col(COL_LASTACCESS).bigint().notNull();
        ct.col(COL_THUMBFILESIZE).bigint().notNull();
        ct.col(COL_AREA).text().notNull();
        ct.col(COL_ORIGFILEDATE).bigint().notNull();
        // Allows one thumbnail per image, size and quality. Area is not part of the key, so two
        // rows that differ only in area conflict.
        ct.unique(COL_IMAGERECORD, COL_THUMBWIDTH, COL_THUMBHEIGHT, COL_QUALITY);
        ct.index(COL_IMAGERECORD);
        ct.index(COL_THUMBWIDTH);
        ct.index(COL_THUMBHEIGHT);
        ct.index(COL_LOCALPATH);
        for (String sql : ct.prepare().split(";")) {
            if (!sql.trim().isEmpty()) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Get content values from a thumbnail record.
     *
     * @param tr The thumbnail record.
     *
     * @return The content values.
     */
    public static ContentValues getContentValues(ThumbnailRecord tr) {
        ContentValues cv = new ContentValues();
        // Only DbThumbnailRecord instances are accepted; any other ThumbnailRecord throws
        // ClassCastException. Metadata is not written here because it lives in its own table.
        cv.put(COL_ID, ((DbThumbnailRecord) tr).getId());
        // The column is NOT NULL, so the image record must be set before these values are stored.
        cv.put(COL_IMAGERECORD, tr.getImageRecord() != null ? tr.getImageRecord().getKey() : null);
        cv.put(COL_THUMBWIDTH, tr.getWidth());
        cv.put(COL_THUMBHEIGHT, tr.getHeight());
        cv.put(COL_QUALITY, tr.getQuality().name());
        cv.put(COL_LOCALPATH, tr.getFile());
        cv.put(COL_LASTACCESS, tr.getLastAccessTime());
        cv.put(COL_THUMBFILESIZE, tr.getSize());
        cv.put(COL_AREA, tr.getArea());
        cv.put(COL_ORIGFILEDATE, tr.getOriginalFileDate());
        return cv;
    }

    /**
     * Read thumbnail data from a cursor.
     *
     * @param cursor The cursor for images.
     *
     * @return A thumbnail record object.
     */
    public static DbThumbnailRecord readCursor(Cursor cursor) {
        return readCursor(new DbThumbnailRecord(), cursor);
    }

    /**
     * Read thumbnail data from a cursor into a provided thumbnail record.
     *
     * @param record The record to use.
     * @param cursor The cursor for images.
     *
     * @return The thumbnail record object.
     */
    public static DbThumbnailRecord readCursor(DbThumbnailRecord record, Cursor cursor) {
        // Reads the current row without moving the cursor, and leaves the image record object and
        // metadata untouched. Every column in COLUMNS must be in the projection, though their
        // order does not matter. getColumnIndex returns -1 for a missing column, and the read then
        // fails.
        record.mId = cursor.getInt(cursor.getColumnIndex(COL_ID));
        record.mImageRecordKey = cursor.getString(cursor.getColumnIndex(COL_IMAGERECORD));
        record.mWidth = cursor.getInt(cursor.getColumnIndex(COL_THUMBWIDTH));
        record.mHeight = cursor.getInt(cursor.getColumnIndex(COL_THUMBHEIGHT));
        record.mQuality = cursor.getString(cursor.getColumnIndex(COL_QUALITY));
        record.mLocalPath = cursor.getString(cursor.getColumnIndex(COL_LOCALPATH));
        record.mLastAccess = cursor.getLong(cursor.getColumnIndex(COL_LASTACCESS));
        record.mFileSizeInBytes = cursor.getLong(cursor.getColumnIndex(COL_THUMBFILESIZE));
        record.mArea = cursor.getString(cursor.getColumnIndex(COL_AREA));
        record.mOrigFileDate = cursor.getLong(cursor.getColumnIndex(COL_ORIGFILEDATE));
        return record;
    }
}
