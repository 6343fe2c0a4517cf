/*
 * Each test builds one cache with open(), kept in mCache so tearDown can close it, and serves
 * generated PNGs from its own ImageServer. retrieve turns the listener callbacks into one queued
 * answer, and thumbnails counts stored thumbnails through an instant queryCache. The cache stores
 * thumbnails and finishes revalidations after it answers, so the tests poll with waitFor and
 * waitForThumbnails rather than checking at once. Downloads are counted per path with
 * mServer.hits.
 */
package com.velnenor.picnic.thumbnailcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageServer;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The ImageCache calls, through ImageCacheFactory as the app's ImageCacheFactoryWrapper creates
 * the cache, against images served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheImplTest {

    /**
     * Reports no path as DRM, and has no MIME type or stream to give for one.
     */
    private static final DrmStreamFactory NO_DRM = new DrmStreamFactory() {
        @Override
        public boolean isDrm(String path) {
            return false;
        }

        @Override
        public String getMimeType(String path) {
            return null;
        }

        @Override
        public InputStream acquireStream(String path) {
            return null;
        }
    };

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ImageServer mServer;
    private ImageCache mCache;

    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a fresh port;
     * binding the socket is why the constructor can throw.
     */
    public ImageCacheImplTest() throws Exception {
        mServer = new ImageServer();
    }

    /**
     * The cache is null when a test failed before calling open.
     */
    @After
    public void tearDown() {
        if (mCache != null) {
            mCache.close();
        }
        mServer.close();
    }

    /**
     * diskSpace is the default config's first value, with the other two at 0; a null http passes
     * no HTTP cache config, and fileBacked chooses the file-backed index.
     */
    private ImageCache open(int diskSpace, HttpCacheConfig http, boolean fileBacked) {
        ImageCacheFactory factory = new ImageCacheFactory(
                new ImageCacheConfig.Builder().setDefaultConfig(diskSpace, 0, 0).create());
        factory.setUseFileBackedCache(fileBacked);
        mCache = factory.create(mContext, http, null, NO_DRM);
        return mCache;
    }

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, far more than any test stores, with no HTTP config
     * and the index that is not file-backed.
     */
    private ImageCache open() {
        return open(100 * 1024 * 1024, null, false);
    }

    /**
     * Every server image is a PNG of one colour, so a test can rebuild the exact served bytes by
     * calling this again with the same arguments.
     */
    private static byte[] encode(int w, int h, int color) {
        return ImageServer.encode(w, h, color, Bitmap.CompressFormat.PNG);
    }

    private String serve(String path, int size, int color) {
        mServer.put(path, encode(size, size, color), "image/png");
        return mServer.url(path);
    }

    private static ImageRequestConfig config(int size) {
        return new ImageRequestConfig.Builder(size, size).setConfig(Bitmap.Config.ARGB_8888)
                .create();
    }

    /** Retrieves an image; returns the DecodedImage or the ErrorInfo. */
    private Object retrieve(String path, String key, int size) throws InterruptedException {
        // Capacity 1 holds the single expected answer; a second callback would make add throw
        // IllegalStateException on the cache's thread rather than in the test.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        ImageRequest request = new ImageRequest(path, config(size), new ImageCache.ImageListener() {
            @Override
            public void onImageRetrieveSuccess(DecodedImage image, Object requestObject) {
                result.add(image);
            }

            @Override
            public void onImageRetrieveFail(ErrorInfo error, Object requestObject) {
                result.add(error);
            }
        });
        // As the app does, the request names its MIME type.
        request.setCacheKey(key).setMimeType("image/png");
        mCache.retrieveImage(request);
        // A null after 10 seconds means neither callback ran, which fails the assertion below.
        Object answer = result.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    private Bitmap bitmap(String path, String key, int size) throws InterruptedException {
        Object answer = retrieve(path, key, size);
        assertTrue("failed: " + answer, answer instanceof DecodedImage);
        return ((DecodedImage) answer).getData();
    }

    /**
     * Only the centre pixel is checked, with loose bounds so scaling and JPEG loss still pass:
     * pure red reads as red 255, blue 0.
     */
    private static boolean isRed(Bitmap b) {
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(p) > 200 && Color.blue(p) < 60;
    }

    private static boolean isBlue(Bitmap b) {
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.blue(p) > 200 && Color.red(p) < 60;
    }

    /**
     * The key's thumbnails in the cache's in-memory index, or -1 until the index is loaded. An
     * instant query never blocks on the database.
     */
    private int thumbnails(String key) throws PicnicException {
        // Thumbnails are summed over every image description under the key, so a key holding
        // several images counts them all.
        CacheQueryResult result = mCache.queryCache(new CacheQuery(key, true));
        if (result == null) {
            return -1;
        }
        int n = 0;
        for (CacheQueryResult.ImageDescription image : result.getImages()) {
            n += image.getThumbnails().size();
        }
        return n;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 tries 20 ms apart, about 10 seconds; the final call after the loop decides, so
        // a condition met only on that call still passes.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private void waitForThumbnails(String key, int count) throws Exception {
        waitFor(() -> thumbnails(key) == count);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /**
     * Only success counts down; a failed purge leaves the latch short, so the final
     * purged.await(0, ...) fails.
     */
    private static ImageCache.TaskListener await(CountDownLatch done) {
        return new ImageCache.TaskListener() {
            @Override
            public void onPicnicTaskSuccess() {
                done.countDown();
            }

            @Override
            public void onPicnicTaskFail(ErrorInfo error) {
            }
        };
    }

    @Test
    public void missingImageFailsWithErrorInfo() throws Exception {
        open();
        // The server answers an unknown path with 404 and a two-byte body, which must surface as
        // an IO_ERROR, not a decoded image.
        Object answer = retrieve(mServer.url("/missing.png"), "1", 64);
        assertTrue(answer instanceof ErrorInfo);
        assertEquals(ErrorInfo.ErrorTypes.IO_ERROR, ((ErrorInfo) answer).getErrorType());
    }

    @Test
    public void prefetchStoresTheThumbnailThatQueryCacheReports() throws Exception {
        open();
        String url = serve("/p.png", 256, Color.RED);
        // prefetch answers nothing itself, so the test waits for the stored thumbnail before the
        // blocking, non-instant query.
        mCache.prefetch(new ImageThumbnailRequest(url, config(64)).setCacheKey("p"));
        waitForThumbnails("p", 1);
        CacheQueryResult.ImageDescription image =
                mCache.queryCache(new CacheQuery("p", false)).getImages().get(0);
        assertEquals(url, image.getUri());
        CacheQueryResult.Thumbnail thumbnail = image.getThumbnails().get(0);
        assertEquals(64, thumbnail.getWidth());
        assertTrue(new File(thumbnail.getFile()).exists());
    }

    @Test
    public void thumbnailFileIsWrittenOnceUnderThePathKey() throws Exception {
        open();
        String url = serve("/t.png", 256, Color.RED);
        ImageThumbnailRequest request = new ImageThumbnailRequest(url, config(64));
        // The request sets no key, so the thumbnail is stored under the key CacheUtil derives from
        // the URL, which the checks below look up.
        try (ParcelFileDescriptor fd = mCache.getThumbnailFile(request)) {
            Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
            assertEquals(64, b.getWidth());
            assertTrue(isRed(b));
        }
        String key = CacheUtil.convertPathToCacheKey(url);
        assertEquals(1, thumbnails(key));
        // The second call must come from the stored thumbnail: the count stays 1 and the server
        // sees one request.
        try (ParcelFileDescriptor fd = mCache.getThumbnailFile(request)) {
            assertNotNull(fd);
        }
        assertEquals(1, thumbnails(key));
        assertEquals(1, mServer.hits("/t.png"));
    }

    @Test
    public void decodeThumbnailDecodesNowAndStoresTheThumbnail() throws Exception {
        open();
        String url = serve("/d.png", 256, Color.RED);
        // decodeThumbnail answers synchronously and the thumbnail is counted right away, with no
        // wait as the other tests need.
        DecodedImage image = mCache.decodeThumbnail(new ImageThumbnailRequest(url, config(64)));
        assertEquals(64, image.getWidth());
        assertTrue(isRed(image.getData()));
        assertEquals(1, thumbnails(CacheUtil.convertPathToCacheKey(url)));

        // A JPEG turned by EXIF (orientation 6), its rotation read past a large segment after it.
        byte[] jpeg = ImageServer.encode(64, 32, Color.RED, Bitmap.CompressFormat.JPEG);
        ByteArrayOutputStream rotated = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start-of-image marker; the APP1 segment follows it,
        // before every segment of the encoded image.
        rotated.write(jpeg, 0, 2);
        // Length 34 covers itself (2), the Exif header (6), the big-endian TIFF header (8), the
        // entry count (2), one 12-byte entry for tag 0x0112 as a SHORT, and a zero next-IFD offset
        // (4): 2 + 6 + 8 + 2 + 12 + 4 = 34.
        rotated.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42,
                0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0});
        // An APP2 segment of 20002 bytes, its 2 length bytes plus 20000 zeros, so the reader must
        // skip a large segment while locating the orientation.
        rotated.write(new byte[] {(byte) 0xFF, (byte) 0xE2, (byte) (20002 >> 8), (byte) (20002 & 0xFF)});
        rotated.write(new byte[20000]);
        rotated.write(jpeg, 2, jpeg.length - 2);
        File file = new File(mContext.getFilesDir(), "rotated.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            rotated.writeTo(out);
        }
        // A plain file path this time; turned a quarter turn, the 64x32 image must come back 32
        // wide and 64 tall.
        DecodedImage turned = mCache.decodeThumbnail(new ImageThumbnailRequest(file.getPath(), config(64)));
        assertEquals(32, turned.getWidth());
        assertEquals(64, turned.getHeight());
    }

    @Test
    public void sourceStreamAndSourceFileGiveTheDownloadedBytes() throws Exception {
        open();
        String url = serve("/s.png", 32, Color.RED);
        // Both calls must return these exact bytes from a single download, as the hit count of 1
        // below confirms.
        byte[] expected = encode(32, 32, Color.RED);
        assertArrayEquals(expected, read(mCache.getSourceStream(new ImageSourceRequest(url))));
        ParcelFileDescriptor fd = mCache.getSourceFile(new ImageSourceRequest(url));
        // AutoCloseInputStream closes the descriptor once read closes the stream.
        assertArrayEquals(expected, read(new ParcelFileDescriptor.AutoCloseInputStream(fd)));
        assertEquals(1, mServer.hits("/s.png"));
    }

    @Test
    public void cancelledRequestGetsNoCallback() throws Exception {
        open();
        // The gate holds the server's answer so the request is still in flight when it is
        // cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        mServer.put("/slow.png", encode(64, 64, Color.RED), "image/png").mGate = gate;
        String url = mServer.url("/slow.png");
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        long id = mCache.retrieveImage(new ImageRequest(url, config(32),
                new ImageCache.ImageListener() {
                    @Override
                    public void onImageRetrieveSuccess(DecodedImage image, Object o) {
                        result.add(image);
                    }

                    @Override
                    public void onImageRetrieveFail(ErrorInfo error, Object o) {
                        result.add(error);
                    }
                }));
        // Cancelling only after the server has the request means the cancel hits a download under
        // way, not one still queued.
        waitFor(() -> mServer.hits("/slow.png") == 1);
        assertTrue(mCache.cancelRequest(id));
        // A second cancel of the same id returns false.
        assertFalse(mCache.cancelRequest(id));
        gate.countDown();
        // Opening the gate lets the download finish; half a second with nothing in the queue shows
        // no callback followed.
        assertNull(result.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void purgedItemsAreDownloadedAgain() throws Exception {
        open();
        String url = serve("/g.png", 256, Color.RED);
        String key = CacheUtil.convertPathToCacheKey(url);
        bitmap(url, null, 64);
        waitForThumbnails(key, 1);
        // One count for each of the two purge calls below.
        CountDownLatch purged = new CountDownLatch(2);
        mCache.purgeItemWithPath(url, await(purged));
        // After purgeItemWithPath the image must be fetched again: the second hit; after purge of
        // everything, the third.
        bitmap(url, null, 64);
        assertEquals(2, mServer.hits("/g.png"));
        waitForThumbnails(key, 1);
        mCache.purge(await(purged));
        bitmap(url, null, 64);
        assertEquals(3, mServer.hits("/g.png"));
        assertTrue(purged.await(0, TimeUnit.SECONDS));
    }

    @Test
    public void localFileAndContentUriAreDecoded() throws Exception {
        open();
        File file = new File(mContext.getFilesDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encode(256, 256, Color.RED));
        }
        // The date is saved so the file can be rewritten and given back the same date.
        long date = file.lastModified();
        assertTrue(isRed(bitmap(file.getPath(), "f", 64)));
        waitForThumbnails("f", 1);
        // Same file date: the thumbnail still answers. A newer date: the file is decoded again.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encode(256, 128, Color.BLUE));
        }
        // Same date: the old red, 64-tall thumbnail is still returned even though the file now
        // holds a blue 256x128 image.
        assertTrue(file.setLastModified(date));
        Bitmap thumbnail = bitmap(file.getPath(), "f", 64);
        assertEquals(64, thumbnail.getHeight());
        assertTrue(isRed(thumbnail));
        // Five seconds newer: the file is decoded again, and 256x128 scaled to 64 wide gives 32
        // tall.
        assertTrue(file.setLastModified(date + 5000));
        Bitmap changed = bitmap(file.getPath(), "f", 64);
        assertEquals(32, changed.getHeight());
        assertTrue(isBlue(changed));

        Uri uri = Uri.parse("content://media.test/image/1");
        // Robolectric's content resolver shadow serves this stream for the URI, so the cache reads
        // a content URI without a provider.
        shadowOf(mContext.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(
                encode(128, 128, Color.BLUE)));
        Bitmap content = bitmap(uri.toString(), "c", 64);
        assertEquals(64, content.getWidth());
        assertTrue(isBlue(content));
    }

    @Test
    public void fileBackedIndexServesTheSameRetrieval() throws Exception {
        open(100 * 1024 * 1024, null, true);
        String url = serve("/fb.png", 256, Color.RED);
        assertEquals(64, bitmap(url, "fb", 64).getWidth());
        waitForThumbnails("fb", 1);
        // With the file-backed index the second retrieval is still answered from the cache, one
        // download in all.
        Bitmap cached = bitmap(url, "fb", 64);
        assertEquals(64, cached.getWidth());
        assertTrue(isRed(cached));
        assertEquals(1, mServer.hits("/fb.png"));
    }

    @Test
    public void oldestThumbnailIsEvictedPastTheSizeLimit() throws Exception {
        // A thumbnail is the decoded 64x64 image as a JPEG of the default quality, 85; the limit
        // holds two of them but not three.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // The limit is 2.5 thumbnails: if one JPEG takes 1000 bytes, the limit is 2500, so two
        // (2000) fit and a third (3000) does not.
        open(jpeg.size() * 5 / 2, null, false);
        for (String key : new String[] {"a", "b", "c"}) {
            String url = serve("/" + key + ".png", 256, Color.RED);
            mCache.getThumbnailFile(new ImageThumbnailRequest(url, config(64)).setCacheKey(key))
                    .close();
            // The pause stores the three at distinct times, making "a" the oldest and the one
            // evicted.
            Thread.sleep(10);
        }
        waitForThumbnails("a", 0);
        assertEquals(1, thumbnails("b"));
        assertEquals(1, thumbnails("c"));
    }

    @Test
    public void expiredHttpImageIsRevalidatedByEtagAndLastModified() throws Exception {
        // Downloads expire at once.
        open(100 * 1024 * 1024, new HttpCacheConfig(1024 * 1024, 0, 0, false, null), false);
        ImageServer.Image image = mServer.put("/e.png", encode(256, 256, Color.RED), "image/png");
        String url = mServer.url("/e.png");
        // The ETag keeps its quotes, as HTTP writes it; the server compares it to If-None-Match as
        // an exact string.
        image.mEtag = "\"v1\"";
        image.mLastModified = "Mon, 01 Jan 2024 00:00:00 GMT";
        image.mCacheControl = "max-age=0";
        assertTrue(isRed(bitmap(url, "e", 64)));
        waitForThumbnails("e", 1);

        // Unchanged: the stale thumbnail answers and the server confirms it with a 304.
        Bitmap stale = bitmap(url, "e", 64);
        assertEquals(64, stale.getHeight());
        assertTrue(isRed(stale));
        waitFor(() -> mServer.hits("/e.png") == 2);
        assertEquals("\"v1\"", mServer.lastHeaders("/e.png").getFirst("If-None-Match"));
        assertEquals(image.mLastModified,
                mServer.lastHeaders("/e.png").getFirst("If-Modified-Since"));
        // The pause gives the cache time to act on the 304; the thumbnail must still be there.
        Thread.sleep(200);
        assertEquals(1, thumbnails("e"));

        // Changed: the thumbnail is dropped, and the next request gets the new image.
        image.mBody = encode(256, 128, Color.BLUE);
        image.mEtag = "\"v2\"";
        // This request is still answered by the old thumbnail, 64 tall; its revalidation then
        // drops the thumbnail, and the following request decodes the new image at 32 tall.
        assertEquals(64, bitmap(url, "e", 64).getHeight());
        waitForThumbnails("e", 0);
        assertEquals(32, bitmap(url, "e", 64).getHeight());
    }

    @Test
    public void requestLargerThanTheSourceGetsTheSourceSizeAndNoThumbnail() throws Exception {
        open();
        String url = serve("/small.png", 32, Color.RED);
        // A 32-pixel source asked for at 128 is not scaled up: it comes back at 32 and stores no
        // thumbnail.
        Bitmap b = bitmap(url, "small", 128);
        assertEquals(32, b.getWidth());
        assertEquals(32, b.getHeight());
        assertEquals(0, thumbnails("small"));
        // The repeat request is answered without a second download, though no thumbnail was
        // stored.
        Bitmap cached = bitmap(url, "small", 128);
        assertEquals(32, cached.getWidth());
        assertTrue(isRed(cached));
        assertEquals(1, mServer.hits("/small.png"));
    }
}
