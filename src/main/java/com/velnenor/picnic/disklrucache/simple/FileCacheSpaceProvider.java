/*
 * Keeps image, thumbnail and image-data metadata as typed records in one NoSqlFile, answers cache
 * queries from them, and decodes stored bytes back into record objects as the file's RecordReader.
 * Callers pair open() and close(), which are counted, and changes run between beginTransaction()
 * and endTransaction(), which hold a fair reentrant lock and then the file's own lock. Thumbnail
 * and image-data records share their key with a parent image record; the parent is written only
 * when dirty and deleted once no child with its key remains. Scratch lists are reused through a
 * small pool, and last-access sorting and timestamp updates share one monitor per record kind.
 */
package com.velnenor.picnic.disklrucache.simple;

import android.content.Context;
import android.os.Environment;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlFile;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.RecordReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The central class for the file based backend of picnic.
 * Contains the logic for interfacing with the NoSqlFile implementation to act as cache and metadata provider.
 */
class FileCacheSpaceProvider implements CacheMetadataProvider, RecordReader {
    /**
     * Type codes passed to NoSqlFile list/getFirst and switched on in read(); an image record (1)
     * is the parent of thumbnail (2) and image-data (3) records stored under the same key.
     */
    public static final int TYPE_IMAGE_RECORD = 1;
    public static final int TYPE_THUMBNAIL_RECORD = 2;
    public static final int TYPE_IMAGE_DATA_RECORD = 3;

    /**
     * Volatile so the instance installed by doOpen is seen by methods that read it without mLock;
     * set to null when the last close() succeeds.
     */
    private volatile NoSqlFile mNoSqlFile;
    private final boolean mReadOnly;
    private final Context mContext;
    private final String mDbName;
    /**
     * Either given to the file constructor or picked anew by selectDbFile on each doOpen when a
     * context is present.
     */
    private volatile File mDbFile;
    /**
     * Number of open() calls not yet matched by close(); changed only while mLock is held.
     */
    private int mOpenCount;
    /**
     * Scratch lists used as a stack by getPooledList/poolList, guarded by synchronizing on this
     * list itself.
     */
    private final List<ArrayList<NoSqlRecord>> mTmpRecords = new ArrayList<ArrayList<NoSqlRecord>>();
    /**
     * Fair lock taken by open, close and transactions; because it is reentrant, a transaction can
     * call a method that begins another, as putThumbnail does when it deletes the replaced record.
     */
    private final Lock mLock;
    private final LruComparator mLruComparator = new LruComparator();
    /**
     * Held while sorting thumbnails by access time and while stamping a thumbnail, so a timestamp
     * does not change during a sort.
     */
    private final Object mThumbLruSyncLock = new Object();
    /**
     * Same role as mThumbLruSyncLock, for image-data records.
     */
    private final Object mImageLruSyncLock = new Object();

    /**
     * FileCacheSpaceProvider constructor
     * @param file file where database is situated
     * @param readOnly true if this database is open only for reading
     */
    public FileCacheSpaceProvider(File file, boolean readOnly) {
        // Without a context, doOpen uses this file as given and never chooses a storage directory.
        mLock = new ReentrantLock(true);
        mContext = null;
        mDbName = null;
        mDbFile = file;
        mReadOnly = readOnly;
    }

    /**
     *
     * @param name name of database file
     * @param ctx context to use for creating database file
     * @param readOnly true if this database is open only for reading
     */
    public FileCacheSpaceProvider(String name, Context ctx, boolean readOnly) {
        // mDbFile stays null until doOpen joins mDbName to a cache directory picked by
        // selectDbFile.
        mLock = new ReentrantLock(true);
        mContext = ctx;
        mReadOnly = readOnly;
        mDbName = name;
        mDbFile = null;
    }

    /**
     * Starts a transaction
     */
    public void beginTransaction() throws PicnicException {
        // The thread lock stays held until endTransaction, so every begin must be matched by an
        // end on the same thread; each reentrant hold must be released.
        lock();
        try {
          // If locking the file throws IOException, the file is reopened once and the lock
          // retried; on either later failure the thread lock is released before throwing, so the
          // caller does not keep it.
          mNoSqlFile.lock();
        } catch(final IOException e) {
          try {
            doOpen();
          } catch(final IOException e2) {
              unlock();
              throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "beginTransaction", e2));
          }
          try {
              mNoSqlFile.lock();
          } catch(final IOException e2) {
              unlock();
              throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "beginTransaction", e2));
          }
        }
    }

    /**
     * Ends a transaction
     */
    public void endTransaction() throws PicnicException {
      try {
        // The file lock is released first, and the thread lock is released whether or not that
        // succeeds.
        mNoSqlFile.unlock();
      } catch(final IOException e) {
          unlock();
          throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "beginTransaction", e));
      }
      unlock();
    }

    @Override
    public ImageMetadataDomain createImageDomain(String name) {
        // The domain object is given this provider and the domain name.
        return new FileImageMetadataDomain(this, name);
    }

    @Override
    public ThumbnailMetadataArea createThumbnailArea(String name) {
        // The area object is given this provider and the area name.
        return new FileThumbnailMetadataArea(this, name);
    }

    @Override
    public CacheQueryResult query(CacheQuery query) throws PicnicException {
      // First build the value list.
      // We use the tmp list for storing all images so we can save the thumb records in that list instead of creating a new one.
      final ArrayList<NoSqlRecord> tmpList = getPooledList();
      // A null filter lists every record of a type; otherwise only records stored under that key
      // are listed.
      String key = query.getCacheKeyFilter();
      tmpList.clear();
      if(key == null)
        mNoSqlFile.list(TYPE_IMAGE_RECORD, tmpList);
      else
        mNoSqlFile.list(TYPE_IMAGE_RECORD, key, tmpList);
      // Descriptions are keyed by record key so each thumbnail can be joined to its image in one
      // pass; a thumbnail whose key has no listed image record is left out.
      final Map<String,CacheQueryResult.ImageDescription> map = new HashMap<String, CacheQueryResult.ImageDescription>();
      for(NoSqlRecord nsr : tmpList) {
        final FileImageRecord r = (FileImageRecord)nsr;
        // The path comes from the first image-data record for the key and is null when the image
        // has only thumbnails.
        final FileImageDataRecord d = (FileImageDataRecord)mNoSqlFile.getFirst(TYPE_IMAGE_DATA_RECORD, r.getKey());
        String path = null;
        if(d != null)
          path = d.getFile();
        final CacheQueryResult.ImageDescription desc = new CacheQueryResult.ImageDescription(r.getUri(), r.getKey(), path, r.getWidth(), r.getHeight());
        map.put(r.getKey(), desc);
      }
      // Now it's time to add all the thumbs.
      tmpList.clear();
      if(key == null)
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmpList);
      else
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, key, tmpList);
     // The same pooled list is reused for the thumbnails after being cleared.
     for(NoSqlRecord nsr : tmpList) {
       final FileThumbnailRecord r = (FileThumbnailRecord)nsr;
        final CacheQueryResult.ImageDescription desc = map.get(r.getRecordKey());
        if(desc != null) {
          final CacheQueryResult.Thumbnail t = new CacheQueryResult.Thumbnail(r.getWidth(), r.getHeight(), r.getQuality(), r.getFile());
          desc.addThumbnail(t);
        }
      }
      // Images are added in HashMap iteration order, so the order of the result is not defined.
      final CacheQueryResult result = new CacheQueryResult();
      for(Iterator<CacheQueryResult.ImageDescription> it = map.values().iterator(); it.hasNext();) {
        final CacheQueryResult.ImageDescription desc = it.next();
        result.addImage(desc);
      }
      poolList(tmpList);
      return result;
    }

    @Override
    public boolean isInMemory() {
        return true;
    }

    @Override
    public NoSqlRecord read(String key, int recordType, ByteBuffer record) {
        NoSqlRecord ret = null;
        switch (recordType) {
          case TYPE_IMAGE_RECORD:
            ret = readImageRecord(key, record);
            break;
          case TYPE_THUMBNAIL_RECORD:
            ret = readThumbnailRecord(key, record);
            break;
          case TYPE_IMAGE_DATA_RECORD:
            ret = readImageDataRecord(key, record);
            break;
        }
        return ret;
    }

    @Override
    public void open() throws PicnicException {
        // Only open the NoSQL file when necessary.
        lock();
        try {
          // Only the first open() creates the NoSqlFile; if doOpen fails the count is not raised,
          // so a later open() tries again.
          if(this.mOpenCount == 0) {
            try {
              doOpen();
            } catch(final IOException e) {
              throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Creating cache database", e));
            }
          }
          ++this.mOpenCount;
        } finally {
          unlock();
        }
    }

    @Override
    public void close() {
        // We keep track on nested calls to open()/close() so
        // we don't actually close the NoSql file until close() has
        // been called as many times as open().
        lock();
        try {
          // The file is closed only when the count falls to zero; if closing throws, the field
          // keeps the old instance.
          mOpenCount--;
          if(mOpenCount == 0) {
            try {
                mNoSqlFile.close();
                mNoSqlFile = null;
            } catch(final IOException e) {
            }
          }
        } finally {
            unlock();
        }
    }

    /**
     * Stamps the current wall-clock time as the last access, which getOldestThumbnails sorts on.
     */
    public void updateLastAccess(FileThumbnailRecord record) throws PicnicException {
        try {
            synchronized (mThumbLruSyncLock) {
                mNoSqlFile.updateTimestamp(record, System.currentTimeMillis());
            }
        } catch(final IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "LRU update of thumbnail", e));
        }
    }

    /**
     * Matching records are gathered first and then each is deleted in its own transaction; a null
     * area removes the thumbnails of every area for the key.
     */
    public void deleteThumbnails(String area, String key) throws PicnicException {
        final ArrayList<FileThumbnailRecord> toRemove = new ArrayList<FileThumbnailRecord>();
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        tmplist.clear();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, key, tmplist);
        for(NoSqlRecord nsr : tmplist) {
            final FileThumbnailRecord r = (FileThumbnailRecord)nsr;
            if(area == null || r.getArea().equals(area))
                toRemove.add(r);
        }
        for(FileThumbnailRecord r : toRemove)
            deleteThumbnail(r);
        poolList(tmplist);
    }

    /**
     * Inside one transaction the thumbnail is deleted and then, using the key read beforehand, its
     * parent image record is removed if nothing else refers to it.
     */
    public void deleteThumbnail(FileThumbnailRecord record) throws PicnicException {
        beginTransaction();
        try {
            removeThumbnail(record);
            try {
                String key = record.getRecordKey();
                mNoSqlFile.delete(record);
                checkImageRecord(key);
            } catch(final IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Deleting thumbnail.", e));
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Returns up to maxNumImages thumbnails, least recently accessed first; for access times 30,
     * 10 and 20 with a null area and a maximum of 2, the result is the records stamped 10 and 20.
     */
    public List<CachedImage> getOldestThumbnails(String area, int maxNumImages) {
        final List<CachedImage> result = new ArrayList<CachedImage>();

        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        // The list starts empty because poolList clears every list before pooling it.
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);

        synchronized (mThumbLruSyncLock) {
            Collections.sort(tmplist, mLruComparator);
        }

        // The area filter runs after sorting, so only matching records count towards the maximum;
        // a maximum of zero or less gives an empty list.
        for(int i = 0; i < tmplist.size() && result.size() < maxNumImages; ++i) {
            final FileThumbnailRecord r = (FileThumbnailRecord)tmplist.get(i);
            if(area == null || r.getArea().equals(area))
                result.add(r);
        }

        poolList(tmplist);
        return result;
    }

    public void flushThumbnails(String name) {
        // Flushes the whole file; the area name is not used.
        mNoSqlFile.flush();
    }

    public void purgeThumbnails(String area) throws PicnicException {
        // Each thumbnail is deleted in its own transaction, so a failure part way leaves the
        // earlier deletions in place.
        List<ThumbnailRecord> toRemove = listThumbnails(area);
        for(ThumbnailRecord r : toRemove)
            deleteThumbnail((FileThumbnailRecord)r);
    }

    /**
     * Returns the record for the key whose width, height and quality all equal the requested ones
     * within the area, or null.
     */
    public FileThumbnailRecord getThumbnail(String area, ThumbnailWriteValue writeValue) {
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, writeValue.getKey(), tmplist);
        final FileThumbnailRecord ret = find(writeValue, tmplist, area);
        poolList(tmplist);
        return ret;
    }

    /**
     * Within one transaction the parent image record is reused or created, the new thumbnail is
     * written, and then any earlier thumbnail with the same size, quality and area is deleted.
     */
    public ThumbnailRecord putThumbnail(String area, ThumbnailWriteValue metadata, String fileName, long fileSize, Map<String, String> params) throws PicnicException {
        beginTransaction();
        FileThumbnailRecord record = null;
        try {
          final int sw = metadata.getSourceWidth();
          final int sh = metadata.getSourceHeight();
          final String uri = metadata.getUri();
          final String mime = metadata.getSourceMimeType();
          final String key = metadata.getKey();
          FileImageRecord imgRecord = (FileImageRecord)mNoSqlFile.getFirst(TYPE_IMAGE_RECORD, key);
          if(imgRecord != null) {
              imgRecord.update(uri, mime, sw, sh);
          } else {
              imgRecord = new FileImageRecord(key, uri, mime, sw, sh);
          }
          // Source metadata entries are copied into the caller's params map, replacing entries
          // with the same keys.
          if(metadata != null && params != null && metadata.getSourceMetadata() != null)
              params.putAll(metadata.getSourceMetadata());
          record = new FileThumbnailRecord(imgRecord, metadata.getWidth(),
                  metadata.getHeight(), metadata.getQuality(),
                  fileName, fileSize, 0L, area, params);

          // Looked up before writing, so the match is the record being replaced and not the new
          // one, which has the same size, quality and area.
          FileThumbnailRecord oldRecord = getThumbnail(area, metadata);

          addThumbnail(record);
          // Writes the parent first if it changed, then the thumbnail; because the old record is
          // deleted only after this, checkImageRecord still finds the new thumbnail and keeps the
          // parent.
          write(record);

          if(oldRecord != null) {
              deleteThumbnail(oldRecord);
          }
        } finally {
            endTransaction();
        }

        return record;
    }

    /**
     * Among the key's thumbnails in the area, keeps each one the search value accepts, replacing
     * the current choice whenever isBetter prefers the new one; null if none is accepted.
     */
    public ThumbnailRecord findThumbnail(String area, ThumbnailSearchValue value) {
        ThumbnailRecord result = null;
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, value.getKey(), tmplist);
        for(NoSqlRecord nsr : tmplist) {
            final FileThumbnailRecord tr = (FileThumbnailRecord)nsr;
            if(area != null) {
              if(!tr.getArea().equals(area))
                continue;
            }
            if(value.accepts(tr)) {
              if((result == null) || (value.isBetter(tr, result)))
                result = tr;
            }
        }
        poolList(tmplist);
        return result;
    }

    /**
     * Sums the sizes of the area's thumbnails, skipping records with no size; a null area sums
     * every area.
     */
    public long getTotalDiskSizeForThumbnails(String area) {
        long diskSize = 0;

        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);
        for(NoSqlRecord nsr : tmplist) {
            final FileThumbnailRecord r = (FileThumbnailRecord)nsr;
            if(area == null || r.getArea().equals(area)) {
                Long s = r.getSize();
                if(s != null) {
                    diskSize += s;
                }
            }
        }
        poolList(tmplist);
        return diskSize;
    }

    /**
     * Counts thumbnails in the area; a null area counts all of them.
     */
    public long getNumThumbnails(String area) {
      long count = 0;
      final ArrayList<NoSqlRecord> tmplist = getPooledList();
      mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);
      for(NoSqlRecord nsr : tmplist) {
        final FileThumbnailRecord r = (FileThumbnailRecord)nsr;
        if(area == null || r.getArea().equals(area))
            ++count;
      }
      poolList(tmplist);
      return count;
    }

    public List<ThumbnailRecord> listThumbnails(String area) {
      // A new list is returned so callers can keep it after the pooled list goes back to the pool.
      final List<ThumbnailRecord> result = new ArrayList<ThumbnailRecord>();
      final ArrayList<NoSqlRecord> tmplist = getPooledList();
      mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);
      for(final NoSqlRecord nsr : tmplist) {
        final FileThumbnailRecord r = (FileThumbnailRecord)nsr;
        if(area == null || r.getArea().equals(area))
            result.add(r);
      }
      poolList(tmplist);
      return result;
    }

    /**
     * Looks first among the key's thumbnails and then among its image-data records, matching the
     * end of the stored path against "/" plus the name, so "a.jpg" matches "/c/a.jpg" but not
     * "/c/ba.jpg".
     */
    public boolean fileExists(String key, String filename) {
        boolean found = false;
        final ArrayList<NoSqlRecord> tmpList = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, key, tmpList);
        for(final NoSqlRecord nsr : tmpList) {
          final FileThumbnailRecord ftr = (FileThumbnailRecord)nsr;
          if(ftr.getFile().endsWith("/" + filename)) {
              found = true;
              break;
          }
        }
        if(!found) {
          tmpList.clear();
          mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, key, tmpList);
          for(final NoSqlRecord nsr : tmpList) {
            final FileImageDataRecord dataRecord = (FileImageDataRecord)nsr;
            if(dataRecord.getFile().endsWith("/" + filename)) {
              found = true;
              break;
            }
          }
        }
        poolList(tmpList);
        return found;
    }

    /**
     * Same flow as putThumbnail for image data: reuse or create the parent, write the new data
     * record, then delete the earlier record for this domain and key, so the parent still has a
     * child when it is checked.
     */
    public void putImage(String domain, ImageWriteValue metadata, String filename, long filesize, Map<String, String> params) throws PicnicException {
        beginTransaction();
        try {
            final String key = metadata.getKey();
            final String uri = metadata.getUri();
            final String mimeType = metadata.getMimeType();
            final Long expiresAt = metadata.getExpiresAt();
            FileImageRecord imgRecord = (FileImageRecord)mNoSqlFile.getFirst(TYPE_IMAGE_RECORD, key);
            if(imgRecord != null) {
                // Unlike the thumbnail path, the domain is passed to the parent's update here.
                imgRecord.update(uri, mimeType, domain, metadata.getWidth(), metadata.getHeight());
            } else {
                imgRecord = new FileImageRecord(key, uri, mimeType, metadata.getWidth(), metadata.getHeight());
            }

            FileImageDataRecord record = new FileImageDataRecord(imgRecord, filename, expiresAt, filesize, domain, params);

            // Fetched before the new record is written, so it is the earlier record for this
            // domain and key.
            FileImageDataRecord oldRecord = getImage(domain, metadata.getKey());

            write(record);
            addImage(record);

            if(oldRecord != null) {
                deleteImage(oldRecord);
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Gathers the key's data records in the domain, a null domain matching all, and deletes each
     * in its own transaction.
     */
    public void deleteImage(String domain, String key) throws PicnicException {
        final ArrayList<FileImageDataRecord> toRemove = new ArrayList<FileImageDataRecord>();
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, key, tmplist);
        for(final NoSqlRecord nsr : tmplist) {
            final FileImageDataRecord r = (FileImageDataRecord)nsr;
            if(domain == null || r.getDomain().equals(domain))
                toRemove.add(r);
        }
        for(FileImageDataRecord r : toRemove) {
            deleteImage(r);
        }
        poolList(tmplist);
    }

    /**
     * Returns the first data record for the key in the domain, any domain when null, or null if
     * none.
     */
    public FileImageDataRecord getImage(String domain, String key) {
        FileImageDataRecord ret = null;
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, key, tmplist);
        for(final NoSqlRecord nsr : tmplist) {
          final FileImageDataRecord r = (FileImageDataRecord)nsr;
          if(domain == null || r.getDomain().equals(domain)) {
            ret = r;
            break;
          }
        }
        poolList(tmplist);
        return ret;
    }

    /**
     * Returns a new list of image-data records in the domain, or in every domain when null.
     */
    public List<ImageDataRecord> listImages(String domain) {
        final List<ImageDataRecord> result = new ArrayList<ImageDataRecord>();
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, tmplist);
        for(final NoSqlRecord nsr : tmplist) {
            final FileImageDataRecord r = (FileImageDataRecord)nsr;
            if(domain == null || r.getDomain().equals(domain))
                result.add(r);
        }
        poolList(tmplist);
        return result;
    }

    public void purgeImages(String domain) throws PicnicException {
        // Each record is deleted in its own transaction.
        List<ImageDataRecord> toRemove = listImages(domain);
        for(ImageDataRecord r : toRemove)
            deleteImage((FileImageDataRecord)r);
    }

    public void flushImages(String domain) {
        // Flushes the whole file; the domain name is not used.
        mNoSqlFile.flush();
    }

    /**
     * Sums the sizes of the domain's image-data records, skipping records with no size; a null
     * domain sums every domain.
     */
    public long getTotalDiskSizeForImages(String domain) {
        long diskSize = 0;
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, tmplist);
        for(final NoSqlRecord nsr : tmplist) {
            final FileImageDataRecord r = (FileImageDataRecord)nsr;
            if(domain == null || r.getDomain().equals(domain)) {
                Long s = r.getSize();
                if(s != null) {
                    diskSize += s;
                }
            }
        }
        poolList(tmplist);
        return diskSize;
    }

    /**
     * Same as getOldestThumbnails for image-data records, sorted under the image monitor; the
     * domain filter is applied after sorting.
     */
    public List<CachedImage> getOldestImages(String domain, int maxNumImages) {
        final List<CachedImage> result = new ArrayList<CachedImage>();
        final ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, tmplist);
        synchronized (mImageLruSyncLock) {
            Collections.sort(tmplist, mLruComparator);
        }
        for(int i = 0; i < tmplist.size() && result.size() < maxNumImages; ++i) {
            final FileImageDataRecord r = (FileImageDataRecord)tmplist.get(i);
            if(domain == null || r.getDomain().equals(domain))
                result.add(r);
        }
        poolList(tmplist);
        return result;
    }

    /**
     * Stamps the current wall-clock time as the record's last access, which getOldestImages sorts
     * on.
     */
    public void updateLastAccess(FileImageDataRecord record) throws PicnicException {
        try {
            synchronized (mImageLruSyncLock) {
                mNoSqlFile.updateTimestamp(record, System.currentTimeMillis());
            }
        } catch(final IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "LRU update of source image data", e));
        }
    }

  private void doOpen() throws IOException {
      // With a context, the chosen file replaces mDbFile. An existing file is reused, because createNewFile() only
      // creates it when absent.
      if(mContext != null)
        mDbFile = selectDbFile();
      mDbFile.createNewFile();
      // Any earlier instance is closed first, so the retry in beginTransaction replaces the file
      // instead of opening a second one beside it.
      if(mNoSqlFile != null) {
        mNoSqlFile.close();
        mNoSqlFile = null;
      }
      NoSqlFile noSqlFile = new NoSqlFile();
      // This provider is passed as the RecordReader, so the records the file loads are decoded by
      // read().
      noSqlFile.open(mDbFile, 6, this, this.mReadOnly);
      // Assigned only after open succeeds; if open throws, the field stays null because any
      // previous instance was already cleared.
      mNoSqlFile = noSqlFile;
    }

  /**
   * Tries the external cache directory when external storage is mounted or not removable, falls
   * back to the internal cache directory, and throws IOException if neither yields a file.
   */
  private File selectDbFile() throws IOException {
      // Do we have external storage?
      boolean isExternalMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      boolean isExternalBuiltIn = !Environment.isExternalStorageRemovable();
      File dbFile = null;
      // If we have external storage, try to use it.
      if(isExternalMounted || isExternalBuiltIn) {
        dbFile = selectDbFile(mContext.getExternalCacheDir());
      }
      // No external storage, or we failed to use that storage.
      // Try internal.
      if(dbFile == null) {
        dbFile = selectDbFile(mContext.getCacheDir());
      }
      if(dbFile == null)
        throw new IOException("Could not access database file.");
      return dbFile;
    }

  /**
   * A directory is accepted if the database file can be created in it or already exists there; a
   * null directory or an IOException while creating gives null.
   */
  private File selectDbFile(File dir) {
      File result = null;
      if(dir != null) {
        File trial = new File(dir, mDbName);
        // Use if able to create file in directory.
        boolean ok = true;
        try {
          trial.createNewFile();
        } catch (final IOException e) {
          ok = false;
        }
        if(ok)
          result = trial;
      }
      return result;
    }

  private void checkImageRecord(String key) throws IOException {
      // Remove the image record once neither thumbnails nor image data refer to it.
      NoSqlRecord remaining = mNoSqlFile.getFirst(TYPE_THUMBNAIL_RECORD, key);
      if(remaining == null) {
          remaining = mNoSqlFile.getFirst(TYPE_IMAGE_DATA_RECORD, key);
      }
      if(remaining == null) {
          final NoSqlRecord imageRecord = mNoSqlFile.getFirst(TYPE_IMAGE_RECORD, key);
          if(imageRecord != null) {
              mNoSqlFile.delete(imageRecord);
          }
      }
  }

  /**
   * Returns the first record whose width, height and quality equal the requested ones within the
   * area; a 100x100 request at quality 80 does not match a 100x100 record at quality 90.
   */
  private FileThumbnailRecord find(ThumbnailWriteValue metadata, List<NoSqlRecord> list, String area) {
    FileThumbnailRecord result = null;
    for(final NoSqlRecord nsr : list) {
      final FileThumbnailRecord record = (FileThumbnailRecord)nsr;
      // Exact match?
      if((metadata.getWidth() == record.getWidth()) && (metadata.getHeight() == record.getHeight())
       && (metadata.getQuality() == record.getQuality())) {
        if(area == null || record.getArea().equals(area)) {
          result = record;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Inside one transaction the data record is deleted and then its parent image record is removed
   * if no thumbnail or data record still uses the key.
   */
  private void deleteImage(FileImageDataRecord record) throws PicnicException {
      beginTransaction();
      try {
          removeImage(record);
          try {
              String key = record.getRecordKey();
              mNoSqlFile.delete(record);
              checkImageRecord(key);
          } catch(final IOException e) {
              throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Deleting thumbnail.", e));
          }
      } finally {
          endTransaction();
      }
    }

  /**
   * Image records are built from the bytes and key alone.
   */
  private FileImageRecord readImageRecord(final String key, final ByteBuffer record) {
      return new FileImageRecord(record, key);
    }

  private FileImageDataRecord readImageDataRecord(final String key, final ByteBuffer record) {
      // Image-data and thumbnail records are also given the current NoSqlFile.
      return new FileImageDataRecord(record, key, mNoSqlFile);
    }

  private FileThumbnailRecord readThumbnailRecord(final String key, final ByteBuffer record) {
      return new FileThumbnailRecord(record, key, mNoSqlFile);
    }

  /**
   * The parent image record is written before the child that refers to it.
   */
  private void write(FileImageDataRecord image) throws PicnicException {
      try {
          write(image.getImageRecord());
          mNoSqlFile.write(image);
      } catch(final IOException e) {
          throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Writing thumbnail.", e));
      }
    }

  private void write(FileThumbnailRecord record) throws PicnicException {
      try {
          write(record.getImageRecord());
          mNoSqlFile.write(record);
      } catch(final IOException e) {
          throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Writing thumbnail.", e));
      }
    }

  private void write(FileImageRecord record) throws PicnicException {
      try {
          // The parent is written only when clearDirty reports a pending change, so an unchanged
          // parent is not written again for each child.
          boolean dirty = record.clearDirty();
          if(dirty)
              mNoSqlFile.write(record);
      } catch(final IOException e) {
          throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Writing thumbnail.", e));
      }
    }

    private void lock() {
        mLock.lock();
    }

    private void unlock() {
        mLock.unlock();
    }

    private void addThumbnail(FileThumbnailRecord record) {
    }

    private void removeThumbnail(ThumbnailRecord record) {
    }

    private void addImage(ImageDataRecord record) {
    }

    private void removeImage(ImageDataRecord record) {
    }

    /**
     * Orders records by ascending last access time using comparisons rather than subtraction, so a
     * large gap between two long times cannot overflow the int result.
     */
    private static class LruComparator implements Comparator<NoSqlRecord> {
        @Override
        public int compare(NoSqlRecord lhs, NoSqlRecord rhs) {
            final long l = ((CachedImage)lhs).getLastAccessTime();
            final long r = ((CachedImage)rhs).getLastAccessTime();
            return l < r ? -1 : l > r ? 1 : 0;
        }
    }

    /**
     * Pops the most recently returned list, or makes a new one when the pool is empty; either way
     * the caller gets an empty list.
     */
    private ArrayList<NoSqlRecord> getPooledList() {
        // Use array list as stack, work from top to avoid copying.
        final ArrayList<NoSqlRecord> list;
        synchronized(mTmpRecords) {
            if(mTmpRecords.isEmpty())
                list = new ArrayList<NoSqlRecord>();
            else
                list = mTmpRecords.remove(mTmpRecords.size() - 1);
        }
        return list;
      }

      /**
       * Clears the list before pooling it so the next taker starts empty; the caller must stop
       * using the list once it is returned.
       */
      private void poolList(ArrayList<NoSqlRecord> list) {
        list.clear();
        synchronized(mTmpRecords) {
          mTmpRecords.add(list);
        }
      }
}
