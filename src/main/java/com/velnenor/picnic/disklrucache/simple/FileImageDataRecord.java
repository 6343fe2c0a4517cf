/*
 * Models the stored data entry for one cached image: local file path, size, domain, expiry time,
 * string metadata, and a link to the FileImageRecord sharing its key. An instance is either built
 * from values or wraps a raw ByteBuffer that parse() decodes once through a string pool; until
 * then a buffer-backed instance's getters return null. write() and parse() must handle the fields
 * in the same order, and generateStrings() must register every string write() emits.
 */
package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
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

class FileImageDataRecord extends AbstractNoSqlRecord implements ImageDataRecord {

    private final String mKey;
    private String mLocalPath;
    private Long mFileSize;
    private String mDomain;
    private Long mExpiresAt;
    private Map<String, String> mMetadata;
    private FileImageRecord mRecord;
    private final NoSqlFile mDb;
    private ByteBuffer mContents; // raw serialized data, parsed lazily

    /**
     * Buffer-backed form: fields stay unset until parse() runs, and the NoSqlFile is kept so
     * getImageRecord() can look up the image record by key.
     */
    public FileImageDataRecord(ByteBuffer bb, String key, NoSqlFile imageMetadataDb) {
        super(3);
        mContents = bb;
        mKey = key;
        mDb = imageMetadataDb;
    }

    /**
     * Value-backed form: the key comes from the given image record, which is linked directly, so
     * no database is needed.
     */
    public FileImageDataRecord(FileImageRecord record, String localPath, Long expiresAt, long fileSize, String domain, Map<String, String> metadata) {
        super(3);
        mKey = record.getKey();
        mRecord = record;
        mFileSize = fileSize;
        mLocalPath = localPath;
        mExpiresAt = expiresAt;
        mMetadata = metadata;
        mDomain = domain;
        mDb = null;
    }

    @Override
    public synchronized String getRecordKey() {
        return mKey;
    }

    @Override
    public synchronized String getDomain() {
        return mDomain;
    }

    /**
     * Reads the cached link under the lock but queries the database outside it. If neither yields
     * a record, it builds one from the key, with the local path as URI, and the domain, then
     * caches whatever it found. The 1 passed to getFirst is the number FileImageRecord gives its
     * own super constructor.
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
            image = new FileImageRecord(mKey, mLocalPath, null, null, null, mDomain);
        }
        synchronized (this) {
            mRecord = image;
        }
        return image;
    }

    @Override
    public synchronized String getFile() {
        return mLocalPath;
    }

    @Override
    public synchronized Long getSize() {
        return mFileSize;
    }

    @Override
    public synchronized Long getLastAccessTime() {
        return getTimestamp();
    }

    @Override
    public synchronized Map<String, String> getMetadata() {
        return mMetadata;
    }

    @Override
    public synchronized Long getExpiresAt() {
        return mExpiresAt;
    }

    @Override
    public synchronized ByteBuffer write(ByteBuffer bb, StringPoolSink stringPool) throws IOException {
        stringPool.writePath(bb, mLocalPath);
        stringPool.writeString(bb, mDomain);
        NoSqlUtil.putLong(bb, mExpiresAt);
        NoSqlUtil.putLong(bb, mFileSize);
        // A null map and an empty one both write a count of 0, and parse() leaves the map null for
        // a count of 0, so both read back as null.
        if (mMetadata != null) {
            bb.putInt(mMetadata.size());
            for (Map.Entry<String, String> entry : mMetadata.entrySet()) {
                stringPool.writeString(bb, entry.getKey());
                stringPool.writeString(bb, entry.getValue());
            }
        } else {
            bb.putInt(0);
        }
        return bb;
    }

    @Override
    public synchronized void parse(StringPoolSource stringPool) throws IOException {
        if (mContents != null) {
            // Rewind so decoding starts at the first byte, whatever position the buffer was left
            // at.
            mContents.rewind();

            mLocalPath = stringPool.readPath(mContents);
            mDomain = stringPool.readString(mContents);
            mExpiresAt = NoSqlUtil.getLong(mContents);
            mFileSize = NoSqlUtil.getLong(mContents);
            int nparam = mContents.getInt();
            if (nparam > 0) {
                Map<String, String> map = new HashMap<String, String>(nparam);
                for (int i = 0; i < nparam; ++i) {
                    String k = stringPool.readString(mContents);
                    String v = stringPool.readString(mContents);
                    map.put(k, v);
                }
                mMetadata = map;
            }

            // Dropping the buffer makes later calls no-ops, so the fields are decoded at most
            // once.
            mContents = null;
        }
    }

    @Override
    public synchronized void generateStrings(StringPoolBuilder stringPool) {
        stringPool.addPath(mLocalPath);
        stringPool.add(mDomain);
        if (mMetadata != null) {
            for (Map.Entry<String, String> kv : mMetadata.entrySet()) {
                stringPool.add(kv.getKey());
                stringPool.add(kv.getValue());
            }
        }
    }
}
