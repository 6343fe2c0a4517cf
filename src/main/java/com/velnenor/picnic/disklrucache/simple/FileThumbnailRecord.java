/*
 * Models one cached thumbnail of an image: its pixel size, bitmap config, file name and size,
 * source file date, area and string parameters, keyed by the owning image's key. It is either
 * built from values and linked to a FileImageRecord, or wraps a stored ByteBuffer that parse()
 * decodes once. write() and parse() share a fixed header layout followed by string-pool
 * references, and generateStrings() registers the pooled strings.
 */
package com.velnenor.picnic.disklrucache.simple;

import android.graphics.Bitmap;

import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.AbstractNoSqlRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlFile;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlUtil;
import com.velnenor.picnic.disklrucache.simple.nosql.StringPoolBuilder;
import com.velnenor.picnic.disklrucache.simple.nosql.StringPoolSink;
import com.velnenor.picnic.disklrucache.simple.nosql.StringPoolSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class FileThumbnailRecord extends AbstractNoSqlRecord implements ThumbnailRecord {
    /**
     * Header layout: file size as a long at bytes 0 to 7, width at 8, height at 12, source date as
     * a long at 16 to 23, quality ordinal at 24, and strings from 28, matching the put calls in
     * write().
     */
    private static final int OFFSET_FILESIZE = 0;
    private static final int OFFSET_WIDTH = 8;
    private static final int OFFSET_HEIGHT = 12;
    private static final int OFFSET_SOURCE_DATE = 16;
    private static final int OFFSET_QUALITY = 24;
    private static final int OFFSET_STRINGS = 28;

    private final String mKey; // key of the image this thumbnail belongs to
    private int mWidth;
    private int mHeight;
    private Bitmap.Config mQuality;
    private String mFileName;
    private Long mFileSize;
    private Long mSourceDate;
    private Map<String, String> mParams;
    private String mArea;
    private FileImageRecord mRecord;
    private final NoSqlFile mDb;
    private ByteBuffer mContents; // raw serialized data, parsed lazily

    /**
     * Buffer-backed form: width and height read 0 and the other fields null until parse() runs.
     */
    public FileThumbnailRecord(ByteBuffer bb, String key, NoSqlFile db) {
        super(2);
        mContents = bb;
        mKey = key;
        mDb = db;
    }

    public FileThumbnailRecord(FileImageRecord imgRecord, int width, int height,
                               Bitmap.Config quality, String fileName, long fileSize,
                               Long sourceDate, String area, Map<String, String> params) {
        super(2);
        mKey = imgRecord.getKey();
        mRecord = imgRecord;
        mWidth = width;
        mHeight = height;
        mQuality = quality;
        mFileName = fileName;
        mFileSize = fileSize;
        mSourceDate = sourceDate;
        mParams = params;
        mArea = area;
        mDb = null;
    }

    @Override
    public synchronized Long getLastAccessTime() {
        return getTimestamp();
    }

    @Override
    public String getRecordKey() {
        return mKey;
    }

    /**
     * Same lazy lookup as the image data record: the cached link first, then the database outside
     * the lock with the same 1, and otherwise a record with only the key set, which is then
     * cached.
     */
    @Override
    public FileImageRecord getImageRecord() {
        FileImageRecord image = null;
        synchronized (this) {
            image = mRecord;
        }

        if (image == null && mDb != null) {
            image = (FileImageRecord) mDb.getFirst(1, mKey);
        }

        if (image == null) {
            image = new FileImageRecord(mKey, null, null, null, null);
        }

        synchronized (this) {
            mRecord = image;
        }

        return image;
    }

    @Override
    public synchronized String getFile() {
        return mFileName;
    }

    @Override
    public synchronized Long getSize() {
        return mFileSize;
    }

    @Override
    public synchronized Map<String, String> getMetadata() {
        return mParams;
    }

    @Override
    public synchronized int getWidth() {
        return mWidth;
    }

    @Override
    public synchronized int getHeight() {
        return mHeight;
    }

    @Override
    public synchronized Bitmap.Config getQuality() {
        return mQuality;
    }

    @Override
    public synchronized String getArea() {
        return mArea;
    }

    @Override
    public synchronized Long getOriginalFileDate() {
        return mSourceDate;
    }

    @Override
    public synchronized ByteBuffer write(ByteBuffer bb, StringPoolSink stringPoolSink) throws IOException {
        // Write data
        bb.putLong(getSize());
        bb.putInt(getWidth());
        bb.putInt(getHeight());
        // original file date (-1 if unknown) and quality
        bb.putLong(getOriginalFileDate() == null ? -1 : getOriginalFileDate());
        // The quality is stored as its Bitmap.Config ordinal, which parse() turns back with
        // values(), so the stored number depends on the enum's order.
        bb.putInt(getQuality().ordinal());

        // write indices
        stringPoolSink.writePath(bb, mFileName);
        stringPoolSink.writeString(bb, mArea);

        // write parameters
        Map<String, String> params = getMetadata();
        // Like getSize() and getQuality() above, getMetadata() must be non-null here, since each
        // is dereferenced.
        bb.putInt(params.size());
        for (Map.Entry<String, String> kv : params.entrySet()) {
            stringPoolSink.writeString(bb, kv.getKey());
            stringPoolSink.writeString(bb, kv.getValue());
        }
        return bb;
    }

    @Override
    public synchronized void parse(StringPoolSource stringPoolSource) throws IOException {
        if (mContents != null) {
            // The size and the two ints are read by absolute offset, and the position is set
            // before each relative read so the date, quality and strings come from their header
            // slots.
            mFileSize = mContents.getLong(OFFSET_FILESIZE);
            mWidth = mContents.getInt(OFFSET_WIDTH);
            mHeight = mContents.getInt(OFFSET_HEIGHT);
            mContents.position(OFFSET_SOURCE_DATE);
            mSourceDate = NoSqlUtil.getLong(mContents);
            mContents.position(OFFSET_QUALITY);
            mQuality = Bitmap.Config.values()[mContents.getInt()];
            mContents.position(OFFSET_STRINGS);
            mFileName = stringPoolSource.readPath(mContents);
            mArea = stringPoolSource.readString(mContents);
            int nparam = mContents.getInt();
            // A map is built even for a count of 0, so a parsed record always has non-null
            // parameters, unlike the image data record, which keeps null in that case.
            Map<String, String> map = new HashMap<String, String>(nparam);
            for (int i = 0; i < nparam; ++i) {
                String k = stringPoolSource.readString(mContents);
                String v = stringPoolSource.readString(mContents);
                map.put(k, v);
            }
            mParams = map;
            mContents = null;
        }
    }

    /**
     * Besides the strings write() emits, this also adds the image key to the pool; getMetadata()
     * must be non-null here.
     */
    @Override
    public synchronized void generateStrings(StringPoolBuilder stringPoolBuilder) {
        stringPoolBuilder.addPath(mFileName);
        stringPoolBuilder.add(mArea);
        stringPoolBuilder.add(mKey);
        for (Map.Entry<String, String> kv : getMetadata().entrySet()) {
            stringPoolBuilder.add(kv.getKey());
            stringPoolBuilder.add(kv.getValue());
        }
    }
}
