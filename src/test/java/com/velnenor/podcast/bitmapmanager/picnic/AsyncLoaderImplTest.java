/*
 * Checks that AsyncLoaderImpl scales served channel artwork to the requested size and answers
 * later loads from its thumbnail cache. Each test serves a 256 by 256 red PNG from an ImageServer
 * and opens the loader on the application before the test; both are closed afterwards. load()
 * blocks on the callback's result, waitForThumbnail() polls the loader's private cache, and
 * downloads() lists the originals on disk. A test can therefore remove those originals and see
 * where the next load comes from.
 */
package com.velnenor.podcast.bitmapmanager.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageServer;
import com.velnenor.podcast.bitmapmanager.BitmapLoadOption;
import com.velnenor.podcast.bitmapmanager.IAsyncLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Channel artwork through the picnic image cache, as BitmapManager loads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncLoaderImplTest {

    private final ImageServer mServer;
    private final AsyncLoaderImpl mLoader = new AsyncLoaderImpl(new Semaphore(1));

    public AsyncLoaderImplTest() throws Exception {
        mServer = new ImageServer();
    }

    @Before
    public void setUp() throws Exception {
        mServer.put("/art.png", ImageServer.encode(256, 256, Color.RED, Bitmap.CompressFormat.PNG),
                "image/png");
        mLoader.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mLoader.close();
        mServer.close();
    }

    private Bitmap load(long id) throws InterruptedException {
        // The callback puts the bitmap, or the string failed when it gets null, into a one-slot
        // queue; poll waits up to ten seconds and gives null on timeout, so the assertion message
        // shows which happened.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        IAsyncLoader.Error error = mLoader.loadBitmap(Uri.parse(mServer.url("/art.png")),
                "image/png", new BitmapLoadOption.Builder(64, 64).build(), id,
                (tag, bitmap) -> result.add(bitmap != null ? bitmap : "failed"), null);
        assertEquals(IAsyncLoader.Error.None, error);
        Object bitmap = result.poll(10, TimeUnit.SECONDS);
        assertTrue("no bitmap: " + bitmap, bitmap instanceof Bitmap);
        return (Bitmap) bitmap;
    }

    private static File[] downloads() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picnic/OnlineCache");
        // Files ending in .jpg under picnic/OnlineCache count as downloaded originals; listFiles
        // gives null for a missing directory, which becomes an empty array.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        return files != null ? files : new File[0];
    }

    /** Waits until the loader's cache holds a thumbnail for the id. */
    private void waitForThumbnail(long id) throws Exception {
        // The cache is a private field of the loader, so it is read by reflection.
        Field field = AsyncLoaderImpl.class.getDeclaredField("mImageCache");
        field.setAccessible(true);
        ImageCache cache = (ImageCache) field.get(mLoader);
        // An instant query answers from the in-memory index only, and null until it is loaded.
        CacheQuery query = new CacheQuery(String.valueOf(id), true);
        // 500 tries 20 ms apart give the thumbnail up to 10 seconds to appear.
        for (int i = 0; i < 500; i++) {
            CacheQueryResult result = cache.queryCache(query);
            List<CacheQueryResult.ImageDescription> images =
                    result != null ? result.getImages() : Collections.emptyList();
            if (!images.isEmpty() && !images.get(0).getThumbnails().isEmpty()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no thumbnail");
    }

    @Test
    public void artworkComesAtTheRequestedSizeThenFromTheThumbnailCache() throws Exception {
        // The 64 by 64 option turns the 256 by 256 source into a 64 by 64 bitmap whose centre (32,
        // 32) stays red.
        Bitmap first = load(7);
        assertEquals(64, first.getWidth());
        assertEquals(64, first.getHeight());
        assertEquals(Color.RED, first.getPixel(32, 32));
        assertEquals(1, mServer.hits("/art.png"));

        waitForThumbnail(7);
        // Without the downloaded original only the thumbnail can answer.
        for (File f : downloads()) {
            assertTrue(f.delete());
        }
        Bitmap second = load(7);
        assertEquals(64, second.getWidth());
        // The thumbnail is a JPEG: red within its loss.
        int pixel = second.getPixel(32, 32);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        // Still one request: the second bitmap came from the thumbnail, not the server.
        assertEquals(1, mServer.hits("/art.png"));
    }

    @Test
    public void removedArtworkIsDownloadedAgain() throws Exception {
        assertNotNull(load(8));
        waitForThumbnail(8);
        // Removing id 8 from the cache sends the next load back to the server, so the hit count
        // reaches 2.
        mLoader.getCacheRemovable().remove(8);
        assertNotNull(load(8));
        assertEquals(2, mServer.hits("/art.png"));
    }
}
