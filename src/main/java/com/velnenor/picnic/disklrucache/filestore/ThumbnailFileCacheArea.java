/*
 * Stores thumbnail images as files in a cache directory, with a metadata area that maps each
 * record to its file. Open and close are reference-counted, and monitors plus an optional cache
 * policy are told of adds, removals and purges. A write starts with write(), which creates a
 * temporary file and returns a ThumbFileWriteLock; only its commit() enters the file into metadata
 * and replaces any older entry. Reads look up a record and open a pooled stream on its file. A
 * disk monitor marks the area detached while its mount is gone, and a delayed cleaner deletes
 * files that metadata no longer references.
 */
package com.velnenor.picnic.disklrucache.filestore;

import android.net.Uri;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.cachepolicy.ImageCachePolicy;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.nativeio.PicnicIOStreamPool;
import com.velnenor.picnic.util.DiskMonitor;
import com.velnenor.picnic.util.MediaFileUtil;
import com.velnenor.picnic.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/* package */ class ThumbnailFileCacheArea
    implements ReadWriteThumbnailArea, DiskMonitor.Listener {

    /**
     * Delay before the orphan-file cleaner runs after the first open.
     */
    private static final long FILE_CLEANUP_DELAY_MS = 5000;

    private final ThumbnailMetadataArea mMetadata;
    private final ThumbnailFilePathProvider mFilePathProvider =
        new ThumbnailFilePathProvider();
    private final CacheDirectorySelector mDirectorySelector;
    private final String mAreaName;
    private final ImageCachePolicy mPolicy;
    private final DiskMonitor mDiskMonitor;
    private final ScheduledExecutorService mDelayedExecutor;
    private final ArrayList<ThumbnailCacheMonitor> mMonitors =
        new ArrayList<ThumbnailCacheMonitor>();
    /**
     * Set while the directory's storage is unmounted; writes and lookups then return null and size
     * queries return zero or empty.
     */
    private final AtomicBoolean mIsDetached = new AtomicBoolean(false);
    private final PicnicIOStreamPool mStreams;
    private final boolean mIsReadOnly;

    /**
     * Number of open() calls not yet matched by close(); the area counts as open while this is
     * above zero.
     */
    private final AtomicInteger mOpenCount = new AtomicInteger(0);
    /**
     * Chosen on first open; volatile because mount callbacks read it from other threads.
     */
    private volatile File mDirectory;

    public ThumbnailFileCacheArea(String areaName,
        ThumbnailMetadataArea metadata, CacheDirectorySelector directory,
        ImageCachePolicy policy, DiskMonitor monitor, boolean isReadOnly,
        ScheduledExecutorService delayedExecutor, PicnicIOStreamPool streams) {
        mMetadata = metadata;
        mDirectorySelector = directory;
        mAreaName = areaName;
        mDiskMonitor = monitor;
        mIsReadOnly = isReadOnly;
        mDelayedExecutor = delayedExecutor;
        mStreams = streams;

        // Read-only areas keep no policy, so every policy callback is skipped for them.
        if (!mIsReadOnly) {
            mPolicy = policy;
        } else {
            mPolicy = null;
        }
    }

    @Override
    public void remove(String uriOrFile) throws PicnicException {

        checkCanWrite();
        List<ThumbnailRecord> records = mMetadata.list(uriOrFile);
        for (ThumbnailRecord rec : records) {
            // Goes through remove(CachedImage), so monitors can refuse single records; refused
            // records stay and no error is raised.
            remove(rec);
        }
    }

    @Override
    public DataWriteLock write(ThumbnailWriteValue record) throws PicnicException {

        // Don't write if disk is not available.
        if (mIsDetached.get()) {
            return null;
        }

        // The detached check comes first, so an unmounted disk yields null instead of an
        // exception, even on a closed or read-only area.
        checkCanWrite();
        try {
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!mDirectory.mkdirs() && !mDirectory.isDirectory()) {
                throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Could not create cache directory."));
            }

            // Nothing reaches the metadata here; the lock opens a pooled output stream on the
            // temporary file, and only commit records it.
            File tempFile = mFilePathProvider.createFile(record, mDirectory);
            return new ThumbFileWriteLock(mMetadata, tempFile, record);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                "Creating file.", e));
        }
    }

    @Override
    public ThumbnailReadLock findAndLock(ThumbnailSearchValue search) throws PicnicException {

        // Don't read if disk is detached or not open.
        if (mIsDetached.get() || !isOpen()) {
            return null;
        }

        ThumbnailRecord record = mMetadata.find(search);
        String fileToRead = record != null ? record.getFile() : null;
        // The first attempt opens the file without touching metadata, so a normal hit costs no
        // transaction.
        ThumbnailReadLock lock = record != null ? lock(record, false) : null;
        if (record != null && lock == null) {

            // The file could not be opened, so the lookup is repeated inside a transaction and
            // locked with removal on failure. A record whose file is unreadable is then dropped
            // from metadata and null comes back, while a record replaced meanwhile gets a fresh
            // try.
            mMetadata.beginTransaction();
            try {
                record = mMetadata.find(search);
                if (record != null) {
                    lock = lock(record);
                }

                mMetadata.setTransactionSuccessful();
            } finally {
                mMetadata.endTransaction();
            }
        }

        return lock;
    }

    @Override
    public ThumbnailReadLock lock(ThumbnailRecord record) throws PicnicException {
        return lock(record, true);
    }

    /**
     * Only the first call, with the count at zero, selects the directory, opens metadata, notifies
     * the policy and registers for mount events. For writable areas with an existing directory it
     * also writes the no-media marker and schedules the cleaner. The count rises only after setup
     * succeeds, so an exception leaves the area closed. The cleaner checks isOpen under this same
     * lock, so it cannot start while setup is still running.
     */
    @Override
    public synchronized void open() throws PicnicException {

        if (!isOpen()) {
            try {
                if (mDirectorySelector != null) {
                    mDirectory = mDirectorySelector.get();
                }
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Selecting cache directory.", e));
            }

            mMetadata.open();
            if (mPolicy != null) {
                mPolicy.onOpen(this);
            }

            if (mDiskMonitor != null) {
                mDiskMonitor.registerListener(this);
            }

            if (mDirectory != null && mDirectory.exists() && !mIsReadOnly) {

                MediaFileUtil.createNoMediaFile(mDirectory);
                if (!mDelayedExecutor.isShutdown()) {
                    mDelayedExecutor.schedule(new FileCleaner(new DirectoryCleanTarget(),
                        mDirectory), FILE_CLEANUP_DELAY_MS, TimeUnit.MILLISECONDS);
                }
            }
        }

        mOpenCount.getAndIncrement();
    }

    @Override
    public void flush() {
        // Skipped for read-only or closed areas, so it never reaches metadata that is not open.
        if (!mIsReadOnly && mOpenCount.get() > 0) {
            mMetadata.flush();
        }
    }

    @Override
    public synchronized void close() {
        // Only the call that brings the count to zero tears down: policy, then metadata, then the
        // mount listener.
        if (mOpenCount.decrementAndGet() == 0) {
            if (mPolicy != null) {
                mPolicy.onClose(this);
            }

            mMetadata.close();
            if (mDiskMonitor != null) {
                mDiskMonitor.unregisterListener(this);
            }
        }
    }

    @Override
    public void purge() throws PicnicException {

        // Monitors and the policy hear of the purge before any data goes.
        checkCanWrite();
        synchronized (mMonitors) {
            for (ThumbnailCacheMonitor m : mMonitors) {
                m.onPurge(this);
            }
        }

        if (mPolicy != null) {
            mPolicy.onPurge(this);
        }

        // The record list is taken before metadata is purged so the files can still be found and
        // deleted afterwards; a failed deletion does not stop the loop.
        List<ThumbnailRecord> files = mMetadata.list();
        mMetadata.purge();
        int failCount = 0;
        if (files != null) {
            for (ThumbnailRecord record : files) {
                if (!PicnicIO.deleteFile(record.getFile())) {
                    failCount++;
                }
            }
        }
    }

    @Override
    public void addMonitor(ThumbnailCacheMonitor monitor) {
        synchronized (mMonitors) {
            mMonitors.add(monitor);
        }
    }

    @Override
    public String getAreaName() {
        return mAreaName;
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        long result = 0;
        // Returns 0 instead of failing when detached or closed.
        if (!mIsDetached.get() && isOpen()) {
            result = mMetadata.getTotalDiskSize();
        }

        return result;
    }

    @Override
    public List<CachedImage> getOldestImages(int max) throws PicnicException {
        List<CachedImage> result = new ArrayList<CachedImage>();
        // Stays an empty list when detached or closed.
        if (!mIsDetached.get() && isOpen()) {
            result = mMetadata.getOldestImages(max);
        }

        return result;
    }

    /**
     * Only ThumbnailRecord items can be removed; anything else returns false. Removal goes ahead
     * only if no monitor refuses, and an empty monitor list allows it. On removal the metadata
     * entry goes first, then monitors and the policy are told, then the file is deleted.
     */
    @Override
    public boolean remove(CachedImage item) throws PicnicException {

        boolean result = true;

        checkCanWrite();

        if (item instanceof ThumbnailRecord) {
            ThumbnailRecord thumbnail = (ThumbnailRecord)item;

            boolean canRemove = true;
            synchronized (mMonitors) {
                for (ThumbnailCacheMonitor m : mMonitors) {
                    // The monitor is asked before the accumulated flag is checked, so every
                    // monitor is still consulted after an earlier one has refused.
                    if (!m.canRemoveThumbnail(this, thumbnail) || !canRemove) {
                        canRemove = false;
                    } else {
                        canRemove = true;
                    }
                }
            }

            if (canRemove) {
                mMetadata.remove(thumbnail);
                synchronized (mMonitors) {
                    for (ThumbnailCacheMonitor m : mMonitors) {
                        m.onRemove(this, thumbnail);
                    }
                }

                if (mPolicy != null) {
                    mPolicy.onRemove(this, thumbnail);
                }

                if (!PicnicIO.deleteFile(thumbnail.getFile())) {
                    // TODO: What should we do if a delete fails?
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onUnmount(Uri mount) {
        // A local copy keeps the mount check on one value even if open() replaces the directory
        // meanwhile.
        File directory = mDirectory;
        if (PathUtil.isMountPoint(directory, mount)) {
            mIsDetached.set(true);
        }
    }

    @Override
    public void onMount(Uri mount) {
        File directory = mDirectory;
        if (PathUtil.isMountPoint(directory, mount)) {
            mIsDetached.set(false);
        }
    }

    @Override
    public void updateLastAccess(ThumbnailReadLock lock) throws PicnicException {
        // Recording an access writes metadata, so it needs an open, writable area.
        checkCanWrite();
        mMetadata.updateLastAccess(lock.getRecord());
    }

    private boolean isOpen() {
        return mOpenCount.get() > 0;
    }

    private void checkIsOpen() throws PicnicException {
        if (!isOpen()) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                "The cache is not open."));
        }
    }

    private void checkCanWrite() throws PicnicException {
        checkIsOpen();
        if (mIsReadOnly) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                "The cache is read-only."));
        }
    }

    /**
     * Returns null when detached, closed, or when the file cannot be opened. With removeOnFail, an
     * open failure also removes the record from metadata, and any error from that removal is
     * dropped. On success the stream is handed to the returned lock.
     */
    private ThumbnailReadLock lock(ThumbnailRecord record, boolean removeOnFail) {

        ThumbnailReadLock lock = null;

        // Don't read if disk is detached or not open.
        if (!mIsDetached.get() && isOpen()) {
            try {
                InputStream stream = mStreams.openRead(record.getFile());
                lock = new FileThumbnailDataReadLock(record, stream);
            } catch (IOException e) {
                if (removeOnFail) {
                    try {
                        mMetadata.remove(record);
                    } catch (PicnicException removeError) {
                        // TODO: Should we alert the monitors that the item has been removed.
                    }
                }
            }
        }

        return lock;
    }

    /* package */ class ThumbFileWriteLock implements DataWriteLock {

        private final ThumbnailMetadataArea mMetadata;
        private final File mFile;
        private final OutputStream mOutputStream;
        private final ThumbnailWriteValue mRecord;
        /**
         * Set once commit has closed the stream, so abort() does not close that pooled stream a
         * second time.
         */
        private boolean mClosed;

        /**
         * Opening the stream here lets an IOException reach write(), which rethrows it as a
         * PicnicException. The caller writes through getOutput() and ends with commit() or
         * abort().
         */
        public ThumbFileWriteLock(ThumbnailMetadataArea metadata, File file,
            ThumbnailWriteValue record) throws IOException {

            mFile = file;
            mRecord = record;
            mMetadata = metadata;
            mOutputStream = mStreams.openWrite(file.getAbsolutePath());
        }

        @Override
        public OutputStream getOutput() {
            return mOutputStream;
        }

        @Override
        public CachedImage commit(Map<String, String> exifData) throws PicnicException {

            try {
                // The stream is flushed and closed before the metadata put, so mFile.length()
                // records the final size.
                mOutputStream.flush();
                mClosed = true;
                mOutputStream.close();
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Flushing and closing stream.", e));
            }

            ThumbnailRecord oldRecord = null;
            ThumbnailRecord newRecord = null;
            // Reading the previous record and putting the new one run in one transaction under the
            // area's lock, making the replacement one step with respect to other commits and to
            // open() and close().
            synchronized (ThumbnailFileCacheArea.this) {
                mMetadata.beginTransaction();
                try {
                    oldRecord = mMetadata.get(mRecord);
                    newRecord = mMetadata.put(mRecord, mFile.getAbsolutePath(),
                        mFile.length(), exifData);
                    mMetadata.setTransactionSuccessful();
                } finally {
                    mMetadata.endTransaction();
                }
            }

            // The replaced record's file is deleted only after monitors and the policy are told,
            // and before the new record is announced.
            if (oldRecord != null) {
                synchronized (mMonitors) {
                    for (ThumbnailCacheMonitor m : mMonitors) {
                        m.onRemove(ThumbnailFileCacheArea.this, oldRecord);
                    }
                }

                if (mPolicy != null) {
                    mPolicy.onRemove(ThumbnailFileCacheArea.this, oldRecord);
                }

                if (!PicnicIO.deleteFile(oldRecord.getFile())) {
                    // TODO: What to do if delete fail?
                }
            }

            if (newRecord != null) {
                synchronized (mMonitors) {
                    for (ThumbnailCacheMonitor m : mMonitors) {
                        m.onAdd(ThumbnailFileCacheArea.this, newRecord);
                    }
                }

                if (mPolicy != null) {
                    mPolicy.onAdd(ThumbnailFileCacheArea.this, newRecord);
                }
            }

            return newRecord;
        }

        @Override
        public void abort() {
            // Only the temporary file exists at this point. No metadata was written before commit.
            // A pooled stream that commit() closed may already serve another writer.
            if (!mClosed) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    // The file is deleted below regardless.
                }
            }
            if (!mFile.delete()) {
                // TODO: What to do if delete fail?
            }
        }

        @Override
        public String getOutputFile() {
            return mFile.getAbsolutePath();
        }
    }

    /**
     * Tells FileCleaner which files in the cache directory to delete.
     */
    private final class DirectoryCleanTarget implements FileCleaner.CleanTarget {

        private ThumbnailMetadataArea mOpenedMetadata;

        @Override
        public boolean beginClean() {
            boolean result = false;
            // The area's lock makes this wait for a running open() or close(). It refuses once the
            // area is closed; otherwise it opens metadata an extra time, so metadata stays open
            // for the whole clean even if the area closes meanwhile.
            synchronized (ThumbnailFileCacheArea.this) {
                if (isOpen()) {
                    mOpenedMetadata = mMetadata;
                    try {
                        mOpenedMetadata.open();
                        result = true;
                    } catch (PicnicException e) {
                        result = false;
                    }
                }
            }

            return result;
        }

        @Override
        public boolean canClean(File file) {
            // Delete all files that does not have a corresponding
            // record in the metadata.
            boolean result = true;
            // A name without the separator has no key and is deleted. A keyed file is deleted only
            // when metadata holds no record for that key and name, and a metadata error keeps it.
            // For example, a file named k__64x48-… yields key k for the lookup.
            String filePath = file.getName();
            String key = mFilePathProvider.getKey(filePath);
            if (key != null) {

                try {
                    result = !mOpenedMetadata.fileExists(key, filePath);
                } catch (PicnicException e) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public void endClean() {
            // Releases the extra metadata open taken in beginClean.
            mOpenedMetadata.close();
        }
    }
}
