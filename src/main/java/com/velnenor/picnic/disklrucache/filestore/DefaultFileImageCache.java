package com.velnenor.picnic.disklrucache.filestore;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.ReadableThumbnailArea;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.cachepolicy.LruCachePolicy;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.metadata.ImageRecord;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.nativeio.PicnicIOStreamPool;
import com.velnenor.picnic.util.DiskMonitor;
import com.velnenor.picnic.util.Size;
import com.velnenor.picnic.util.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements a library level LRU cache and extends it by allowing
 * for multiple cache configurations and by caching cached object
 * structure in memory for improved lookup speed.<br>
 * This cache implementation always stores cached items on device
 * file systems.
 */
public class DefaultFileImageCache implements ImageAndThumbnailCache, ImageCacheDomainMonitor,
    ThumbnailCacheMonitor {

    /**
     * The current number of trials to list the cached metadata from
     * the metadata provider before signalling to this class that it failed.
     */
    private static final int NUM_CACHE_LIST_RETRIES = 5;

    /**
     * Delay between when last access information is queued and when the
     * information is written to the metadata DB.
     */
    private static final int LAST_ACCESS_UPDATE_DELAY_MS = 1000;

    /**
     * If the accumulated size of pending user access information reaches this
     * limit in between the delay in {@link #LAST_ACCESS_UPDATE_DELAY_MS}, a flush
     * will occur earlier that the delay. <br>
     * Note that the actual flush is done asynchronously so the size of the pending
     * list may increase above this value in between a call to
     * {@link #updateLastAccess(ThumbnailReadLock)} and the actual flush. To prevent such
     * a worst case, use {@link #LAST_ACCESS_UPDATE_MAXIMUM_DISCARD}.
     */
    private static final int LAST_ACCESS_UPDATE_MAXIMUM = 2000;

    /**
     * If the accumulated size of pending user access information reaches this value,
     * new update requests will be ignored. This functions as a second safety limit
     * in case the DB does not respond in a timely manner.
     */
    private static final int LAST_ACCESS_UPDATE_MAXIMUM_DISCARD = 4000;

    /**
     * The background thread used to update caches user information.
     */
    private final HandlerThread mUsageUpdateThread = new HandlerThread("LRU Update");

    /**
     * Set to true when the memory index has been successfully loaded.
     */
    private final AtomicBoolean mMemoryCacheAvailable = new AtomicBoolean(false);
    /**
     * Records of cache entries if {@link #mUseMemoryIndex} is enabled,
     * to speed up search of cached values.
     */
    private final HashMap<String, List<ThumbnailRecord>> mRecords =
        new HashMap<String, List<ThumbnailRecord>>();

    /**
     * Image records if {@link #mUseMemoryIndex} is enabled.
     */
    private final HashMap<String, ImageDataRecord> mImages =
            new HashMap<String, ImageDataRecord>();
    /**
     * Background executor.
     */
    private volatile ScheduledExecutorService mBackgroundExecutor =
        new ScheduledThreadPoolExecutor(1);
    /**
     * The use count of this instance.
     * When it becomes zero this cache will free its resources.
     */
    private int mUseCount = 0;

    /** The registered thumbnail caches, sorted in ascending order of size. */
    private final ArrayList<ThumbnailCacheAndConfig> mCaches =
                                                        new ArrayList<ThumbnailCacheAndConfig>();

    /** The image domains. */
    private final Map<String, ImageCacheDomain> mDomains = new HashMap<String, ImageCacheDomain>();
    /** The thumbnail areas. */
    private final Map<String, ThumbnailCacheAndConfig> mAreas =
                                                    new HashMap<String, ThumbnailCacheAndConfig>();
    /** The metadata provider. */
    private final CacheMetadataProvider mMetadataProvider;
    /** The only read area. */
    private final ReadableThumbnailArea mThumbnailReader;
    /** Image metadata area containing all image metadata. */
    private final ImageMetadataDomain mAllImageMetadata;
    /** Thumbnail metadata area containing all thumbnail metadata. */
    private final ThumbnailMetadataArea mAllThumbnailMetadata;
    /** The disk monitor shared with all domains and areas. */
    private final DiskMonitor mDiskMonitor;
    /** Handler for cached user data updates. */
    private final Handler mUsageUpdateHandler;
    /** A list of last access times to update in the metadata provider. */
    private final Set<ThumbnailRecord> mUsageUpdates = new HashSet<ThumbnailRecord>();
    /** The temporary list used by the usage update thread. */
    private final List<ThumbnailRecord> mTmpRecords = new ArrayList<ThumbnailRecord>();
    /** Set to true if this cache is read-only. */
    private final boolean mReadOnly;
    /**
     * Set to true if memory indexing is used.
     */
    private final boolean mUseMemoryIndex;

    /**
     * Creates a new thumbnail cache.
     * @param md the metadata provider used to manage the cache thumbnails.
     * @param ctx a context.
     * @param diskMonitor the monitor of the cache's available disk space,
     *                    shared with all domains and areas.
     * @param useMemoryIndex if true a memory index of the cached values may be maintained
     *                       by this cache for improved search performance.
     *                       Note that the index is built in the background after open,
     *                       so it may not be available immediately.
     * @param readOnly true to create a read-only instance, false to create a read-write instance.
     */
	public DefaultFileImageCache(CacheMetadataProvider md, Context ctx, DiskMonitor diskMonitor,
	    boolean useMemoryIndex, boolean readOnly) {
	    mMetadataProvider = md;
	    mDiskMonitor = diskMonitor;
	    mUseMemoryIndex = useMemoryIndex;
	    // A null name creates the image domain spanning all image metadata, as the field comment
	    // describes.
	    mAllImageMetadata = mMetadataProvider.createImageDomain(null);
	    // A null name likewise creates the thumbnail area spanning all thumbnail metadata;
	    // mThumbnailReader reads through it.
	    mAllThumbnailMetadata = mMetadataProvider.createThumbnailArea(null);
	    mThumbnailReader = new ThumbnailFileCacheArea(null, mAllThumbnailMetadata, null, null, null,
	                                                  readOnly, mBackgroundExecutor,
	                                                  new PicnicIOStreamPool());
	    // The thread must be started first, because HandlerThread.getLooper() returns null for a
	    // thread that has not started.
	    mUsageUpdateThread.start();
	    mUsageUpdateHandler = new UsageUpdateHandler(mUsageUpdateThread.getLooper(), this);
	    mReadOnly = readOnly;
    }

	@Override
    public ImageCacheDomain addImageDomain(String name, CacheDirectorySelector directory,
                                           long maxSizeInBytes) {
	   // A repeated name returns the existing domain, and the new directory and size limit are
	   // ignored.
	   synchronized (mDomains) {
	        final ImageCacheDomain ret;

	        if (mDomains.containsKey(name)) {
	            ret = mDomains.get(name);
	        } else {
	            final ImageMetadataDomain metadata = mMetadataProvider.createImageDomain(name);

	            ret = new ImageFileDataDomain(name, metadata, directory,
	                                          new LruCachePolicy(maxSizeInBytes),
	                                          mDiskMonitor, mReadOnly, mBackgroundExecutor);
	            mDomains.put(name, ret);

	            // The monitor callbacks (onAdd, onRemove, onPurge) keep mImages in step with the
	            // domain, so they are only needed when the memory index is used.
	            if (mUseMemoryIndex) {
	                ret.addMonitor(this);
	            }
	        }
	        return ret;
	    }
	}

	@Override
    public ImageCacheDomain getImageDomain(String name) {
	    synchronized (mDomains) {
	        return mDomains.get(name);
	    }
	}

	@Override
    public ReadWriteThumbnailArea addThumbnailArea(String name, CacheDirectorySelector directory,
	                                               ImageCacheSpace cacheSpace) {
	    final ThumbnailCacheAndConfig tc;

	    synchronized (mAreas) {
	        // A repeated name returns the existing area, and the new directory and cache space are
	        // ignored.
	        if (mAreas.containsKey(name)) {
	            tc = mAreas.get(name);
	        } else {
	            final ThumbnailMetadataArea metadata = mMetadataProvider.createThumbnailArea(name);
	            final ThumbnailFileCacheArea area =
	                new ThumbnailFileCacheArea(name, metadata, directory,
	                                           new LruCachePolicy(cacheSpace.getDiskSpace()),
	                                           mDiskMonitor, mReadOnly, mBackgroundExecutor,
	                                           new PicnicIOStreamPool());

	            tc = new ThumbnailCacheAndConfig(area, cacheSpace);
	            mAreas.put(name, tc);

	            if (mUseMemoryIndex) {
	                tc.mArea.addMonitor(this);
	            }

	            // Lock order is mAreas, then mCaches. Re-sorting on every add keeps mCaches in
	            // ascending size, which findThumbnailWriteArea relies on.
	            synchronized (mCaches) {
	                mCaches.add(tc);
	                Collections.sort(mCaches);
	            }
	        }
	    }
	    return tc.mArea;
	}

	@Override
    public ReadWriteThumbnailArea getThumbnailArea(String name) {
        synchronized (mAreas) {
            // The name must already have been added with addThumbnailArea; otherwise null is
            // returned.
            final ThumbnailCacheAndConfig tc = mAreas.get(name);
            return tc != null ? tc.mArea : null;
        }
    }

	@Override
    public ReadWriteThumbnailArea findThumbnailWriteArea(ThumbnailWriteValue writeValue) {
		// A read-only cache has no write area, so callers get null.
		if (!mReadOnly) {
	        ReadWriteThumbnailArea area = null;
	        final Bitmap.Config cfg = writeValue.getQuality();
	        final int width = writeValue.getWidth();
	        final int height = writeValue.getHeight();

	        synchronized (mCaches) {
	            final int nSizes = mCaches.size();
	            // Scans from the largest area down. Areas without a size sort first, so they are
	            // tried last and accept any dimensions.
	            for (int i = nSizes - 1; i >= 0; i--) {
	                final ThumbnailCacheAndConfig cache = mCaches.get(i);
	                boolean valid = true;
	                final Bitmap.Config cc = cache.mConfig.getColor();
	                final Size cs = cache.mConfig.getSize();

	                if (cs != null) {
	                    // Landscape or square values match on width, portrait ones on height. For
	                    // example, 320x240 fits a 320x180 area because the widths are equal.
	                    if (width >= height) {
	                        valid = cs.mWidth == width;
	                    } else {
	                        valid = cs.mHeight == height;
	                    }
	                }

	                // An area with no colour config accepts any quality.
	                if (cc != null && cc != cfg) {
	                    valid = false;
	                }

	                if (valid) {
	                    area = cache.mArea;
	                    break;
	                }
	            }
	            return area;
	        }
		} else {
			return null;
		}
    }

	@Override
    public ThumbnailReadLock findAndLock(ThumbnailSearchValue searchValue)
	    throws PicnicException {
	    ThumbnailReadLock lock = null;

		// Until the memory index has loaded, the reader searches the metadata store instead.
		if (mMemoryCacheAvailable.get()) {
	        synchronized (mRecords) {
	            final List<ThumbnailRecord> records = mRecords.get(searchValue.getKey());

	            if (records != null) {
	                for (ThumbnailRecord tr : records) {
	                    // Every candidate is locked so it can be checked, but at most one lock
	                    // survives the loop. Clearing tryLock after handing it over keeps it from
	                    // being closed below.
	                    ThumbnailReadLock tryLock = mThumbnailReader.lock(tr);

	                    if (tryLock != null && searchValue.accepts(tryLock.getRecord())) {
		                    if (lock != null) {
		                        if (searchValue.isBetter(tryLock.getRecord(), lock.getRecord())) {
		                            lock.close();
		                            lock = tryLock;
		                            tryLock = null;
		                        }
		                    } else {
		                        lock = tryLock;
			                    tryLock = null;
		                    }
	                    }

	                    if (tryLock != null) {
		                    tryLock.close();
	                    }
	                }
	            }
	        }
	    } else {
        	lock = mThumbnailReader.findAndLock(searchValue);
        }
        return lock;
    }

	@Override
    public void updateLastAccess(ThumbnailReadLock lock) {
		if (!mReadOnly) {
	        synchronized (mUsageUpdates) {
		        final int size = mUsageUpdates.size();
		        // Once 4000 records are pending, further updates are dropped. The Set also drops
		        // repeats of the same record.
		        if (size < LAST_ACCESS_UPDATE_MAXIMUM_DISCARD) {
		            mUsageUpdates.add(lock.getRecord());
		            // Only one delayed flush is queued at a time. If one is already pending and
		            // more than 2000 records are waiting, an immediate flush is also sent; the
		            // delayed one may then find the set empty.
		            if (!mUsageUpdateHandler.hasMessages(0)) {
		                mUsageUpdateHandler.sendEmptyMessageDelayed(0, LAST_ACCESS_UPDATE_DELAY_MS);
		            } else if (size > LAST_ACCESS_UPDATE_MAXIMUM) {
		                mUsageUpdateHandler.sendEmptyMessage(0);
		            }
		        }
	        }
		}
	}

    @Override
    public CacheQueryResult query(CacheQuery query) throws PicnicException {
        final CacheQueryResult result;

        // Without the index, the provider handles any query. The in-memory path below only
        // supports lookups by cache key.
        if (!mMemoryCacheAvailable.get()) {
            result = mMetadataProvider.query(query);
        } else {
            if (query.getCacheKeyFilter() == null) {
                throw new IllegalArgumentException(
                    "The query must have at least one constraint filter.");
            }
            result = new CacheQueryResult();

            ImageDataRecord cachedImg = null;

            // mImages and mRecords are read under separate locks, so a concurrent change may show
            // in one and not the other.
            synchronized (mImages) {
                cachedImg = mImages.get(query.getCacheKeyFilter());
            }

            boolean hasThumbnails = false;
            synchronized (mRecords) {
                final List<ThumbnailRecord> ltr = mRecords.get(query.getCacheKeyFilter());

                hasThumbnails = ltr != null && !ltr.isEmpty();

                if (hasThumbnails) {
                    // The image description comes from the first thumbnail's image record. A local
                    // file path is only known when the image is also in mImages.
                    final ImageRecord img = ltr.get(0).getImageRecord();

				    String localPath = null;

                    if (cachedImg != null) {
                        localPath = cachedImg.getFile();
                    }

	                final CacheQueryResult.ImageDescription idesc =
							new CacheQueryResult.ImageDescription(img.getUri(), img.getKey(), localPath,
									             img.getWidth(),
									             img.getHeight());

                    result.addImage(idesc);

                    for (ThumbnailRecord r : ltr) {
						idesc.addThumbnail(new CacheQueryResult.Thumbnail(r.getWidth(), r.getHeight(),
												         r.getQuality(),
											             r.getFile()));
					}
                }
			}

            // An image with no thumbnails is still reported if its data is cached.
            if (!hasThumbnails && cachedImg != null) {
                final ImageRecord img = cachedImg.getImageRecord();
				String localPath = cachedImg.getFile();

				final CacheQueryResult.ImageDescription idesc =
						new CacheQueryResult.ImageDescription(img.getUri(), img.getKey(), localPath,
								             img.getWidth(), img.getHeight());

                result.addImage(idesc);
            }
        }
        return result;
    }

	@Override
    public synchronized void open() throws PicnicException {
        // Only the first open does real work. If doOpen throws, the count stays unchanged.
        if (mUseCount == 0) {
	        doOpen();
        }
        ++mUseCount;
    }

    @Override
    public ThumbnailReadLock lock(ThumbnailRecord record) throws PicnicException {
        return mThumbnailReader.lock(record);
    }

	@Override
    public synchronized void close() {
        // Resources are released only when the last user closes. Background tasks hold their own
        // count through keepOpen, so they finish before this happens.
        --mUseCount;

        if (mUseCount == 0) {

	        mMetadataProvider.close();
	        mThumbnailReader.close();
	        mAllThumbnailMetadata.close();
	        mAllImageMetadata.close();

	        synchronized (mAreas) {
	            for (ThumbnailCacheAndConfig tcac : mAreas.values()) {
	                tcac.mArea.close();
	            }
	        }

	        synchronized (mDomains) {
	            for (ImageCacheDomain dom : mDomains.values()) {
	                dom.close();
	            }
	        }

	        // After the looper quits, pending last-access updates are no longer written.
	        final Looper looper = mUsageUpdateThread.getLooper();

	        if (looper != null) {
	            looper.quit();
	        }

	        // doOpen creates a new executor if this one has been shut down.
	        mBackgroundExecutor.shutdownNow();
        }
    }

	@Override
    public void remove(String key) throws PicnicException {
		if (mReadOnly) {
			throw new PicnicException(new ErrorInfo(
				ErrorInfo.ErrorTypes.IO_ERROR, "The cache is read-only."));
		}

        // Areas and domains are locked one after the other, never both at once.
        synchronized (mAreas) {
            for (ThumbnailCacheAndConfig tcac : mAreas.values()) {
	            tcac.mArea.remove(key);
	        }
        }

        synchronized (mDomains) {
	        for (ImageCacheDomain dom : mDomains.values()) {
	            dom.remove(key);
	        }
        }
    }

	@Override
    public void flush() {
        synchronized (mAreas) {
	        for (ThumbnailCacheAndConfig tcac : mAreas.values()) {
	            tcac.mArea.flush();
	        }
        }

        synchronized (mDomains) {
	        for (ImageCacheDomain dom : mDomains.values()) {
	            dom.flush();
	        }
        }
    }

	@Override
    public void purge() throws PicnicException {
		if (mReadOnly) {
			throw new PicnicException(new ErrorInfo(
				ErrorInfo.ErrorTypes.IO_ERROR, "The cache is read-only."));
		}

		// The memory index is cleared first. The area and domain purges then notify onPurge, which
		// only has to prune what remains.
		synchronized (mRecords) {
			mRecords.clear();
		}

		synchronized (mImages) {
			mImages.clear();
		}

        synchronized (mAreas) {
            for (ThumbnailCacheAndConfig tcac : mAreas.values()) {
	            tcac.mArea.purge();
	        }
        }

        synchronized (mDomains) {
	        for (ImageCacheDomain dom : mDomains.values()) {
	            dom.purge();
	        }
        }
    }

	@Override
    public boolean canRemove(ImageCacheDomain domain, ImageDataRecord record) {
		// This cache never vetoes a removal.
		return true;
	}

	@Override
    public void onRemove(ImageCacheDomain domain, ImageDataRecord img) {
		final String domainName = domain.getDomainName();

		if (mMemoryCacheAvailable.get()) {
	        synchronized (mImages) {
		        final String key = img.getImageRecord().getKey();
		        final ImageDataRecord record = mImages.get(key);

		        if (record != null) {
		            // mImages holds one record per key, so it is dropped only when it belongs to
		            // the domain doing the removal.
		            if (record.getDomain().equals(domainName)) {
			            mImages.remove(key);
		            }
		        }
	        }
        }
	}

	@Override
    public void onAdd(ImageCacheDomain domain, ImageDataRecord img) {
		if (mMemoryCacheAvailable.get()) {
	        synchronized (mImages) {
	            // A later add for the same key replaces the earlier record, whatever its domain.
	            mImages.put(img.getImageRecord().getKey(), img);
	        }
        }
	}

	@Override
    public boolean canRemoveThumbnail(ReadWriteThumbnailArea area, ThumbnailRecord record) {
		return true;
	}

	@Override
    public void removeThumbnails(String key) throws PicnicException {
		if (mReadOnly) {
			throw new PicnicException(new ErrorInfo(
				ErrorInfo.ErrorTypes.IO_ERROR, "The cache is read-only."));
		}

        synchronized (mAreas) {
	        for (ThumbnailCacheAndConfig tcac : mAreas.values()) {
	            tcac.mArea.remove(key);
	        }
        }
    }

	@Override
    public void onRemove(ReadWriteThumbnailArea area, ThumbnailRecord record) {
		if (mMemoryCacheAvailable.get()) {
	        synchronized (mRecords) {
	            final String key = record.getImageRecord().getKey();
	            final List<ThumbnailRecord> records = mRecords.get(key);

	            if (records != null) {
		            for (int i = 0; i < records.size(); i++) {
		                // Records are matched by file path, and only the first match is removed.
		                if (records.get(i).getFile().equals(record.getFile())) {
			                records.remove(i);
			                break;
		                }
		            }

		            // Empty lists are removed so lookups see null rather than an empty entry.
		            if (records.isEmpty()) {
			            mRecords.remove(key);
		            }
	            }
	        }
        }
	}

	@Override
    public void onAdd(ReadWriteThumbnailArea area, ThumbnailRecord record) {
        if (mMemoryCacheAvailable.get()) {
	        synchronized (mRecords) {
	            final String key = record.getImageRecord().getKey();
	            List<ThumbnailRecord> records = mRecords.get(key);

	            if (records == null) {
		            records = new ArrayList<ThumbnailRecord>();
		            mRecords.put(key, records);
	            }
	            records.add(record);
	        }
        }
    }

	@Override
    public void onPurge(ReadWriteThumbnailArea area) {
		if (mMemoryCacheAvailable.get()) {
	        final String areaName = area.getAreaName();
	        final ArrayList<String> removed = new ArrayList<String>();

	        synchronized (mRecords) {
	            for (Map.Entry<String, List<ThumbnailRecord>> recordEntry : mRecords.entrySet()) {
		            final List<ThumbnailRecord> records = recordEntry.getValue();

		            // The index only advances when nothing was removed, because remove(i) shifts
		            // the next element into slot i.
		            for (int i = 0; i < records.size();) {
		                if (records.get(i).getArea().equals(areaName)) {
			                records.remove(i);
		                } else {
			                i++;
		                }
		            }

		            if (records.isEmpty()) {
		                removed.add(recordEntry.getKey());
		            }
	            }

	            // Keys are removed after the loop, because removing them from mRecords during the
	            // entrySet iteration would throw ConcurrentModificationException.
	            for (String key : removed) {
		            mRecords.remove(key);
	            }
	        }
        }
	}

	@Override
    public void onPurge(ImageCacheDomain domain) {
		final String domainName = domain.getDomainName();
		final ArrayList<String> removed = new ArrayList<String>();

		synchronized (mImages) {
			for(ImageDataRecord img : mImages.values()) {
				if (img.getDomain().equals(domainName)) {
					removed.add(img.getImageRecord().getKey());
				}
			}

			for (String key : removed) {
				mImages.remove(key);
			}
		}
	}

	@Override
    public String getAreaName() {
		return null;
	}

    @Override
	public boolean isInMemory() {
		return mMemoryCacheAvailable.get();
	}

    @Override
    public Collection<String> getImageDomainNames() {
	    synchronized (mDomains) {
	        // Copies are returned so callers can iterate without holding the lock.
	        return new ArrayList<String>(mDomains.keySet());
	    }
    }

	@Override
    public Collection<String> getThumbnailAreaNames() {
	    synchronized (mAreas) {
	        return new ArrayList<String>(mAreas.keySet());
	    }
    }

	@Override
    public boolean isReadOnly() {
		return mReadOnly;
	}

    /**
     * @see #mUsageUpdateThread
     */
    private void updateQueuedUsage() {
        // keepOpen raises the use count so a concurrent close() cannot release the metadata store
        // mid-write; the close() below balances it.
        if (keepOpen()) {
            ThreadUtil.setAsBackgroundThread();

            synchronized (mTmpRecords) {
	            try {
		            // Records are moved to mTmpRecords so the database write happens without
		            // holding mUsageUpdates, and updateLastAccess callers are not blocked
		            // meanwhile.
		            synchronized (mUsageUpdates) {
		                for (ThumbnailRecord record : mUsageUpdates) {
			                mTmpRecords.add(record);
		                }
		                mUsageUpdates.clear();
	                }

	                if (!mTmpRecords.isEmpty()) {
	                    try {
		                    mAllThumbnailMetadata.updateLastAccess(mTmpRecords);
	                    } catch (PicnicException e) {
		                    // Any LRU member will get extra life time.
	                    }
                    }
	                close();
	            } finally {
	                mTmpRecords.clear();
	            }
            }
        }
    }

    /**
     * Opens the metadata provider, areas and domains, and starts loading
     * the memory index in the background if it is enabled.
     * @throws PicnicException if the cache could not be opened.
     */
    private void doOpen() throws PicnicException {
	    // The provider is opened before the metadata areas and the cache areas and domains.
	    mMetadataProvider.open();
	    mThumbnailReader.open();
	    mAllThumbnailMetadata.open();
	    mAllImageMetadata.open();

	    synchronized (mAreas) {
	        for (ThumbnailCacheAndConfig tcac : mAreas.values()) {
	            tcac.mArea.open();
	        }
	    }

	    synchronized (mDomains) {
	        for (ImageCacheDomain dom : mDomains.values()) {
	            dom.open();
	        }
	    }

	    if (mUseMemoryIndex) {
	        // close() shuts the executor down, and a shut-down executor rejects new tasks, so a
	        // reopen needs a fresh one.
	        if (mBackgroundExecutor.isShutdown()) {
	            mBackgroundExecutor = new ScheduledThreadPoolExecutor(1);
	        }

	        mBackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					list();
				}
			});
        }
    }

    /**
     * Lists all cached entries into memory.
     */
    private void list() {
        // If the cache was closed before this task ran, nothing is loaded and the index stays
        // unavailable.
        if (keepOpen()) {
            ThreadUtil.setAsBackgroundThread();

            int tries = 0;
            boolean success = false;
            // Up to 5 attempts. Only DATABASE_LOCKED_ERROR is retried; any other error ends the
            // loop at once.
            while (tries < NUM_CACHE_LIST_RETRIES && !success) {
	            try {
		            synchronized (mRecords) {
		                mRecords.clear();
		                final List<ThumbnailRecord> records = mAllThumbnailMetadata.list();

		                if (records != null) {
		                    for (ThumbnailRecord r : records) {
		                        final String key = r.getRecordKey();
		                        List<ThumbnailRecord> l = mRecords.get(key);

		                        if (l == null) {
		                            l = new ArrayList<ThumbnailRecord>();
		                            mRecords.put(key, l);
		                        }
		                        l.add(r);
		                    }
		                    success = true;
		                }
		            }

		            // Image records are loaded only after the thumbnail list succeeded. Success
		            // requires both lists.
		            if (success) {
				        synchronized (mImages) {
				        	final List<ImageDataRecord> images = mAllImageMetadata.list();

				        	if (images != null) {
				        		for (ImageDataRecord img : images) {
				        			mImages.put(img.getImageRecord().getKey(), img);
				        		}
				        		success = true;
				        	} else {
				        		success = false;
				        	}
				        }
		            }
	            } catch (PicnicException e) {
	                success = false;
	                if (e.getError().getErrorType() !=
	                    ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR) {
		                break;
	                }
	            }
	            tries++;
            }

            // The index is published only after a full load. Until then, onAdd and onRemove ignore
            // changes and lookups go to the metadata store.
            if (success) {
                mMemoryCacheAvailable.set(true);
            }

            // Balances the use count taken by keepOpen.
            close();
        }
    }

	/**
	 * Function to keep the cache open from a background operation.
	 * @return true if there was previous use of this cache and as such if the cache could be kept
	 *         in scope, false if it should be treated as closed.
	 */
	private boolean keepOpen() {
		boolean keep;
		synchronized (this) {
    	    synchronized (this) {
                // The count is raised only while the cache is still open, so background work never
                // reopens a closed cache. A caller that gets true must call close().
                keep = (mUseCount > 0);
                if (keep) {
	                ++mUseCount;
                }
    	    }
        }
		return keep;
	}

    /**
     * Container for a thumbnail cache area and its cache space configuration.
     */
    private static class ThumbnailCacheAndConfig implements Comparable<ThumbnailCacheAndConfig> {
        /** The cache area. */
        private ReadWriteThumbnailArea mArea;
        /** The cache configuration. */
        private ImageCacheSpace mConfig;

        /**
         * Creates a new instance.
         * @param area the cache area.
         * @param conf the cache configuration.
         */
        public ThumbnailCacheAndConfig(ReadWriteThumbnailArea area, ImageCacheSpace conf) {
            mArea = area;
            mConfig = conf;
        }

        @Override
        public int compareTo(ThumbnailCacheAndConfig another) {
            final Size mySize = mConfig.getSize();
            final Size hisSize = another.mConfig.getSize();
            int v = 1;

            // Areas without a size sort before every sized area. Sized areas compare by pixel
            // count: 100x100 (10000) against 200x150 (30000) gives -20000, so the smaller one
            // comes first.
            if (hisSize == null) {
                v = 1;
            } else if (mySize == null) {
                v = -1;
            } else {
                final int area = mySize.mWidth * mySize.mHeight;
                final int anotherArea = hisSize.mWidth * hisSize.mHeight;

                v = area - anotherArea;
            }
            return v;
        }
    }

    /**
     * Worker handler used to synchronize requests to this cache.
     */
    private static class UsageUpdateHandler extends Handler {
        /** A weak reference to the cache that owns the handler. */
        private WeakReference<DefaultFileImageCache> mRef;

        /**
         * Creates a new instance.
         * @param looper the looper used for handling requests.
         * @param c the cache owning/using this handler.
         */
        public UsageUpdateHandler(Looper looper, DefaultFileImageCache c) {
            super(looper);
            // A weak reference keeps queued messages from holding the cache in memory. Messages
            // that arrive after it is collected are dropped.
            mRef = new WeakReference<DefaultFileImageCache>(c);
        }

        @Override
        public void handleMessage(Message msg) {
            final DefaultFileImageCache c = mRef.get();

            if (c != null) {
                c.updateQueuedUsage();
            }
        }
    }
}
