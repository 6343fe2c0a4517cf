package com.velnenor.picnic.thumbnailcache;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.CacheDirectorySelectorFactory;
import com.velnenor.picnic.ContentCacheConfig;
import com.velnenor.picnic.DrmRecognizer;
import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.content.CachedContentResolver;
import com.velnenor.picnic.content.ContentUriCache;
import com.velnenor.picnic.content.ContentUriResolver;
import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.filestore.DefaultFileImageCache;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProviderFactory;
import com.velnenor.picnic.disklrucache.simple.FileCacheMetadataProviderFactory;
import com.velnenor.picnic.disklrucache.sqlite.DbCacheMetadataProviderFactory;
import com.velnenor.picnic.downloader.http.HttpDownloaderFactory;
import com.velnenor.picnic.imageio.ImageCacheIO;
import com.velnenor.picnic.imageio.ImageFileInput;
import com.velnenor.picnic.imageio.ImageIOFactory;
import com.velnenor.picnic.imageio.pools.DecodedImageImplCacheAndPool;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.imageio.pools.DecodedImageMemoryCache;
import com.velnenor.picnic.imageio.pools.ImageMemoryCacheAndPool;
import com.velnenor.picnic.util.BlockingMemoryLimiter;
import com.velnenor.picnic.util.DiskMonitor;
import com.velnenor.picnic.util.MemoryLimiter;
import com.velnenor.picnic.util.Size;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Main factory class to create a ImageCache implementation.
 * Contains defaults to create a thumbnail cache for several content sources.
 * You can start with the default configuration and modify it if needed.
 */
public class ImageCacheFactory {
    private static final String CACHE_PROVIDER_NAME = "picnic";

    private static final String THREAD_NAME = "ImageCacheImpl-controller thread";

    private static final int CACHE_WRITE_FULL_BEHAVIOR = 0;
    /**
     * 7200 seconds (two hours). Used only when no HttpCacheConfig is given.
     */
    private static final int DEFAULT_HTTP_EXPIRE_TIME = 60 * 60 * 2; // sec
    /**
     * 1800 seconds (30 minutes). Used only when no HttpCacheConfig is given.
     */
    private static final int MIN_HTTP_EXPIRE_TIME = 60 * 30; //seconds
    private static final boolean DEFAULT_HTTP_OFFLINE_MODE = false;
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes. Used only when no HttpCacheConfig is given.
     */
    private static final long MAX_HTTP_DISK_SIZE = 30 * 1024 * 1024; // 30 meg
    /**
     * Zero makes createDefaultContentCacheDomain return null. So without a ContentCacheConfig,
     * content data gets no disk cache domain.
     */
    private static final long MAX_CONTENT_DISK_SIZE = 0;

    private static final boolean DEFAULT_USE_MEMCACHED_INDEX = true;

    public static final String ONLINE_CACHE_NAME = "OnlineCache";
    public static final String CONTENT_CACHE_NAME = "ContentCache";

    private static final String CACHE_SUBDIR_PREFIX = "thumbnail-";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, passed to every ImageCacheImpl this factory builds.
     */
    private static final int MAX_CACHE_WRITE_MEMORY = 2 * 1024 * 1024;

    private static final int READ_THREAD_PRIORITY = 10;

    private static final int WRITE_THREAD_PRIORITY = 10;

    private static final int DOWNLOAD_THREADS = 4;

    private static final int DOWNLOADER_THREAD_PRIORITY = 10;

    /**
     * One static instance, shared by every factory built with the single-argument constructor.
     */
    private static final RequestOrder DEFAULT_REQUEST_READ_ORDER = RequestOrder.createStack();

    /**
     * Read only in the constructor, so it decides the pool type at construction time.
     */
    private static boolean USE_KITKAT_POOL = true;

    // default number of decoder threads that will run per source domain.
    private static final int DEFAULT_CORE_NUM_DECODER_THREADS_PER_DOMAIN = 4;
    private static final int DEFAULT_MAX_NUM_DECODER_THREADS_PER_DOMAIN = 4;

    /**
     * The volatile fields below are read when create or createDefaultCacheProvider runs. Changing
     * them later does not affect caches already built.
     */
    private volatile CacheMetadataProviderFactory mFactory = new DbCacheMetadataProviderFactory();

    private volatile int mCoreNumDecoderThreadsPerDomain = DEFAULT_CORE_NUM_DECODER_THREADS_PER_DOMAIN;
    private volatile int mMaxNumDecoderThreadsPerDomain = DEFAULT_MAX_NUM_DECODER_THREADS_PER_DOMAIN;

    private volatile CacheDirectorySelectorFactory mCacheDirSelector = new DefaultCacheDirectorySelectorFactory();
    private volatile ImageCache.TaskListener mOpenListener;

    private final ImageIOFactory mIOFactory;
    private final ImageCacheConfig mCacheConfig;
    private final RequestOrder mRequestReadOrder;
    private volatile DecodedImageMemoryCache mMemCache;
    private volatile DecodedImageImplMemoryPool mMemPool;

    /**
     * Constructor.
     *
     * All caches and pools will share the same ImageCacheConfig.
     *
     * @param cacheConfig the ImageCacheConfig which is used for memory pools and caches.
     * @param ordering defines in which order image reads will be given to work threads.
     */
    public ImageCacheFactory(ImageCacheConfig cacheConfig, RequestOrder ordering) {
        if (cacheConfig == null) {
            throw new IllegalArgumentException("CacheConfig may not be null.");
        }

        // Caps memory for parallel decoding. It is shared by every cache IO and file IO this
        // factory creates.
        final MemoryLimiter limiter = new BlockingMemoryLimiter(cacheConfig.getMaxParallelDecodingMemory());
        mIOFactory = new ImageIOFactory(ImageIOFactory.TYPE_DEFAULT, limiter);
        mCacheConfig = cacheConfig;
        // Unlike cacheConfig, ordering is not checked for null.
        mRequestReadOrder = ordering;

        DecodedImageMemoryCache memCache;
        DecodedImageImplMemoryPool memPool;
        // use the KitKat memory pool when available
        if (USE_KITKAT_POOL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImageMemoryCacheAndPool cachepool = new ImageMemoryCacheAndPool(mCacheConfig);
            memCache = cachepool;
            memPool = cachepool;
        } else {
            DecodedImageImplCacheAndPool cachepool = new DecodedImageImplCacheAndPool(mCacheConfig);
            memCache = cachepool;
            memPool = cachepool;
        }

        // With memory caching disabled the cache is null, and ImageCacheImpl receives null.
        if (cacheConfig.isMemoryCachingEnabled()) {
            mMemCache = memCache;
        } else {
            mMemCache = null;
        }
        mMemPool = memPool; // the pool is always enabled
    }

    /**
     * @see ImageCacheFactory#ImageCacheFactory(ImageCacheConfig, RequestOrder)
     * @param cacheConfig the ImageCacheConfig that will be used for all caches and pools.
     */
    public ImageCacheFactory(ImageCacheConfig cacheConfig) {
        this(cacheConfig, DEFAULT_REQUEST_READ_ORDER);
    }

    /**
     * Set how many decoders (threads) a domain (source) can use.
     *
     * @param core minimum number of decoder threads running.
     * @param max maximum number of decoder threads running at the same time.
     */
    public void setNumDecoderThreads(int core, int max) {
        // No check that core <= max or that either is positive. Only create calls made after this
        // one see the new values.
        mCoreNumDecoderThreadsPerDomain = core;
        mMaxNumDecoderThreadsPerDomain = max;
    }

    /**
     * Returns the DecodedImageImplMemoryPool that will be used.
     * @return DecodedImageImplMemoryPool the memory pool.
     * @see ImageCacheFactory#setMemoryPool(DecodedImageImplMemoryPool)
     * @see ImageCacheFactory#getMemoryCache()
     */
    public DecodedImageImplMemoryPool getMemoryPool() {
        return mMemPool;
    }

    /**
     * Returns the DecodedImageMemoryCache that will be used, or null if
     * memory caching is disabled.
     *
     * @return DecodedImageMemoryCache the memory cache.
     * @see ImageCacheFactory#setMemoryCache(DecodedImageMemoryCache)
     * @see ImageCacheFactory#getMemoryPool()
     */
    public DecodedImageMemoryCache getMemoryCache() {
        return mMemCache;
    }

    /**
     * Set the memory pool, see {@link #getMemoryPool()})
     * @param pool the DecodedImageMemoryPool to set
     * @return ImageCacheFactory self.
     */
    public ImageCacheFactory setMemoryPool(DecodedImageImplMemoryPool pool) {
        // createDefaultCacheIO, createDefaultImageDecoder and later create calls pick up the new
        // pool. Pools already handed out are not replaced.
        mMemPool = pool;
        return this;
    }

    /**
     * Set the memory cache, see {@link #getMemoryCache()})
     * @param cache the DecodedImageMemoryCache to set
     * @return ImageCacheFactory self.
     */
    public ImageCacheFactory setMemoryCache(DecodedImageMemoryCache cache) {
        // Passing null turns off memory caching for caches created afterwards. The pool is left
        // unchanged.
        mMemCache = cache;
        return this;
    }

    /**
     * Set to use old file backed cache.
     * The file-backed cache keeps its index in files,
     * the default implementation is based on a SqlLite database.
     *
     * @param useFileBackedCache set to true for old files backed cache,
     * or use a false to get the SqlLite database cache implementation.
     */
    public void setUseFileBackedCache(boolean useFileBackedCache) {
        // Only metadata providers created after this call use the chosen implementation. It must
        // therefore come before createDefaultCacheProvider.
        if (useFileBackedCache) {
            mFactory = new FileCacheMetadataProviderFactory();
        } else {
            mFactory = new DbCacheMetadataProviderFactory();
        }
    }

    /**
     * Set a factory that is responsible to tell the caches where on the file system
     * it should store the image data.
     *
     * @param selector factory that tells which directories the caches should use.
     */
    public void setCacheDirectorySelector(CacheDirectorySelectorFactory selector) {
       mCacheDirSelector = selector;
    }

    /**
     * @param listener the listener passed to the cache when it is started.
     */
    public void setOpenListener(ImageCache.TaskListener listener) {
        mOpenListener = listener;
    }

    /**
     * Convenience method to create a cache that handles HTTP, Content and Drm data.
     * This method conveniently create and wire together all needed caches behind your back.
     * In short it creates http, content, resources, file and drm handlers.
     *
     * A typical example to create a default configuration is:
     * <pre>
     * <code>
     * try {
     *     ImageCacheFactory factory = new ImageCacheFactory(ImageCacheSpaceGenerator.getDefaultCacheSpace(this));
     *
     *     ImageCache imageCache = factory.create(context, httpConfig, contentConfig, drmFactory);
     *     imageCache.open(new UiThreadListener(this));
     * } catch (ImageCacheException e) {
     *     // Couldn't open the cache.
     * }
     * </code>
     * </pre>
     *
     * @param ctx the context to use.
     * @param httpCacheConfig configuration for HTTP cache and HTTP downloader.
     * @param contentCacheConfig configuration for content cache and content reader.
     * @param drmFactory the factory that is responsible to create DRM streams.
     * @return an instance of a ImageCache.
     */
    public ImageCache create(
            Context ctx,
            HttpCacheConfig httpCacheConfig,
            ContentCacheConfig contentCacheConfig,
            DrmStreamFactory drmFactory) {
        // Provider named "picnic", with memory indexing on and not read-only.
        final ImageAndThumbnailCache fileImageCache = createDefaultCacheProvider(ctx);

        return create(ctx, httpCacheConfig, contentCacheConfig, drmFactory, fileImageCache);
    }

    /**
     * Convenience method to create a cache that handles HTTP, Content and Drm data.
     * This method conveniently create and wire together all needed caches behind your back.
     * In short it creates http, content, resources, file and drm handlers.
     *
     * @param ctx the context to use.
     * @param httpCacheConfig configuration for HTTP cache and HTTP downloader.
     * @param contentCacheConfig configuration for content cache and content reader.
     * @param drmFactory the factory that is responsible to create DRM streams.
     * @param cacheProvider the image cache provider that will be used for creating caches.
     * Use one of the create methods to create a standard cache provider, or implement yourself.
     *
     * @return an instance of a ImageCache.
     */
    public ImageCache create(
            Context ctx,
            HttpCacheConfig httpCacheConfig,
            ContentCacheConfig contentCacheConfig,
            DrmStreamFactory drmFactory,
            ImageAndThumbnailCache cacheProvider) {

        // A configured size overrides the default even when it is 0. The HTTP domain is still
        // created at size 0, whereas the content domain is skipped at 0.
        long maxHttpDiskCacheSize = MAX_HTTP_DISK_SIZE;
        if (httpCacheConfig != null) {
            maxHttpDiskCacheSize = httpCacheConfig.getMaximumCacheSize();
        }
        long maxContentCacheDiskSize = MAX_CONTENT_DISK_SIZE;
        if (contentCacheConfig != null) {
            maxContentCacheDiskSize = contentCacheConfig.getMaximumCacheSize();
        }

        final ImageCacheDomain httpCache = createDefaultHttpCacheDomain(ctx, maxHttpDiskCacheSize, cacheProvider);
        final ImageCacheDomain contentCache = createDefaultContentCacheDomain(ctx, maxContentCacheDiskSize, cacheProvider);

        // drmFactory is passed where a DrmRecognizer is expected, so one object acts as both
        // recognizer and DRM stream source.
        return create(
                ctx,
                createDefaultSources(
                        httpCacheConfig,
                        httpCache,
                        contentCacheConfig,
                        ctx.getContentResolver(),
                        contentCache,
                        drmFactory),
                drmFactory,
                cacheProvider);
    }

    /**
     * Create a cache that reads data from the specified sources, each paired with the cache
     * domain that stores the data read from that source.
     *
     * @param ctx the context to use.
     * @param sourcesWithCaches the sources to set.
     * @param fileDecoder the file decoder/loader.
     * @param cacheIO the disk cache reader/writer.
     * @param drm the DRM recognizer.
     * @param cacheProvider the image cache provider (used to create the thumbnail areas).
     * @return An instance of a ImageCache
     */
    public ImageCache create(
            Context ctx,
            List<Pair<SourceDataReader, ImageCacheDomain>> sourcesWithCaches,
            ImageFileInput fileDecoder,
            ImageCacheIO cacheIO,
            DrmRecognizer drm,
            ImageAndThumbnailCache cacheProvider) {

        // Every create call starts a new HandlerThread. It must be started before getLooper, which
        // returns null for a thread that is not alive.
        final HandlerThread handlerThread = new HandlerThread(THREAD_NAME);
        handlerThread.start();

        final SourceDataReaderSet list = new SourceDataReaderSet();
        for (Pair<SourceDataReader, ImageCacheDomain> p: sourcesWithCaches) {
            list.add(p.first, p.second);
        }

        // Registers the thumbnail areas on the provider before reader, writer and impl are built
        // over it. Calling create twice with the same provider registers them again.
        createThumbnailCacheSet(cacheProvider, mCacheDirSelector, ctx, mCacheConfig);

        final ImageReader reader = new ImageReader(
                cacheProvider,
                cacheIO,
                fileDecoder,
                mMemPool,
                READ_THREAD_PRIORITY,
                mRequestReadOrder,
                mCoreNumDecoderThreadsPerDomain,
                mMaxNumDecoderThreadsPerDomain);

        final ImageCacheWriter writer = new ImageCacheWriter(
                cacheProvider,
                cacheIO,
                WRITE_THREAD_PRIORITY);

        // getLooper blocks until the started thread has prepared its looper.
        final Looper looper = handlerThread.getLooper();
        final ImageCacheImpl impl = new ImageCacheImpl(
                cacheProvider,
                list,
                drm,
                reader,
                writer,
                mMemCache,
                mMemPool,
                MAX_CACHE_WRITE_MEMORY,
                CACHE_WRITE_FULL_BEHAVIOR);

        // The handler holds the impl only weakly, so the looper thread does not keep it reachable.
        // Messages arriving after it is collected are ignored.
        ImageCacheImplHandler handler = new ImageCacheImplHandler(new WeakReference<ImageCacheImpl>(impl), looper);
        impl.start(handler, mOpenListener);
        return impl;
    }

    /**
     * Create a cache that reads data from the specified sources, using the default
     * image decoder and cache io.
     *
     * @param ctx the context to use.
     * @param sourcesWithCaches the source where to read data from, pairs them with a cache.
     * @param drm the DRM recognizer.
     * @param cacheProvider the image cache provider (used to create the thumbnail areas)
     * @return An instance of a ImageCache
     */
    public ImageCache create(
            Context ctx,
            List<Pair<SourceDataReader, ImageCacheDomain>> sourcesWithCaches,
            DrmRecognizer drm,
            ImageAndThumbnailCache cacheProvider) {

        final ImageFileInput fileReader =  createDefaultImageDecoder();
        final ImageCacheIO cacheIO = createDefaultCacheIO();
        return create(ctx, sourcesWithCaches, fileReader, cacheIO, drm, cacheProvider);
    }

    /**
     * Create default source datareaders with sources.
     * The current data sources recognized are: Http, Content, Resources, File, and Drm
     *
     * @param httpCacheConfig the cache config to be used for the http cache.
     * @param httpCache the cache domain to be used for the http cache.
     * @param contentCacheConfig the cache config to be used for the content cache.
     * @param resolver the content resolver to use for reading the content cache.
     * @param contentCache the cache domain to be used for the content cache.
     * @param drmFactory the DRM stream factory to be used for reading encrypted data.
     * @return the list of sources
     * @see #createDefaultSourcesAndCaches(Context, ImageAndThumbnailCache, HttpCacheConfig, ContentCacheConfig, ContentResolver, DrmStreamFactory)
     */
    public List<Pair<SourceDataReader, ImageCacheDomain>> createDefaultSources(
            HttpCacheConfig httpCacheConfig,
            ImageCacheDomain httpCache,
            ContentCacheConfig contentCacheConfig,
            ContentResolver resolver,
            ImageCacheDomain contentCache,
            DrmStreamFactory drmFactory) {

        // The order is fixed. Only HTTP and content sources get a domain; resources, files and DRM
        // get null. The content domain itself is null when its disk size is 0.
        final List<Pair<SourceDataReader, ImageCacheDomain>> readers = new ArrayList<Pair<SourceDataReader, ImageCacheDomain>>();
        readers.add(createHttpSource(httpCacheConfig, httpCache));
        readers.add(createContentSource(contentCacheConfig, resolver, contentCache));
        readers.add(createResourcesSource(resolver));
        readers.add(createLocalFileSource());
        readers.add(createDrmSource(drmFactory));
        return readers;
    }

    /**
     * Create default source datareaders with caches.
     * The current data sources recognized are: Http, Content, Resources, File, and Drm
     * It will also create the necessary caches.
     *
     * @param ctx the context to use.
     * @param cacheProvider the cache provider that will be used to create the caches.
     * @param httpCacheConfig the cache config to be used for the http cache.
     * @param contentCacheConfig the cache config to be used for the content cache.
     * @param resolver the content resolver to use for reading the content cache.
     * @param drmFactory the DRM stream factory to be used for reading encrypted data.
     * @return the list of sources
     */
    public List<Pair<SourceDataReader, ImageCacheDomain>> createDefaultSourcesAndCaches(
            Context ctx,
            ImageAndThumbnailCache cacheProvider,
            HttpCacheConfig httpCacheConfig,
            ContentCacheConfig contentCacheConfig,
            ContentResolver resolver,
            DrmStreamFactory drmFactory) {

        // Same sizing and source list as create(Context, HttpCacheConfig, ContentCacheConfig,
        // DrmStreamFactory, ImageAndThumbnailCache). Keep the two in step.
        final long maxHttpDiskCacheSize = httpCacheConfig != null ? httpCacheConfig.getMaximumCacheSize() : MAX_HTTP_DISK_SIZE;
        final long maxContentCacheDiskSize = contentCacheConfig != null ? contentCacheConfig.getMaximumCacheSize() : MAX_CONTENT_DISK_SIZE;

        final ImageCacheDomain httpCache = createDefaultHttpCacheDomain(ctx, maxHttpDiskCacheSize, cacheProvider);
        final ImageCacheDomain contentCache = createDefaultContentCacheDomain(ctx, maxContentCacheDiskSize, cacheProvider);

        final List<Pair<SourceDataReader, ImageCacheDomain>> readers = new ArrayList<Pair<SourceDataReader, ImageCacheDomain>>();
        readers.add(createHttpSource(httpCacheConfig, httpCache));
        readers.add(createContentSource(contentCacheConfig, resolver, contentCache));
        readers.add(createResourcesSource(resolver));
        readers.add(createLocalFileSource());
        readers.add(createDrmSource(drmFactory));
        return readers;
    }

    public ImageCacheDomain createDefaultHttpCacheDomain(
            Context ctx,
            long diskSize,
            ImageAndThumbnailCache cacheProvider) {

        // The HTTP domain is always created, whatever diskSize is.
        final CacheDirectorySelector sel = mCacheDirSelector.createDirectorySelector(
                ctx,
                mCacheConfig.getCacheDirectory(),
                CACHE_PROVIDER_NAME,
                ONLINE_CACHE_NAME);

        final ImageCacheDomain httpCache = cacheProvider.addImageDomain(
                ONLINE_CACHE_NAME,
                sel,
                diskSize);

        return httpCache;
    }

    public ImageCacheDomain createDefaultContentCacheDomain(
            Context ctx,
            long diskSize,
            final ImageAndThumbnailCache fileImageCache) {
        final ImageCacheDomain domain;
        // A disk size of 0 yields no domain, so callers must accept a null result.
        if (diskSize != 0) {
            final CacheDirectorySelector sel = mCacheDirSelector.createDirectorySelector(
                    ctx,
                    mCacheConfig.getCacheDirectory(),
                    CACHE_PROVIDER_NAME,
                    CONTENT_CACHE_NAME);

            domain = fileImageCache.addImageDomain(
                    CONTENT_CACHE_NAME,
                    sel,
                    diskSize);
        } else {
            domain = null;
        }
        return domain;
    }

    public Pair<SourceDataReader, ImageCacheDomain> createHttpSource(HttpCacheConfig httpCacheConfig, ImageCacheDomain httpCache) {
        int defaultExpireAgeSec = DEFAULT_HTTP_EXPIRE_TIME;
        int minimumExpireAgeSec = MIN_HTTP_EXPIRE_TIME;
        boolean offlineMode = DEFAULT_HTTP_OFFLINE_MODE;
        ImageCacheDomainMonitor httpCacheMonitor = null;
        // With a config, all four values come from it. Without one, the defaults are 7200 s, 1800
        // s, no offline mode and no monitor.
        if (httpCacheConfig != null) {
            defaultExpireAgeSec = httpCacheConfig.getDefaultExpireAgeSeconds();
            minimumExpireAgeSec = httpCacheConfig.getMinimumExpireAgeSeconds();
            httpCacheMonitor = httpCacheConfig.getMonitor();
            offlineMode = httpCacheConfig.getOfflineMode();
        }

        // If a monitor is configured, httpCache must not be null here.
        if (httpCacheMonitor != null) {
            httpCache.addMonitor(httpCacheMonitor);
        }

        // Four download threads at priority 10, with expiry limits in seconds.
        final Downloader httpDownloader = new HttpDownloaderFactory(
                defaultExpireAgeSec,
                minimumExpireAgeSec,
                httpCache,
                offlineMode).create(DOWNLOAD_THREADS, DOWNLOADER_THREAD_PRIORITY);

        final DownloaderSourceDataReader online = new DownloaderSourceDataReader(httpDownloader);
        return new Pair<SourceDataReader, ImageCacheDomain>(
                online,
                httpCache);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createContentSource(
            ContentCacheConfig contentCacheConfig,
            ContentResolver resolver,
            ImageCacheDomain contentCache) {
        ImageCacheDomainMonitor contentCacheMonitor = null;
        // -1 means no expiry, the default when no ContentCacheConfig is given.
        int contentExpiry = -1; // forever
        if (contentCacheConfig != null) {
            contentCacheMonitor = contentCacheConfig.getMonitor();
            contentExpiry = contentCacheConfig.getExpiryTime();
        }

        // the content cache domain is null when its disk size is 0
        if (contentCacheMonitor != null && contentCache != null) {
            contentCache.addMonitor(contentCacheMonitor);
        }

        // contentCache may be null here, because the content domain is skipped at disk size 0.
        final CachedContentResolver ccr = new ContentUriCache(
                resolver,
                contentExpiry,
                contentCache);

        final ContentSourceDataReader content = new ContentSourceDataReader(ccr);
        return new Pair<SourceDataReader, ImageCacheDomain>(
                content,
                contentCache);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createResourcesSource(
            ContentResolver resolver) {
        // Resources are resolved directly, without a cache domain.
        final CachedContentResolver ccr = new ContentUriResolver(resolver);
        final ContentSourceDataReader content = new ResourcesSourceDataReader(ccr);
        return new Pair<SourceDataReader, ImageCacheDomain>(
                content,
                null);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createLocalFileSource() {
        return new Pair<SourceDataReader, ImageCacheDomain>(
                new LocalSourceDataReader(),
                null);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createDrmSource(DrmStreamFactory drmFactory) {
        return new Pair<SourceDataReader, ImageCacheDomain>(
                new DrmSourceDataReader(drmFactory),
                null);
    }

    /**
     * Create a cache provider that will be used to create the individual
     * cache areas, and then a file image cache will be returned.
     *
     * @param cacheProviderName the name of the cache position.
     * @param ctx the system context
     * @return DefaultFileImageCache instance of DefaultFileImageCache
     */
    public ImageAndThumbnailCache createDefaultCacheProvider(String cacheProviderName, Context ctx) {
        // Uses the application context, so an Activity passed as ctx is not what the monitor
        // receives.
        final DiskMonitor monitor = new DiskMonitorImpl(ctx.getApplicationContext());
        final CacheMetadataProvider md = createMetadataProvider(cacheProviderName, ctx, false);
        // Defaults are memory indexing on and not read-only. The metadata provider gets the same
        // read-only flag as the file cache.
        return new DefaultFileImageCache(md, ctx, monitor, true, false);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(String cacheProviderName, Context ctx, boolean attemptMemoryIndexing, boolean readonly) {
        final DiskMonitor monitor = new DiskMonitorImpl(ctx.getApplicationContext());
        final CacheMetadataProvider md = createMetadataProvider(cacheProviderName, ctx, readonly);
        return new DefaultFileImageCache(md, ctx, monitor, attemptMemoryIndexing, readonly);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(Context ctx) {
        final DiskMonitor monitor = new DiskMonitorImpl(ctx.getApplicationContext());
        final CacheMetadataProvider md = createMetadataProvider(CACHE_PROVIDER_NAME, ctx, false);
        return new DefaultFileImageCache(md, ctx, monitor, true, false);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(Context ctx, boolean memIndex, boolean readonly) {
        final DiskMonitor monitor = new DiskMonitorImpl(ctx.getApplicationContext());
        final CacheMetadataProvider md = createMetadataProvider(CACHE_PROVIDER_NAME, ctx, readonly);
        return new DefaultFileImageCache(md, ctx, monitor, memIndex, readonly);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(File cachePositionDatabase, Context ctx) {
        final DiskMonitor monitor = new DiskMonitorImpl(ctx.getApplicationContext());
        final CacheMetadataProvider md = createMetadataProvider(cachePositionDatabase, false);
        return new DefaultFileImageCache(md, ctx, monitor, true, false);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(File cachePositionDatabase, Context ctx, boolean memIndex, boolean readonly) {
        final DiskMonitor monitor = new DiskMonitorImpl(ctx.getApplicationContext());
        final CacheMetadataProvider md = createMetadataProvider(cachePositionDatabase, readonly);
        return new DefaultFileImageCache(md, ctx, monitor, memIndex, readonly);
    }

    /**
     * Create a cache io.
     *
     * @return ImageCacheIO
     */
    public ImageCacheIO createDefaultCacheIO() {
        return mIOFactory.createCacheIO(mMemPool, mCacheConfig.getCompressionQuality());
    }

    /**
     * Create an image decoder.
     *
     * @return ImageFileInput file reader and decoder.
     */
    public ImageFileInput createDefaultImageDecoder() {
        return mIOFactory.createFileIO(mMemPool);
    }

    /**
     * @return the default CacheDirectorySelectorFactory
     */
    public CacheDirectorySelectorFactory createDefaultCacheDirectorySelectorFactory() {
        return new DefaultCacheDirectorySelectorFactory();
    }

    private static void createThumbnailCacheSet(ImageAndThumbnailCache cacheSpace, CacheDirectorySelectorFactory dirSelect, Context ctx, ImageCacheConfig cacheConfig) {
        final ThumbnailCacheMonitor monitor = cacheConfig.getMonitor();
        final File baseDir = cacheConfig.getCacheDirectory();
        final List<ImageCacheSpace> spaceList = cacheConfig.getConfigList();
        for (int i = 0; i < spaceList.size(); i++) {
            final ImageCacheSpace space = spaceList.get(i);
            final Size size = space.getSize();
            final Bitmap.Config color = space.getColor();
            // A space with color ARGB_8888 gives "thumbnail-" + the size's string form +
            // "-ARGB_8888". Two spaces with the same size and color produce the same name and
            // directory.
            final String cacheName = CACHE_SUBDIR_PREFIX + size + "-" + color.name();

            final CacheDirectorySelector sel = dirSelect.createDirectorySelector(ctx, baseDir, CACHE_PROVIDER_NAME, cacheName);

            final ReadWriteThumbnailArea area = cacheSpace.addThumbnailArea(
                    cacheName,
                    sel,
                    spaceList.get(i));
            // The same monitor is attached to every area, including the generic one.
            if (monitor != null) {
                area.addMonitor(monitor);
            }

        }
        // A generic area, named "thumbnail-generic", is added only when the config has a default
        // space.
        final ImageCacheSpace genericSpace = cacheConfig.getConfigDefault();
        if (genericSpace != null) {
            final CacheDirectorySelector sel = dirSelect.createDirectorySelector(ctx, baseDir, CACHE_PROVIDER_NAME, CACHE_SUBDIR_PREFIX + "generic");

            final ReadWriteThumbnailArea area = cacheSpace.addThumbnailArea(
                    CACHE_SUBDIR_PREFIX + "generic",
                    sel,
                    genericSpace);
            if (monitor != null) {
                area.addMonitor(monitor);
            }
        }
    }

    private CacheMetadataProvider createMetadataProvider(String name, Context context, boolean readOnly) {
        return mFactory.create(name, context, readOnly);
    }

    private CacheMetadataProvider createMetadataProvider(File dbFile, boolean readOnly) {
        return mFactory.create(dbFile, readOnly);
    }
}
