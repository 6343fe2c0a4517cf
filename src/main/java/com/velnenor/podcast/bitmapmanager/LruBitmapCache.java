/*
 * Keeps decoded bitmaps in memory keyed by a numeric id, bounded by their total byte size, with
 * the least recently used entries evicted first. Each entry also records its source Uri string and
 * an optional ICacheRemovable. When an entry is evicted for space, the removable is told the key
 * and the bitmap is recycled, while clear(uri) drops every entry whose Uri matches.
 */
package com.velnenor.podcast.bitmapmanager;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.Iterator;
import java.util.Map;

public class LruBitmapCache implements IBitmapCache {

    private final LruCache<Long, CacheInfo> mCache;

    /**
     * maxCacheSize is measured in bytes, because sizeOf reports each entry's size in bytes.
     */
    public LruBitmapCache(int maxCacheSize) {
        mCache = new LruCache<Long, CacheInfo>(maxCacheSize) {

            @Override
            protected int sizeOf(Long key, CacheInfo value) {
                // Bytes per row times the number of rows; for example a 100x100 ARGB_8888 bitmap
                // has 400-byte rows, so it counts as 40,000 bytes.
                return value.mImage.getRowBytes() * value.mImage.getHeight();
            }

            @Override
            protected void entryRemoved(
                    boolean evicted, Long key, CacheInfo oldValue, CacheInfo newValue) {
                // Only evictions, including those from clearAll's evictAll, recycle the bitmap; an
                // explicit remove in clear, or a put that replaces an existing id, leaves the
                // bitmap unrecycled and the removable uncalled.
                if (evicted && oldValue != null) {
                    if (oldValue.mCacheRemovable != null) {
                        oldValue.mCacheRemovable.remove(key);
                    }
                    oldValue.mImage.recycle();
                }
            }
        };
    }

    @Override
    public Bitmap get(long id) {
        Bitmap ret = null;
        CacheInfo info = mCache.get(id);
        if (info != null) {
            ret = info.mImage;
        }
        return ret;
    }

    @Override
    public void put(String uri, long id, Bitmap bitmap, ICacheRemovable cacheRemovable) {
        final CacheInfo info = new CacheInfo(bitmap, cacheRemovable, uri);
        mCache.put(id, info);
    }

    public void clearAll() {
        mCache.evictAll();
    }

    @Override
    public void clear(String uri) {
        if (TextUtils.isEmpty(uri)) {
            throw new IllegalArgumentException("null uri is not allowed");
        }

        // Iterating a snapshot lets entries be removed from the live cache during the loop; an
        // entry stored with a null Uri never matches.
        final Map<Long, CacheInfo> map = mCache.snapshot();
        final Iterator<Map.Entry<Long, CacheInfo>> ite = map.entrySet().iterator();
        while (ite.hasNext()) {
            final Map.Entry<Long, CacheInfo> entry = ite.next();
            final Long key = entry.getKey();
            final CacheInfo info = entry.getValue();
            if (uri.equals(info.mUri)) {
                mCache.remove(key);
            }
        }
    }

    private static class CacheInfo {
        private final String mUri;

        private final Bitmap mImage;

        private final ICacheRemovable mCacheRemovable;

        private CacheInfo(Bitmap image, ICacheRemovable cacheRemovable, String uri) {
            mImage = image;
            mCacheRemovable = cacheRemovable;
            mUri = uri;
        }
    }

}
