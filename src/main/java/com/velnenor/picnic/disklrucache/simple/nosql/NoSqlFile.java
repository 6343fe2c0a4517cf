/*
 * Keeps typed, keyed records in one append-only file, with an in-memory index from type and key to
 * records. Opening reads the whole file: a version header, then entries with a 21-byte header,
 * where non-negative types are user data and negative types are timestamp batches, a string pool,
 * transaction markers and deletes. Changes append new entries, with a delete marker for any older
 * copy, and count the bytes and entries they make obsolete; past a limit a background task
 * rewrites the file compactly. Methods that touch the file take its write lock before the fair
 * in-memory lock, and lock() holds both until unlock().
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import android.os.AsyncTask;

import com.velnenor.picnic.util.ThreadUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NoSqlFile
{
    /**
     * Value of the last header byte; read() skips entries marked INVALID, using their length
     * field.
     */
    private static final int VALID = 1;
    private static final int INVALID = 0;

    private static final int OFFSET_TYPE = 0;
    private static final int OFFSET_LEN = 4;
    private static final int OFFSET_TIMESTAMP = 8;
    private static final int OFFSET_ID = 12;
    private static final int OFFSET_VALID = 20;

    /**
     * Header bytes in the order appendRecordHeader writes them: type, data length, timestamp, id,
     * valid flag, 21 in all.
     */
    private static final int RECORD_HEADER_SIZE = 4 + 4 + 8 + 4 + 1;
    /**
     * The file opens with a 4-byte version; positions in the parse buffer are shifted by this to
     * give file offsets.
     */
    private static final int FILE_HEADER_SIZE = 4;
    /**
     * Written as the header while a rewrite is in progress, so a file cut off mid-rewrite fails
     * the version check and is reset on the next open.
     */
    private static final int INVALID_VERSION = -1;
    /**
     * Negative types are administrative; read() treats any type of zero or more as a user record,
     * so user types must not be negative.
     */
    private static final int TYPE_UPDATE_TIMESTAMP = -1;
    private static final int TYPE_STRING_POOL = -2;
    private static final int TYPE_TRANSACT = -3;
    private static final int TYPE_DELETE = -4;
    /**
     * Size of the scratch buffer a user record is serialized into before it is appended.
     */
    private static final int MAX_RECORD_SIZE = 1024 * 512;

    /**
     * A rewrite flushes its buffered output once it holds more than this; the same figure is the
     * wasted-byte limit that starts a rewrite.
     */
    private static final long MAX_REWRITE_WRITE_BUFFER = 1024 * 512;
    private static final long MAX_WASTE_BYTES = MAX_REWRITE_WRITE_BUFFER;
    /**
     * Obsolete entries allowed, counting dirty timestamps, before checkWaste starts a rewrite.
     */
    private static final long MAX_WASTE_RECORDS = 1500;

    /**
     * File offset of the placeholder int after the outermost open transaction marker; writeEnd
     * overwrites it with 1.
     */
    private volatile int mBeginPosition;

    private File mDbFile;

    /**
     * Caller's format version, written as the file header; on open, a file with another version is
     * emptied.
     */
    private volatile int mVersion;
    /**
     * Highest user record id seen; a new record takes the next one, and a rewrite renumbers from
     * 1.
     */
    private int mMaxFoundUserRecordId;

    /**
     * Pool left from the previous rewrite, cleared and kept so the next rewrite can reuse it.
     */
    private StringPool mOldStringPool;

    /**
     * Records whose timestamps changed since the last batch; guarded by its own monitor because
     * rewrite clears it under only the read lock.
     */
    private final Set<Record> mLruDirty = new HashSet<Record>();
    private StringPool mStringPool;
    /**
     * Scratch list reused by each rewrite to hold the indexed records.
     */
    private final List<Record> mRecordRewriteArray = new ArrayList<Record>();


    private NoSqlIndex mIndex;

    private RecordReader mRecordReader;
    private FileRewriter mRewriter;

    private NoSqlFileWrapper mFile;

    /**
     * Bytes and entries in the file made obsolete by deletes, replacements, timestamp batches,
     * transaction markers and invalid entries; checkWaste compares them with the limits.
     */
    private AtomicLong mWastedBytes;
    private AtomicInteger mWastedRecords;

    private volatile boolean mIsOpen;

    /**
     * Fair lock over the in-memory state; readers run together, while index changes, dirty-set
     * adds and rewriter starts need the write side.
     */
    private final ReadWriteLock mMemLock = new ReentrantReadWriteLock(true);

    /**
     * Counts write holds across all threads, so verifyMemWriteLocked checks only that some thread
     * holds the write side.
     */
    private final AtomicInteger mWriteLockCount = new AtomicInteger(0);

    /**
     * Nesting of lock() calls; only the outermost begin and end touch the file.
     */
    private volatile int mTransactionDepth = 0;

    /**
     * More dirty timestamps than this make updateTimestamp write a batch at once, unless a rewrite
     * is pending.
     */
    private static final int LRU_TOO_DIRTY = 200;

    /**
     * Shared by every serialization; each caller of writeToStream holds the file write lock.
     */
    private final ByteBuffer mRecordBuffer;

    /**
     * Compacts the file off the calling thread; checkWaste starts it on the thread pool executor
     * and keeps it in mRewriter until the pass ends.
     */
    private class FileRewriter extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ThreadUtil.setAsBackgroundThread();
            rewrite();
            ThreadUtil.setAsForegroundThread();
            return null;
        }
    };

    public NoSqlFile() {
        mWastedBytes = new AtomicLong(0);
        mWastedRecords = new AtomicInteger(0);
        mStringPool = new StringPool();
        // Allocated once, so serializing a record needs no buffer per write.
        mRecordBuffer = ByteBuffer.allocate(MAX_RECORD_SIZE);
    }

    /**
     * The index, file wrapper and reader are set under the memory lock; read() then parses the
     * file and only then marks it open, so calls made before it returns throw. Versions below zero
     * are refused; -1 is the header a rewrite leaves while in progress.
     */
    public void open(File file, int version, RecordReader reader, boolean readOnly) throws IOException {
        if (version < 0) {
            throw new IllegalArgumentException("Version must be zero or positive.");
        }
        if (mIsOpen) {
            throw new IllegalStateException("Already opened.");
        }
        mVersion = version;
        beginMemoryWrite();
        try {
            mDbFile = file;
            mIndex = new NoSqlIndex();
            // Creates an empty file if none exists; an empty file fails the version check in
            // read() and gets a fresh header.
            mDbFile.createNewFile();
            mFile = new NoSqlFileWrapper(mDbFile);
            mRecordReader = reader;
        }
        finally {
            finishMemoryWrite();
        }

        read();
    }

    /**
     * Adds each key stored for the type to result, leaving result unchanged when the type has
     * none.
     */
    public void listKeys(int type, List<String> result) {
        checkIsOpen();
        beginMemoryRead();
        try {
            Map<String, List<Record>> map = mIndex.get(type);
            if (map != null) {
                Set<String> keys = map.keySet();
                for (String k : keys) {
                    result.add(k);
                }
            }
        }
        finally {
            finishMemoryRead();
        }
    }

    /**
     * Adds every loaded user record of the type across all keys; entries whose record comes back
     * null are left out.
     */
    public void list(int type, List<NoSqlRecord> result) {
        checkIsOpen();
        beginMemoryRead();
        try {
            Map<String, List<Record>> map = mIndex.get(type);
            if (map != null) {
                Collection<List<Record>> keys = map.values();
                for (List<Record> k : keys) {
                    for (Record r : k) {
                        NoSqlRecord record = r.getUserRecord(mRecordReader);
                        if (record != null) {
                            result.add(record);
                        }
                    }
                }
            }
        }
        finally {
            finishMemoryRead();
        }
    }

    /**
     * Collects the records under one key and drops from the index list any entry whose user record
     * comes back null.
     */
    public void list(int type, String key, List<NoSqlRecord> result) {
        checkIsOpen();
        beginMemoryRead();
        try {
            Map<String, List<Record>> map = mIndex.get(type);
            if (map != null) {
                List<Record> list = map.get(key);
                if (list != null) {
                    int i = 0, s = list.size();
                    while (i < s) {
                        Record rec = list.get(i);
                        NoSqlRecord userRecord = rec.getUserRecord(mRecordReader);
                        if (userRecord != null) {
                            result.add(userRecord);
                        }
                        else {
                            // Removing shifts the next entry into slot i, so i stays put and s
                            // shrinks; with entries A, null, B the loop removes the null entry and
                            // then reads B at index 1.
                            list.remove(i);
                            s--;
                            continue;
                        }
                        i++;
                    }
                }
            }
        }
        finally {
            finishMemoryRead();
        }
    }

    /**
     * Returns the first indexed record for the key, or null when the type, key or list is missing
     * or its user record loads as null.
     */
    public NoSqlRecord getFirst(int type, String key) {
        checkIsOpen();
        NoSqlRecord ret = null;
        beginMemoryRead();
        try {
            Map<String, List<Record>> map = mIndex.get(type);
            if (map != null) {
                List<Record> list = map.get(key);
                if (list != null && !list.isEmpty()) {
                    ret = list.get(0).getUserRecord(mRecordReader);
                }
            }
        }
        finally {
            finishMemoryRead();
        }

        return ret;
    }

    /**
     * Rewrites a record found by identity whose file position is above zero; records not found or
     * never written are ignored. write() then takes both locks again from the same thread.
     */
    public void update(NoSqlRecord record) throws IOException {
        checkIsOpen();
        mFile.lockWrite();
        beginMemoryWrite();
        try {
            Record r = findInternalRecord(record);

            if (r != null && r.getFilePosition() > 0) {
                write(record);
            }
        }
        finally {
            finishMemoryWrite();
            mFile.unlockWrite();
        }
    }

    /**
     * Sets the new time on the caller's record and its index entry under the read lock, then takes
     * the write side for dirtyTimestamp, since checkWaste needs it and a read lock cannot be
     * upgraded.
     */
    public void updateTimestamp(NoSqlRecord record, long timestamp) throws IOException {
        checkIsOpen();
        Record rec;
        boolean tooDirty;
        beginMemoryRead();
        try {
            record.setTimestamp(timestamp);
            rec = findInternalRecord(record);
            if (rec != null) {
                rec.setTimestamp(timestamp);
            }
        }
        finally {
            finishMemoryRead();
        }

        if (rec != null) {
            beginMemoryWrite();
            try {
                tooDirty = dirtyTimestamp(rec);
            }
            finally {
                finishMemoryWrite();
            }

            // More than LRU_TOO_DIRTY pending changes and no rewrite pending: append a timestamp
            // batch now, which may itself start a rewrite.
            if (tooDirty) {
                flushDirtyLru(true);
            }
        }
    }

    /**
     * Records are matched by identity, not by key: an unseen object gets the next id, position 0
     * and the current time, and joins the list for its type and key. The file append happens after
     * the memory lock is released but still under the file lock.
     */
    public void write(NoSqlRecord record) throws IOException {
        checkIsOpen();
        Record info;
        mFile.lockWrite();
        try {
            beginMemoryWrite();
            try {
                info = findInternalRecord(record);
                boolean isNew = false;
                int type = record.getType();
                String key = record.getRecordKey();

                if (info == null) {
                    info = new Record(++mMaxFoundUserRecordId, key, type, null, 0, now(), record);
                    isNew = true;
                }

                if (isNew) {
                    mIndex.getOrCreate(type, key).add(info);
                }
            }
            finally {
                finishMemoryWrite();
            }
            write(info, mStringPool);
        }
        finally {
            mFile.unlockWrite();
        }
    }

    /**
     * Opens a transaction: the file lock and then the memory write lock stay held until unlock().
     * If writing the marker fails, the file lock is released and the memory lock is never taken.
     */
    public void lock() throws IOException {
        checkIsOpen();
        boolean success = false;
        mFile.lockWrite();
        try {
            writeBegin();
            success = true;
        }
        finally {
            if (!success) {
                mFile.unlockWrite();
            }
        }
        beginMemoryWrite();
    }

    /**
     * Closes one nesting level; the outermost one flushes and marks the transaction committed.
     * Both locks are released even if that fails.
     */
    public void unlock() throws IOException {
        checkIsOpen();
        try {
            writeEnd();
        }
        finally {
            mFile.unlockWrite();
            finishMemoryWrite();
        }
    }

    /**
     * Throws when the record is not indexed. A record never written only leaves memory; one in the
     * file gets a delete marker, and its old bytes count as waste.
     */
    public void delete(NoSqlRecord record) throws IOException {
        checkIsOpen();
        mFile.lockWrite();
        try {
            Record info;
            beginMemoryWrite();
            try {
                info = mIndex.delete(record);
                if (info == null) {
                    throw new IOException("Nonexistant record: " + record.getRecordKey());
                }
                // A deleted record must not appear in a later timestamp batch.
                synchronized (mLruDirty) {
                    mLruDirty.remove(info);
                }
            }
            finally {
                finishMemoryWrite();
            }
            int fpos = info.getFilePosition();
            if (fpos > 0) {
                DataOutputStream out = mFile.getBufferedStream();
                writeDelete(out, record, info);
            }
        }
        finally {
            mFile.unlockWrite();
        }
    }

    /**
     * Appends pending timestamps without starting a rewrite, then flushes the file; I/O errors are
     * dropped, so callers get no signal of failure.
     */
    public void flush() {
        checkIsOpen();
        try {
            mFile.lockWrite();
            try {
                flushDirtyLru(false);
                mFile.flush();
            }
            finally {
                mFile.unlockWrite();
            }
        }
        catch (SyncFailedException e) {
            /* What can we do? */
        }
        catch (IOException e) {
            /* What can we do? */
        }
    }

    /**
     * Empties the index, pool, dirty set and counters, cancels any pending rewrite, then cuts the
     * file back to just its version header.
     */
    public void purge() throws IOException {
        checkIsOpen();
        mFile.lockWrite();
        try {
            beginMemoryWrite();
            try {
                purgeMemory();
            }
            finally {
                finishMemoryWrite();
            }

            mFile.truncate();
            mFile.writeInt(mVersion);
        }
        finally {
            mFile.unlockWrite();
        }
    }

    /**
     * Flushes first, then cancels a pending rewrite without interrupt; a rewrite that gets the
     * file lock afterwards finds mIsOpen false and returns without writing.
     */
    public void close() throws IOException {
        checkIsOpen();
        mFile.lockWrite();
        try {
            flush();
            beginMemoryWrite();
            try {
                if (mRewriter != null) {
                    mRewriter.cancel(false);
                    mRewriter = null;
                }
            }
            finally {
                finishMemoryWrite();
            }

            mIsOpen = false;
            mFile.close();
        }
        finally {
            mFile.unlockWrite();
        }
    }

    /**
     * Closes a file still open when the object is collected.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Exception {
        if (mIsOpen) {
            close();
        }
    }

    /**
     * Appends a delete marker holding only the id; the old copy's header and data count as waste,
     * and the waste check may start a rewrite.
     */
    private void writeDelete(DataOutputStream out, NoSqlRecord record, Record info) throws IOException {
        appendRecordHeader(out, TYPE_DELETE, NoSqlUtil.SIZE_INT, now(), 0, (byte) VALID);
        out.writeInt(info.getId());
        int waste = RECORD_HEADER_SIZE + info.getBufferLength();
        addWaste(waste, 1, true);
    }

    /**
     * Returns whether the caller should write a timestamp batch now.
     */
    private boolean dirtyTimestamp(Record r) throws IOException {
        verifyMemWriteLocked();
        synchronized (mLruDirty) {
            mLruDirty.add(r);
        }

        // A pending rewrite stores the current timestamps anyway.
        if (checkWaste()) {
            return false;
        }
        synchronized (mLruDirty) {
            return mLruDirty.size() > LRU_TOO_DIRTY;
        }
    }

    /**
     * Writes one batch entry: a header with timestamp 0, a count n, then n pairs of id and
     * timestamp, and empties the dirty set. Each pair counts as 25 wasted bytes, so 201 dirty
     * records add 5025 bytes and 201 entries. With an empty set nothing is written.
     */
    private void flushDirtyLru(boolean doRewriteIfNecessary) throws IOException {
        int waste = 0, count = 0;
        mFile.lockWrite();
        try {
            DataOutputStream out = mFile.getBufferedStream();
            beginMemoryWrite();
            try {
                synchronized (mLruDirty) {
                    if (mLruDirty.isEmpty()) {
                        return;
                    }
                    appendRecordHeader(out, TYPE_UPDATE_TIMESTAMP, NoSqlUtil.SIZE_INT, 0, 0,
                            (byte) VALID);

                    int n = mLruDirty.size();
                    out.writeInt(n);

                    Iterator<Record> itr = mLruDirty.iterator();
                    while (itr.hasNext()) {
                        Record dr = itr.next();
                        long timestamp = dr.getTimestamp();
                        int index = dr.getId();

                        out.writeInt(index);
                        out.writeLong(timestamp);
                        waste += RECORD_HEADER_SIZE + 4;
                        count++;
                    }
                    mLruDirty.clear();
                }
            }
            finally {
                finishMemoryWrite();
            }

            addWaste(waste, count, doRewriteIfNecessary);
        }
        finally {
            mFile.unlockWrite();
        }
    }

    /**
     * Field order must match read(ByteBuffer, ...), which reads type, length, timestamp, id and
     * flag back in turn.
     */
    private void appendRecordHeader(DataOutputStream out, int type, int dataLen, long timestamp, int id, byte valid)
            throws IOException {
        out.writeInt(type);
        out.writeInt(dataLen);
        out.writeLong(timestamp);
        out.writeInt(id);
        out.write(valid);
    }

    private void checkIsOpen() {
        if (!mIsOpen) {
            throw new IllegalStateException("Not opened.");
        }
    }

    /**
     * At depth 0 appends a transaction marker followed by a 0 placeholder and records
     * mFile.length() taken after the header, for writeEnd to overwrite; nested calls only count.
     */
    private void writeBegin() throws IOException {
        if (mTransactionDepth == 0) {
            DataOutputStream out = mFile.getBufferedStream();
            appendRecordHeader(out, TYPE_TRANSACT, NoSqlUtil.SIZE_INT, now(), 0, (byte) VALID);
            int pos = mFile.length();
            out.writeInt(0);
            mBeginPosition = pos;
        }
        mTransactionDepth++;
    }

    /**
     * When the last level closes, buffered entries are flushed before the placeholder is
     * overwritten with 1, so the commit mark is written after the entries it covers. More calls
     * than lock() throw.
     */
    private void writeEnd() throws IOException {
        if (mTransactionDepth == 0) {
            throw new IllegalStateException("Transaction stack empty.");
        }
        mTransactionDepth--;
        if (mTransactionDepth == 0) {
            mFile.flush();
            mFile.seek(mBeginPosition);
            mFile.writeInt(1);
            mBeginPosition = 0;
        }
    }

    /**
     * Parses one entry at the buffer position and returns false to stop, after which read() cuts
     * the file at this entry. pos is the file offset, since the buffer skips the 4-byte version.
     */
    private boolean read(ByteBuffer bb, ExpandingRecordArray indexedRecords) throws IOException {
        int pos = bb.position() + FILE_HEADER_SIZE;
        int type = bb.getInt();
        int len = bb.getInt();
        long timestamp = bb.getLong();
        int id = bb.getInt();
        byte valid = bb.get();

        if (valid != INVALID) {
            if (type >= 0) {
                readUserRecord(bb, pos, type, len, timestamp, id, indexedRecords);
            }
            else {
                if (!readAdministrativeRecord(bb, pos, type, len, timestamp, indexedRecords)) {
                    return false;
                }
            }
        }
        else {
            // An invalid entry whose length reaches the end of the buffer stops the parse, e.g.
            // len 30 with 30 bytes left; otherwise its bytes are skipped and counted as waste.
            if (len >= bb.remaining()) {
                return false;
            }
            addWaste(len, 1, false);
            bb.position(bb.position() + Math.min(bb.remaining(), len));
        }

        return true;
    }

    /**
     * The key comes from the string pool, then exactly len data bytes are sliced, so the record
     * keeps a view of them without copying; the limit is restored and the position moved past the
     * data. A later entry with the same id replaces this one.
     */
    private void readUserRecord(ByteBuffer bb, int filePos, int type, int len, long timestamp, int id,
            ExpandingRecordArray indexedRecords) throws IOException {
        String key = mStringPool.readString(bb);
        bb.limit(bb.position() + len);
        ByteBuffer buffer = bb.slice();
        Record rec = new Record(id, key, type, buffer, filePos, timestamp);
        indexedRecords.put(id, rec);
        bb.limit(bb.capacity());
        bb.position(bb.position() + len);
        // Tracks the largest id so new records get ids above every stored one.
        mMaxFoundUserRecordId = Math.max(mMaxFoundUserRecordId, id);
    }

    /**
     * Returns false only for a transaction whose placeholder was never set to 1, which ends the
     * parse there.
     */
    private boolean readAdministrativeRecord(ByteBuffer bb, int filePos, int type, int len, long timestamp,
            ExpandingRecordArray indexedRecords) {
        // Applies each id and time to records parsed so far; ids with no record are skipped, and
        // every pair counts as 25 wasted bytes.
        if (type == TYPE_UPDATE_TIMESTAMP) {
            int waste = 0;
            int count = 0;
            int n = bb.getInt();
            for (int i = 0; i < n; i++) {
                int index = bb.getInt();
                long rts = bb.getLong();

                Record r = indexedRecords.get(index);
                if (r != null) {
                    r.setTimestamp(rts);
                }

                waste += RECORD_HEADER_SIZE + 4;
                count++;
            }
            addWaste(waste, count, false);
        }
        else if (type == TYPE_STRING_POOL) {
            // A pool entry replaces the whole pool, so keys after it are read with the new one.
            mStringPool = new StringPool();
            mStringPool.parsePool(bb);
        }
        else if (type == TYPE_TRANSACT) {
            addWaste(RECORD_HEADER_SIZE + NoSqlUtil.SIZE_INT, 1, false);
            return bb.getInt() == 1;
        }
        else if (type == TYPE_DELETE) {
            int id = bb.getInt();
            Record r = indexedRecords.get(id);
            if (r != null) {
                int wastedLen = r.getBufferLength();
                indexedRecords.put(id, null);
                addWaste(RECORD_HEADER_SIZE + wastedLen, 1, false);
            }
        }
        return true;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * A copy already in the file is first marked deleted; the new copy is appended at the current
     * file length and keeps its id, so on reload the delete clears the slot and the new entry
     * fills it again.
     */
    private void write(Record info, StringPoolSink stringPool) throws IOException {
        int fpos = info.getFilePosition();
        DataOutputStream out = mFile.getBufferedStream();
        NoSqlRecord record = info.getUserRecord(mRecordReader);
        if (fpos > 0) {
            writeDelete(out, record, info);
        }
        int pos = mFile.length();
        writeToStream(out, pos, info, record, stringPool);
    }

    /**
     * The length field holds only the serialized data bytes; the key goes between header and data,
     * matching readUserRecord.
     */
    private void writeToStream(DataOutputStream out, int filePos, Record info, NoSqlRecord record,
            StringPoolSink stringPool) throws IOException {
        ByteBuffer buffer = writeToBuffer(record, stringPool);

        appendRecordHeader(out, record.getType(), buffer.position(), info.getTimestamp(), info.getId(), (byte) VALID);
        putString(out, info.getKey());
        out.write(buffer.array(), 0, buffer.position());

        info.setFilePosition(filePos);
    }

    /**
     * Returns the shared buffer with its position at the end of the data; it stays valid only
     * until the next call.
     */
    private ByteBuffer writeToBuffer(NoSqlRecord record, StringPoolSink stringPool) throws IOException {
        mRecordBuffer.clear();
        record.write(mRecordBuffer, stringPool);
        return mRecordBuffer;
    }

    private void putString(DataOutputStream out, String str) throws IOException {
        mStringPool.writeString(out, str);
    }

    /**
     * Starts a rewrite when waste passes a limit and none is pending, and returns whether one is
     * pending. Example: 1400 wasted entries plus 150 dirty timestamps give 1550 > 1500, so a
     * rewrite starts even with few wasted bytes. The caller must hold the memory write lock.
     */
    private boolean checkWaste() {
        int lruds;
        verifyMemWriteLocked();
        synchronized (mLruDirty) {
            lruds = mLruDirty.size();
        }
        int wastedRecords = mWastedRecords.get() + lruds;
        if ((mWastedBytes.get() > MAX_WASTE_BYTES || wastedRecords > MAX_WASTE_RECORDS) && mRewriter == null) {
            mRewriter = new FileRewriter();
            mRewriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return mRewriter != null;
    }

    /**
     * With doRewriteIfNecessary the write lock is taken here; a thread holding only the read lock
     * would block, since the read side cannot be upgraded.
     */
    private void addWaste(int numBytes, int numRecords, boolean doRewriteIfNecessary) {
        mWastedBytes.addAndGet(numBytes);
        mWastedRecords.addAndGet(numRecords);
        if (doRewriteIfNecessary) {
            beginMemoryWrite();
            try {
                checkWaste();
            }
            finally {
                finishMemoryWrite();
            }
        }
    }

    private void verifyMemWriteLocked() {
        if (mWriteLockCount.get() == 0) {
            throw new IllegalStateException("Not write locked.");
        }
    }

    /**
     * Lock first, then count, and the reverse on release, so a nonzero count is seen only while
     * the write side is held.
     */
    private void beginMemoryWrite() {
        mMemLock.writeLock().lock();
        mWriteLockCount.incrementAndGet();
    }

    private void finishMemoryWrite() {
        mWriteLockCount.decrementAndGet();
        mMemLock.writeLock().unlock();
    }

    private void beginMemoryRead() {
        mMemLock.readLock().lock();
    }

    private void finishMemoryRead() {
        mMemLock.readLock().unlock();
    }

    /**
     * Needs the write lock; it leaves the file alone, so callers reset that themselves.
     */
    private void purgeMemory() {
        verifyMemWriteLocked();
        mIndex.clear();
        mStringPool.clear();
        synchronized (mLruDirty) {
            mLruDirty.clear();
        }
        mWastedBytes.set(0);
        mWastedRecords.set(0);
        mMaxFoundUserRecordId = 0;
        if (mRewriter != null) {
            // Not interrupted: a rewrite waiting for the file lock would otherwise run on with the
            // interrupt set, and FileChannel.force would close the file.
            mRewriter.cancel(false);
            mRewriter = null;
        }
    }

    /**
     * Holds the file lock for the whole pass: snapshot the index and zero the waste counters under
     * the read lock, gather every key and record string into a fresh pool, then write version -1,
     * the pool, and each record renumbered; only after a flush is the real version written at
     * offset 0.
     */
    private void rewrite() {
        mFile.lockWrite();
        try {
            List<Record> records = mRecordRewriteArray;
            records.clear();

            StringPool stringPool = mOldStringPool;
            mOldStringPool = null;
            if (stringPool == null) {
                stringPool = new StringPool();
            }
            beginMemoryRead();
            try {
                if (!mIsOpen) {
                    return;
                }
                mIndex.list(records);
                mWastedBytes.set(0);
                mWastedRecords.set(0);
                synchronized (mLruDirty) {
                    mLruDirty.clear();
                }
            }
            finally {
                finishMemoryRead();
            }

            // The pool is built before truncating, so it can be written as the first entry and the
            // keys that follow can refer to it.
            int nrec = records.size();
            for (int i = 0; i < nrec; i++) {
                Record record = records.get(i);
                stringPool.add(record.getKey());
                record.getUserRecord(null).generateStrings(stringPool);
            }

            mFile.clearWriteBuffer();
            mFile.truncate();
            DataOutputStream out = mFile.getBufferedStream();

            // Placeholder header until the end of the pass; see INVALID_VERSION.
            out.writeInt(INVALID_VERSION);
            writeStringPool(out, stringPool);

            // The old pool is emptied and kept for the next rewrite; mStringPool switches before
            // the records are written, so putString uses the new pool.
            mOldStringPool = mStringPool;
            mOldStringPool.clear();
            mStringPool = stringPool;
            rewrite(out, records, stringPool);
            records.clear();

            // The records are flushed before the version is stamped, so a valid header is written
            // only after the body.
            mFile.flush();
            mFile.seek(0);
            mFile.writeInt(mVersion);
            mFile.flush();
            // Cleared under the write lock so a later checkWaste can start a new rewrite.
            beginMemoryWrite();
            try {
                mRewriter = null;
            }
            finally {
                finishMemoryWrite();
            }
        }
        catch (IOException e) {
            try {
                // On failure the file is cut back to its version header and the pool is emptied,
                // so later records write their strings inline. The in-memory index is kept, and a
                // later waste check may start another rewrite.
                mFile.clearWriteBuffer();
                mFile.truncate();
                mFile.writeInt(mVersion);
                mStringPool.clear();
            }
            catch (IOException e1) {
            }
            beginMemoryWrite();
            try {
                mRewriter = null;
            }
            finally {
                finishMemoryWrite();
            }
        }
        finally {
            mFile.unlockWrite();
        }
    }

    /**
     * Pool entry: a header with the pool's write length, then the pool, which is given the file
     * and the 512 KiB limit; the buffer is flushed after it.
     */
    private void writeStringPool(DataOutputStream out, StringPool stringPool) throws IOException {
        int len = stringPool.getWriteLength();
        appendRecordHeader(out, TYPE_STRING_POOL, len, now(), 0, (byte) VALID);
        stringPool.writePool(out, mFile, MAX_REWRITE_WRITE_BUFFER);
        mFile.flushWriteBuffer();
    }

    /**
     * Records are renumbered from 1, so new records take ids after the last. Positions are set to
     * 1, which only marks a record as present in the file. The buffer is written out each time it
     * grows past 512 KiB.
     */
    private void rewrite(DataOutputStream out, List<Record> records, StringPool stringPool) throws IOException {
        mMaxFoundUserRecordId = 0;
        int nRec = records.size();
        for (int i = 0; i < nRec; i++) {
            Record fileRecord = records.get(i);
            fileRecord.setFilePosition(0);
            fileRecord.setId(++mMaxFoundUserRecordId);
            NoSqlRecord record = fileRecord.getUserRecord(mRecordReader);
            writeToStream(out, 1, fileRecord, record, stringPool);
            final long bufLen = mFile.getBufferedLength();
            if (bufLen > MAX_REWRITE_WRITE_BUFFER) {
                mFile.flushWriteBuffer();
            }
        }
    }

    /**
     * Compares by identity with each entry's user record fetched without a reader; an equal type
     * and key alone do not match.
     */
    private Record findInternalRecord(NoSqlRecord record) {
        List<Record> list = mIndex.get(record.getType(), record.getRecordKey());
        if (list != null) {
            final int ls = list.size();
            for (int i = 0; i < ls; i++) {
                Record internalRecord = list.get(i);
                if (internalRecord.getUserRecord(null) == record) {
                    return internalRecord;
                }
            }
        }
        return null;
    }

    /**
     * A file that is too short, has another version or fails to parse is emptied to a bare version
     * header.
     */
    private void read() throws IOException {
        mFile.lockWrite();
        try {
            beginMemoryWrite();
            try {
                int fileLen = mFile.length();
                int version = INVALID_VERSION;
                // A file of at most 4 bytes holds no records, so the version stays invalid and the
                // file is reset.
                if (fileLen > FILE_HEADER_SIZE) {
                    version = mFile.readInt();
                }
                if (version == mVersion) {
                    ByteBuffer bb = ByteBuffer.allocate(fileLen - FILE_HEADER_SIZE);
                    mFile.readFully(bb.array());
                    try {
                        ExpandingRecordArray indexedRecords = new ExpandingRecordArray();
                        // Each entry's start is computed before parsing, so a stop truncates the
                        // file at the entry that ended the parse, dropping it and everything
                        // after.
                        while (bb.remaining() > 0) {
                            int filePos = bb.position() + FILE_HEADER_SIZE;
                            if (!read(bb, indexedRecords)) {
                                mFile.truncate(filePos);
                                break;
                            }
                        }
                        // The index is built from the surviving slots, then each user record
                        // parses its data against the pool in effect at the end of the file.
                        mIndex.build(indexedRecords);
                        for (Record rec : indexedRecords.array()) {
                            if (rec != null) {
                                NoSqlRecord nsr = rec.getUserRecord(mRecordReader);
                                nsr.parse(mStringPool);
                            }
                        }
                    }
                    catch (Exception e) {
                        purgeMemory();
                        version = INVALID_VERSION;
                    }
                }
                if (version != mVersion) {
                    mFile.truncate();
                    mFile.writeInt(mVersion);
                }
                mIsOpen = true;
                // May start a rewrite at once if the loaded file already holds too much waste.
                checkWaste();
            }
            finally {
                finishMemoryWrite();
            }
        }
        finally {
            mFile.unlockWrite();
        }
    }

}
