/*
 * Stores cached images as files in a selected cache directory, while an ImageMetadataDomain holds
 * the record for each key, and keeps registered monitors and an optional cache policy informed of
 * additions, removals and purges. The domain is reference counted: the first open() selects the
 * directory, opens metadata, attaches the policy and the disk listener, and schedules a delayed
 * FileCleaner pass. The last close() detaches the listener and the policy and closes metadata.
 * Writers get an ImageFileWriteLock from write(), stream bytes to a fresh temp file, and then
 * commit() records that file in a metadata transaction, replacing and deleting any earlier file
 * for the key. An unmount of the cache volume marks the domain detached, so reads return empty
 * results and write() fails.
 */
package com.velnenor.picnic.disklrucache.filestore;

import android.net.Uri;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.cachepolicy.ImageCachePolicy;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.nativeio.PicnicIO;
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

class ImageFileDataDomain
        implements
                ImageCacheDomain,
                DiskMonitor.Listener {

    /**
     * Guarded by synchronizing on the list itself; every add and every iteration happens inside
     * that lock.
     */
    private final ArrayList<ImageCacheDomainMonitor> mMonitors =
            new ArrayList<>();
    private final ImageFilePathProvider mPathProvider =
            new ImageFilePathProvider();
    private final CacheDirectorySelector mDirectorySelector;
    /**
     * Assigned in open() under the object lock but read by onMount/onUnmount without it, hence
     * volatile; stays null when no selector is given.
     */
    private volatile File mDirectory;
    private final ImageCachePolicy mPolicy;
    private final ImageMetadataDomain mMetadata;
    private final DiskMonitor mDiskMonitor;
    private final AtomicBoolean mIsDetached =
            new AtomicBoolean(false);
    private final String mDomainName;
    private final boolean mIsReadOnly;
    /**
     * Number of open() calls minus close() calls; the domain counts as open while this is above
     * zero.
     */
    private final AtomicInteger mOpenCount =
            new AtomicInteger(0);
    private final ScheduledExecutorService mDelayedExecutor;

    /**
     * Delay before the startup directory scan: 1000 * 5 = 5000 ms.
     */
    private static final long FILE_CLEANUP_DELAY_MS = 1000 * 5;

    /**
     * A read-only domain drops the policy, so every policy callback below is skipped. The executor
     * is dereferenced in open() for writable domains whose directory exists.
     */
    public ImageFileDataDomain(
            String domainName,
            ImageMetadataDomain meta,
            CacheDirectorySelector directory,
            ImageCachePolicy policy,
            DiskMonitor monitor,
            boolean isReadOnly,
            ScheduledExecutorService delayedExecutor) {
        mDirectorySelector = directory;
        mMetadata = meta;
        if (!isReadOnly) {
            mPolicy = policy;
        } else {
            mPolicy = null;
        }
        mDomainName = domainName;
        mDiskMonitor = monitor;
        mIsReadOnly = isReadOnly;
        mDelayedExecutor = delayedExecutor;
    }

    /**
     * Setup runs only when the count is zero, but every successful call increments it, so each
     * must be paired with close(). If directory selection or metadata open throws, the count is
     * left unchanged.
     */
    @Override
    public synchronized void open() throws PicnicException {
        if (!isOpen()) {
            try {
                if (mDirectorySelector != null) {
                    mDirectory = mDirectorySelector.get();
                }
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(
                        ErrorInfo.ErrorTypes.IO_ERROR, "Selecting cache directory.", e));
            }
            mMetadata.open();
            if (mPolicy != null) {
                mPolicy.onOpen(this);
            }
            if (mDiskMonitor != null) {
                mDiskMonitor.registerListener(this);
            }
            // The scan runs only for writable domains whose directory already exists; a missing
            // directory is created later by write().
            if (mDirectory != null) {
                if (mDirectory.exists() && !mIsReadOnly) {
                    // Scan cache folder and cleanup dangling files
                    MediaFileUtil.createNoMediaFile(mDirectory);
                    // Scheduling on a shut-down executor would be rejected, so the scan is skipped
                    // instead.
                    if (!mDelayedExecutor.isShutdown()) {
                        mDelayedExecutor.schedule(new FileCleaner(new DirectoryCleanTarget(),
                                        mDirectory),
                                FILE_CLEANUP_DELAY_MS,
                                TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
        mOpenCount.getAndIncrement();
    }

    @Override
    public synchronized void close() {
        // Teardown happens only when the count reaches exactly zero; an extra close() drives it
        // negative and does nothing.
        if (mOpenCount.decrementAndGet() == 0) {
            if (mDiskMonitor != null) {
                mDiskMonitor.unregisterListener(this);
            }
            if (mPolicy != null) {
                mPolicy.onClose(this);
            }
            mMetadata.close();
        }
    }

    @Override
    public void remove(String key) throws PicnicException {
        checkCanWrite();
        ImageDataRecord img = mMetadata.get(key);
        if (img != null) {
            remove(img);
        }
    }

    @Override
    public boolean remove(CachedImage item) throws PicnicException {
        boolean success = true;
        checkCanWrite();
        if (item instanceof ImageDataRecord) {
            ImageDataRecord img = (ImageDataRecord) item;
            boolean allowed = true;
            synchronized (mMonitors) {
                for (ImageCacheDomainMonitor m : mMonitors) {
                    // Logical AND over all monitors: one refusal makes allowed false for good,
                    // though later monitors are still asked. With no monitors removal is allowed.
                    if (m.canRemove(this, img) && allowed) {
                        allowed = true;
                    } else {
                        allowed = false;
                    }
                }
            }
            if (allowed) {
                String key = item.getImageRecord().getKey();
                mMetadata.remove(key);
                synchronized (mMonitors) {
                    for (ImageCacheDomainMonitor m : mMonitors) {
                        m.onRemove(this, img);
                    }
                }
                if (mPolicy != null) {
                    mPolicy.onRemove(this, item);
                }

                if (!PicnicIO.deleteFile(item.getFile())) {
                    success = true;
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public DataWriteLock write(ImageWriteValue record) throws PicnicException {
        checkCanWrite();
        if (mIsDetached.get()) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR, "Storage is detached."));
        }
        try {
            // Cache folder is probably missing, create it
            if (!mDirectory.mkdirs()) {
                if (!mDirectory.isDirectory()) {
                    throw new PicnicException(new ErrorInfo(
                            ErrorInfo.ErrorTypes.IO_ERROR, "Could not create cache directory."));
                }
            }
            // Each write gets a new unique temp file, so concurrent writers for the same key never
            // share a file; the old file is replaced only at commit.
            File file = mPathProvider.createFile(record, mDirectory);
            return new ImageFileWriteLock(file, record);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR, "Write error.", e));
        }
    }

    @Override
    public ImageDataRecord get(String key) throws PicnicException {
        if (!mIsDetached.get() && isOpen()) {
            return mMetadata.get(key);
        } else {
            return null;
        }
    }

    @Override
    public List<ImageDataRecord> list() throws PicnicException {
        if (!mIsDetached.get() && isOpen()) {
            return mMetadata.list();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public InputStream openRead(ImageDataRecord record) throws PicnicException {
        InputStream stream = null;
        if (!mIsDetached.get() && isOpen()) {
            try {
                mMetadata.updateLastAccess(record);
                stream = PicnicIO.openRead(record.getFile());
            } catch (IOException e) {
                // Stream open failed, remove entry from metadata database
                mMetadata.remove(record.getImageRecord().getKey());
                synchronized (mMonitors) {
                    for (ImageCacheDomainMonitor m : mMonitors) {
                        m.onRemove(this, record);
                    }
                }
                if (mPolicy != null) {
                    mPolicy.onRemove(this, record);
                }
            }
        }
        return stream;
    }

    @Override
    public void flush() {
        if (!mIsReadOnly && isOpen()) {
            mMetadata.flush();
        }
    }

    @Override
    public void purge() throws PicnicException {
        checkCanWrite();
        List<ImageDataRecord> files = mMetadata.list();
        synchronized (mMonitors) {
            if (!mMonitors.isEmpty()) {
                for (ImageCacheDomainMonitor m : mMonitors) {
                    m.onPurge(this);
                }
            }
        }
        if (mPolicy != null) {
            mPolicy.onPurge(this);
        }
        mMetadata.purge();
        int failCount = 0;

        if (files != null) {
            for (ImageDataRecord r : files) {
                if (!PicnicIO.deleteFile(r.getFile())) {
                    failCount++;
                }
            }
        }
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        // Reports zero when detached or closed.
        return !mIsDetached.get() && isOpen() ? mMetadata.getTotalDiskSize() : 0;
    }

    @Override
    public List<CachedImage> getOldestImages(int maxNumImages) throws PicnicException {
        if (!mIsDetached.get() && isOpen()) {
            return mMetadata.getOldestImages(maxNumImages);
        }
        return new ArrayList<>();
    }

    @Override
    public void addMonitor(ImageCacheDomainMonitor monitor) {
        synchronized (mMonitors) {
            mMonitors.add(monitor);
        }
    }

    @Override
    public String getDomainName() {
        return mDomainName;
    }

    @Override
    public void onUnmount(Uri mount) {
        File cacheDir = mDirectory;
        if (PathUtil.isMountPoint(cacheDir, mount)) {
            mIsDetached.set(true);
        }
    }

    @Override
    public void onMount(Uri mount) {
        File cacheDir = mDirectory;
        if (PathUtil.isMountPoint(cacheDir, mount)) {
            mIsDetached.set(false);
        }
    }

    @Override
    public void updateLastAccess(ImageDataRecord record) throws PicnicException {
        checkCanWrite();
        mMetadata.updateLastAccess(record);
    }

    private boolean isOpen() {
        return mOpenCount.get() > 0;
    }

    private void checkIsOpen() throws PicnicException {
        if (!isOpen()) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR, "The cache is not open."));
        }
    }

    /**
     * Openness is checked first, so a closed read-only domain reports "not open".
     */
    private void checkCanWrite() throws PicnicException {
        checkIsOpen();
        if (mIsReadOnly) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR, "The cache is read-only."));
        }
    }

    /**
     * Opening the stream in the constructor makes write() fail with IO_ERROR before any lock is
     * returned if the temp file cannot be opened.
     */
    private class ImageFileWriteLock implements DataWriteLock {
        private final File mFile;
        private final OutputStream mOutputStream;
        private final ImageWriteValue mRecord;
        /**
         * Set by commit() before closing, even when flush or close then throws.
         */
        private boolean mClosed;

        public ImageFileWriteLock(File file, ImageWriteValue record) throws IOException {
            mFile = file;
            mRecord = record;
            mOutputStream = PicnicIO.openWrite(file.getAbsolutePath());
        }

        @Override
        public OutputStream getOutput() {
            return mOutputStream;
        }

        @Override
        public CachedImage commit(Map<String, String> params) throws PicnicException {
            ImageDataRecord oldRecord;
            ImageDataRecord newRecord;
            try {
                try {
                    mOutputStream.flush();
                } finally {
                    mClosed = true;
                    mOutputStream.close();
                }
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(
                        ErrorInfo.ErrorTypes.IO_ERROR, "Flushing and closing stream.", e));
            }
            synchronized (ImageFileDataDomain.this) {
                mMetadata.beginTransaction();
                try {
                    oldRecord = mMetadata.get(mRecord.getKey());
                    mMetadata.put(mRecord,
                            mFile.getAbsolutePath(),
                            mFile.length(),
                            params);
                    // The value returned is whatever metadata now holds for the key; if it is
                    // null, add notifications are skipped and null is returned.
                    newRecord = mMetadata.get(mRecord.getKey());
                    mMetadata.setTransactionSuccessful();
                } finally {
                    mMetadata.endTransaction();
                }
            }

            // If an old record was replaced
            if (oldRecord != null) {
                // A replacement is reported as a removal of the old record before the add of the
                // new one; deleting the old file cannot hit the new one because every write uses a
                // fresh temp file.
                synchronized (mMonitors) {
                    if (!mMonitors.isEmpty()) {
                        for (ImageCacheDomainMonitor m : mMonitors) {
                            m.onRemove(ImageFileDataDomain.this, oldRecord);
                        }
                    }
                }
                if (mPolicy != null) {
                    mPolicy.onRemove(ImageFileDataDomain.this, oldRecord);
                }
                if (!PicnicIO.deleteFile(oldRecord.getFile())) {
                }
            }
            if (newRecord != null) {
                synchronized (mMonitors) {
                    for (ImageCacheDomainMonitor m : mMonitors) {
                        m.onAdd(ImageFileDataDomain.this, newRecord);
                    }
                }
                if (mPolicy != null) {
                    mPolicy.onAdd(ImageFileDataDomain.this, newRecord);
                }
            }
            return newRecord;
        }

        /**
         * Closes the stream unless commit() already did, then deletes the temp file; after a
         * successful commit this would delete the file the new record points to, so it must not
         * follow one.
         */
        @Override
        public void abort() {
            // A pooled stream that commit() closed may already serve another writer.
            if (!mClosed) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    // The partial file is discarded below either way.
                }
            }
            if (!mFile.delete()) {
            }
        }

        @Override
        public String getOutputFile() {
            return mFile.getAbsolutePath();
        }
    }

    /**
     * Target for the delayed FileCleaner: it opens metadata again for the length of the scan and
     * closes it in endClean().
     */
    private final class DirectoryCleanTarget implements FileCleaner.CleanTarget {

        private ImageMetadataDomain mOpenedMetadata;

        @Override
        public boolean beginClean() {
            // The scan goes ahead only if the domain is still open when the task fires; checking
            // and opening under the domain lock keeps close() from running in between.
            boolean opened = false;
            synchronized (ImageFileDataDomain.this) {
                if (isOpen()) {
                    mOpenedMetadata = mMetadata;
                    try {
                        mOpenedMetadata.open();
                    } catch (PicnicException e) {
                        return opened;
                    }
                    opened = true;
                }
                return opened;
            }
        }

        @Override
        public boolean canClean(File file) {
            boolean notReferenced = true;
            String name = file.getName();
            String key = mPathProvider.getKey(name);
            if (key != null) {
                try {
                    notReferenced = !mOpenedMetadata.fileExists(key, name);
                } catch (PicnicException e) {
                    notReferenced = false;
                }
            }
            return notReferenced;
        }

        @Override
        public void endClean() {
            mOpenedMetadata.close();
        }
    }

}
