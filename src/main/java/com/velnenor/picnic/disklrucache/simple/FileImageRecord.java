/*
 * Holds the identity record for a cached image: its key, URI, MIME type, source width and height,
 * and domain. Like the other records, it is either created from values, which marks it dirty, or
 * wraps a stored ByteBuffer that parse() decodes once. The update methods change only fields that
 * differ, and each change raises the dirty flag, which a caller reads and resets with
 * clearDirty().
 */
package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.disklrucache.metadata.ImageRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.AbstractNoSqlRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlUtil;
import com.velnenor.picnic.disklrucache.simple.nosql.StringPoolBuilder;
import com.velnenor.picnic.disklrucache.simple.nosql.StringPoolSink;
import com.velnenor.picnic.disklrucache.simple.nosql.StringPoolSource;

import java.io.IOException;
import java.nio.ByteBuffer;

class FileImageRecord extends AbstractNoSqlRecord implements ImageRecord {

    /**
     * Fixed byte layout read by parse(): width at 0, height at 4, then string references from 8,
     * so write() must emit the two ints as four bytes each before the strings.
     */
    private static final int OFFSET_SOURCE_WIDTH = 0;
    private static final int OFFSET_SOURCE_HEIGHT = 4;
    private static final int OFFSET_STRINGS = 8;

    private final String mKey; // unique identity for this record
    private String mUri;
    private String mMime; // optional value containing the file mime type
    private Integer mSourceWidth; // original image width in pixels
    private Integer mSourceHeight; // original image height in pixels
    private String mDomain;
    private ByteBuffer mContents; // raw serialized data, parsed lazily
    private boolean mIsDirty; // set when the metadata changes, reset by clearDirty()

    /**
     * Loaded from storage, so it starts clean; its fields stay unset until parse().
     */
    public FileImageRecord(ByteBuffer bb, String key) {
        super(1);
        mContents = bb;
        mKey = key;
        mIsDirty = false;
    }

    /**
     * A new record has never been written, so it starts dirty.
     */
    public FileImageRecord(String key, String uri, String mimeType, Integer sourceWidth, Integer sourceHeight, String domain) {
        super(1);
        mContents = null;
        mKey = key;
        mUri = uri;
        mMime = mimeType;
        mSourceWidth = sourceWidth;
        mSourceHeight = sourceHeight;
        mDomain = domain;
        mIsDirty = true;
    }

    public FileImageRecord(String key, String uri, String mimeType, Integer sourceWidth, Integer sourceHeight) {
        this(key, uri, mimeType, sourceWidth, sourceHeight, null);
    }

    @Override
    public String getRecordKey() {
        return mKey;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public synchronized String getUri() {
        return mUri;
    }

    @Override
    public synchronized Integer getWidth() {
        return mSourceWidth;
    }

    @Override
    public synchronized Integer getHeight() {
        return mSourceHeight;
    }

    @Override
    public synchronized String getDomain() {
        return mDomain;
    }

    @Override
    public synchronized String getMimeType() {
        return mMime;
    }

    /**
     * Field order here must match parse(): width, height, URI as a path, MIME type, then domain.
     */
    @Override
    public synchronized ByteBuffer write(ByteBuffer bb, StringPoolSink stringPool) throws IOException {
        NoSqlUtil.putInt(bb, getWidth());
        NoSqlUtil.putInt(bb, getHeight());
        stringPool.writePath(bb, mUri);
        stringPool.writeString(bb, mMime);
        stringPool.writeString(bb, mDomain);
        return bb;
    }

    @Override
    public synchronized void parse(StringPoolSource stringPool) throws IOException {
        if (mContents != null) {
            // Absolute reads fetch the two ints without moving the position, which is then set
            // explicitly to the start of the string section.
            mSourceWidth = NoSqlUtil.getInt(mContents, OFFSET_SOURCE_WIDTH);
            mSourceHeight = NoSqlUtil.getInt(mContents, OFFSET_SOURCE_HEIGHT);
            mContents.position(OFFSET_STRINGS);
            mUri = stringPool.readPath(mContents);
            mMime = stringPool.readString(mContents);
            mDomain = stringPool.readString(mContents);
            mContents = null;
        }
    }

    /**
     * Registers exactly the three strings that write() emits.
     */
    @Override
    public synchronized void generateStrings(StringPoolBuilder stringPool) {
        stringPool.addPath(mUri);
        stringPool.add(mMime);
        stringPool.add(mDomain);
    }

    /**
     * Null strings and non-positive sizes mean keep the current value, and the domain is never
     * touched. For example, update(null, null, 0, 480) on a record with height 480 changes nothing
     * and leaves the dirty flag as it was; with a null height it sets 480 and marks the record
     * dirty.
     */
    public synchronized void update(String uri, String mimeType, int sourceWidth, int sourceHeight) {
        if (uri != null && !uri.equals(getUri())) {
            mUri = uri;
            mIsDirty = true;
        }
        if (mimeType != null && !mimeType.equals(getMimeType())) {
            mMime = mimeType;
            mIsDirty = true;
        }
        Integer myWidth = getWidth();
        if (sourceWidth > 0 && (myWidth == null || sourceWidth != myWidth.intValue())) {
            mSourceWidth = sourceWidth;
            mIsDirty = true;
        }
        Integer myHeight = getHeight();
        if (sourceHeight > 0 && (myHeight == null || sourceHeight != myHeight.intValue())) {
            mSourceHeight = sourceHeight;
            mIsDirty = true;
        }
    }

    /**
     * Here only null means keep, so a width of 0 is applied: on a record with a null width, 0 does
     * not equal null, so the field becomes 0 and the record is marked dirty.
     */
    public synchronized void update(String uri, String mimeType, String domain, Integer sourceWidth, Integer sourceHeight) {
        if (uri != null && !uri.equals(getUri())) {
            mUri = uri;
            mIsDirty = true;
        }
        if (mimeType != null && !mimeType.equals(getMimeType())) {
            mMime = mimeType;
            mIsDirty = true;
        }
        if (domain != null && !domain.equals(getDomain())) {
            mDomain = domain;
            mIsDirty = true;
        }
        if (sourceWidth != null && !sourceWidth.equals(getWidth())) {
            mSourceWidth = sourceWidth;
            mIsDirty = true;
        }
        if (sourceHeight != null && !sourceHeight.equals(getHeight())) {
            mSourceHeight = sourceHeight;
            mIsDirty = true;
        }
    }

    public synchronized boolean isDirty() {
        return mIsDirty;
    }

    /**
     * Reads and resets the flag under one lock, so a change made between the check and the reset
     * cannot be lost.
     */
    public synchronized boolean clearDirty() {
        boolean wasDirty = mIsDirty;
        mIsDirty = false;
        return wasDirty;
    }
}
