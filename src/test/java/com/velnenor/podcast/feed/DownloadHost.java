package com.velnenor.podcast.feed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.velnenor.podcast.AppHost;
import com.velnenor.podcast.Podcast;
import com.velnenor.podcast.settings.PodcastSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the download jobs on top of AppHost's providers,
 * binds and HTTP server: episode files served from 127.0.0.1, DownloadManager finishing its requests, the media
 * scanner indexing files in the media stand-in, a player app, and the system running the
 * PodcastService intents the app started.
 */
public final class DownloadHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Registers the providers, lets the app's service binds reach their services and serves files. */
    private final AppHost mAppHost = new AppHost();
    /** Path to the bytes served; episode() adds its file, a path left out answers 404. */
    public final Map<String, byte[]> files = mAppHost.mBodies;

    /** Turns data usage on with the first-run setup done. */
    public DownloadHost() {
        PodcastSettings settings = new PodcastSettings(app);
        settings.enableDataUsage(true);
        settings.setInitAutoDownloadRequired(false);
    }

    public String url(String name) {
        return mAppHost.url("/" + name);
    }

    public void stop() {
        mAppHost.stop();
    }

    /** Inserts a channel through PodcastProvider, as a subscribe would. */
    public int channel(String title) {
        ContentValues v = new ContentValues();
        v.put(Podcast.BaseColumns.TITLE, title);
        v.put(Podcast.BaseColumns.DATA, url(title + ".xml"));
        v.put("storage", 0);
        return (int) ContentUris.parseId(app.getContentResolver().insert(Podcast.Channels.getUri(), v));
    }

    /** Inserts an audio episode whose enclosure is served as file name; newer date first. */
    public int episode(int channelId, String fileName, String status, long date) {
        ContentValues v = new ContentValues();
        v.put(Podcast.Episodes.Columns.CLASS, Podcast.Episodes.Class.AUDIO);
        v.put(Podcast.BaseColumns.TITLE, fileName);
        v.put(Podcast.BaseColumns.DATA, url(fileName));
        v.put("url", url(fileName));
        v.put("file_name", fileName);
        v.put(Podcast.Episodes.Columns.MIME, "audio/mpeg");
        v.put(Podcast.BaseColumns.DATE, date);
        v.put("status", status);
        v.put(Podcast.Episodes.Columns.IS_PLAYED, 0);
        v.put("auto_downloaded", 0);
        v.put("channel_id", channelId);
        v.put("storage", 0);
        files.put("/" + fileName, "ID3 episode".getBytes());
        return (int) ContentUris.parseId(app.getContentResolver().insert(Podcast.Episodes.getUri(), v));
    }

    /** Sets one column of an episode through PodcastProvider. */
    public void put(int episodeId, String column, Object value) {
        ContentValues v = new ContentValues();
        v.put(column, String.valueOf(value));
        app.getContentResolver().update(
                ContentUris.withAppendedId(Podcast.Episodes.getUri(), episodeId), v, null, null);
    }

    /** One column of the episode, or null when it is gone. */
    public String episodeValue(int id, String column) {
        return value(ContentUris.withAppendedId(Podcast.Episodes.getUri(), id), column);
    }

    /** One column of the channel, or null when it is gone. */
    public String channelValue(int id, String column) {
        return value(ContentUris.withAppendedId(Podcast.Channels.getUri(), id), column);
    }

    private String value(Uri uri, String column) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * DownloadManager's part for every open request: fetches its URI to its destination, sets
     * STATUS_SUCCESSFUL (STATUS_FAILED when the fetch fails) and sends ACTION_DOWNLOAD_COMPLETE.
     * Returns the destination files of the successful ones.
     */
    public List<File> finishDownloads() throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<File> done = new ArrayList<>();
        for (long id : downloadIds()) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || request.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File dest = new File(request.getDestination().getPath());
            int status = DownloadManager.STATUS_SUCCESSFUL;
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                done.add(dest);
            } catch (java.io.IOException e) {
                status = DownloadManager.STATUS_FAILED;
            }
            request.setStatus(status);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** The ids of the requests DownloadManager holds. */
    public List<Long> downloadIds() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        return ids;
    }

    /** The media scanner's part: indexes the file in the media stand-in. */
    public void mediaScan(File file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        v.put(MediaStore.Files.FileColumns.TITLE, file.getName());
        v.put(MediaStore.Files.FileColumns.MIME_TYPE, "audio/mpeg");
        app.getContentResolver().insert(MediaStore.Audio.Media.getContentUri("external"), v);
    }

    /** A downloaded file of the channel, on disk and in the media stand-in. */
    public File localFile(String channelTitle, String name) throws java.io.IOException {
        File file = new File(Environment.getExternalStorageDirectory(),
                "music/podcast/" + channelTitle + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "ID3 episode".getBytes());
        mediaScan(file);
        return file;
    }

    /** Starts PodcastService with the action and EXTRA_ID, as the app's callers do, and runs it. */
    public void startPodcastService(String action, int id) {
        app.startService(new Intent(app, PodcastService.class).setAction(action)
                .putExtra(PodcastService.EXTRA_ID, id));
        runPodcastService();
    }

    /** Runs every PodcastService intent started so far, in order, and idles the main looper. */
    public void runPodcastService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PodcastService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(PodcastService.class, intent).create().handleIntent();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started PodcastService intents and idles the main looper until the condition holds,
     * for up to 5 s; worker threads and the provider's 1 s media observer run meanwhile.
     */
    public void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            runPodcastService();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** A player app: an activity that takes action for audio by file or http URI. */
    public void registerPlayer(String action) {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataScheme("http");
        try {
            filter.addDataType("audio/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
    }

}
