/*
 * Runs podcast episode downloads through the system DownloadManager and keeps two stores in step
 * with it: the episodes provider, which holds each episode's status and file name, and the local
 * DownloaderSQLiteHelper table, which maps DownloadManager ids to episode ids. Starting a download
 * enqueues a request, then writes the file name, sets the status to "downloading" with the
 * auto-download flag, and records the id mapping. Cancelling and the completion callback work back
 * from a DownloadManager id to the episode, drop the mapping and set the status back to "online".
 * Auto-downloaded files can later be deleted once played or beyond a per-channel count, and
 * downloaded episodes can be handed to a player.
 */
package com.velnenor.podcast.feed;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.PodcastError;
import com.velnenor.podcast.browser.utils.IntentHelper;
import com.velnenor.podcast.device.ConnectivityChecker;
import com.velnenor.podcast.device.FileUtils;
import com.velnenor.podcast.device.MediaType;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manage downloading podcast item with Download Manager.
 * <p/>
 *
 * You should call the followings:
 * <ul>
 *     <li>constructor with Context.</li>
 * </ul>
 * You should call the followings when subscribing channel,
 * unsubscribing channel, and manual refresh.
 * <ul>
 *     <li>downloadLatest after parsing every feed.</li>
 *     <li>resetPendings after subscribe/unsubscribe channel or
 *     manual refresh.</li>
 *     <li>removeADPlayedContents while updater refreshing feeds.</li>
 * </ul>
 * <p/>
 * Application should have followings in its AndroidManifest.xml.
 * <code><pre>
 *     &lt;receiver android:name="embMySample.MyDownloadCompletedReceiver"&gt;
 *        &lt;intent-filter&gt;
 *           &lt;action android:name="android.intent.action.DOWNLOAD_COMPLETE" /&gt;
 *        &lt;/intent-filter&gt;
 *     &lt;/receiver&gt;
 *     </pre></code>
 * <p/>
 * Application should have MyDownloadCompletedReceiver to receive
 * DOWNLOAD_COMPLETE.<br />
 * <p/>
 * And MyDownloadCompletedReceiver should call onDownloadCompleted
 * when it receives DOWNLOAD_COMPLETE.
 * <code><pre>
 *     public class MyDownloadCompletedReceiver extends BroadcastReceiver {
 *        @Override
 *        public void onReceive(Context context, Intent intent) {
 *           String action = intent.getAction();
 *           if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
 *              long id = intent.getLongExtra(
 *                 DownloadManager.EXTRA_DOWNLOAD_ID, -1);
 *
 *              ContentDownloader downloader = new ContentDownloader(context);
 *              ContentDownloader.Result result = downloader.onDownloadCompleted(id, null);
 *              if (result != null && result.isSucceeded()) {
 *                 // Add some reaction code. (e.g. notification)
 *                 ...
 *              }
 *           }
 *        }
 *     }
 *     </pre></code>
 * <p/>
 */
class ContentDownloader {

    /**
     * Upper bound on the episodes downloadAll starts in one call; it is appended to the sort order
     * as a LIMIT clause.
     */
    private int MAX_AUTO_DOWNLOAD = 10;
    private final Context mContext;
    private final DownloadManager mDownloadManager;
    private final PodcastSettings mSettings;
    /**
     * Local table of DownloadManager id to episode id pairs; download adds a pair, and cancel and
     * completion remove it.
     */
    private final DownloaderSQLiteHelper mDownloadHelper;

    /**
     * Constructor.
     * <p/>
     *
     * @param context Context.
     */
    ContentDownloader(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(
                Context.DOWNLOAD_SERVICE);
        mDownloadHelper = new DownloaderSQLiteHelper(mContext);
        mSettings = new PodcastSettings(mContext);
    }

    /**
     * Download all items that were already added to download queue but that haven't been started.
     */
    void downloadAll() {
        // Nothing is queued unless allowAutoDownload passes: the initial setup is done, a network
        // is up, and Wi-Fi is connected or mobile data is allowed for auto downloads.
        if (allowAutoDownload()) {
            Uri uri = PodcastProvider.getEpisodesUri();
            String[] projection = new String[]
                    {
                            "_id",
                            "status",
                            "date"
                    };
            String[] selectionArgs = new String[]
                    {
                            "pending"
                    };
            // The row limit travels inside the sort order string, so the provider receives "date
            // DESC LIMIT 10" and returns the ten newest pending episodes.
            String limit = "LIMIT " + MAX_AUTO_DOWNLOAD;
            String selection = "status=?";
            String order = "date DESC ";
            Cursor c = query(uri, projection, selection, selectionArgs, order + limit);
            // query returns null when there are no rows, and otherwise returns a cursor already on
            // its first row, which is why the loop reads before it moves.
            if (c != null) {
                List<Integer> itemIds = new ArrayList<Integer>();
                do {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    itemIds.add(id);
                } while (c.moveToNext());
                c.close();

                // Start download one by one.
                for (int itemId : itemIds) {
                    download(itemId, false);
                }
                // Episodes just started are already "downloading", so this only moves the pending
                // episodes that were not started (beyond the limit, or rejected inside download)
                // back to "online".
                updateAllItemStatus("pending", "online");
            }
        }
    }

    /**
     * Download latest episodes if there is any episode newly added
     * after last update. Then, current channel ID will be added.
     * <p/>
     *
     * @param episodes the number of episodes which will be downloaded.
     * @return current channel IDs, or null if episodes are not downloaded.
     */
    List<Integer> downloadLatest(int episodes) {
        if (!allowAutoDownload()) {
            // No auto download is allowed by settings.
            return null;
        }

        // Without any channel row there is nothing to scan, and the caller gets null exactly as
        // when auto download is off.
        List<Integer> chIds = getAllChannelIds();
        if (chIds == null) {
            // There is no channel.
            return null;
        }

        // ret collects each channel that has at least one pending episode among its newest ones;
        // itemIds collects those episodes across all channels.
        List<Integer> ret = new ArrayList<Integer>();
        List<Integer> itemIds = new ArrayList<Integer>();

        String[] projection = new String[]
                {
                        "_id",
                        "status",
                        "date"
                };
        String selection = null;
        String[] selectionArgs = null;
        String order = "date DESC ";
        // The limit is taken per channel; with episodes = 3, only each channel's three newest
        // episodes are checked for "pending".
        String limit = "LIMIT " + episodes;

        for (Integer chId : chIds) {
            // Should retrieve the target episodes from each of the channels
            Uri uri = PodcastProvider.getEpisodesUri(chId);
            Cursor c = query(uri, projection, selection, selectionArgs, order + limit);
            if (c != null) {
                boolean newDownload = false;
                do {
                    String status = c.getString(c.getColumnIndex("status"));
                    // Example: if a channel's three newest rows are online, pending and
                    // downloaded, only the pending one is queued, and the channel id goes into
                    // ret.
                    if (status.equals("pending")) {
                        int id = c.getInt(c.getColumnIndex("_id"));
                        itemIds.add(id);
                        newDownload = true;
                    }
                } while (c.moveToNext());
                c.close();
                if (newDownload) {
                    // Current channel ID will be added.
                    ret.add(chId);
                }
            }
        }

        // Start downloading for all episodes.
        for (int itemId : itemIds) {
            // Downloads start only after every channel has been scanned, so each cursor is closed
            // before the per-item queries and updates in download run.
            download(itemId, false);
        }
        // Pending episodes that were not among any channel's newest ones are reset to "online"
        // here, so they are not picked up by a later downloadAll.
        updateAllItemStatus("pending", "online");

        // An empty list becomes null, so callers see null both when nothing was downloaded and
        // when auto download is not allowed.
        if (ret.isEmpty()) {
            ret = null;
        }
        return ret;
    }

    /**
     * Download the file of podcast.
     * <p/>
     *
     * @param id Podcast item entry ID to be downloaded.
     * @return resulting message.
     */
    Result download(int id) {
        String title = null;
        int channelId = -1;
        // The item row supplies the title and channel id for the Result, and also shows that the
        // episode exists before anything is queued.
        Cursor c = queryItem(id);
        if (c != null) {
            title = c.getString(c.getColumnIndex("title"));
            channelId = c.getInt(c.getColumnIndex("channel_id"));
            c.close();

            PodcastError error = PodcastError.SUCCESS;
            if (!ConnectivityChecker.isConnected(mContext)) {
                error = PodcastError.ERROR_NETWORK;
            } else if (mDownloadHelper.findDownloadId(id) == -1) {
                download(id, true);
            }
            // A SUCCESS result means the request was queued or was already running, not that the
            // file has arrived; completion is reported later by onDownloadCompleted.
            return new Result(error, id, channelId, title);
        }
        // Reached when the episode row is missing; the Result then carries channel id -1 and a
        // null title.
        return new Result(PodcastError.ERROR_UNKNOWN, id, channelId, title);
    }

    /**
     * Cancel a download of an episode.
     * <p/>
     *
     * @param id Podcast episode entry.
     * @return true if it succeeded to cancel, false otherwise.
     */
    boolean cancelDownload(int id) {
        boolean ret = true;
        long downloadId = mDownloadHelper.findDownloadId(id);
        // -1 means no mapping was found; the status is reset only when it is still "downloading",
        // so a finished or online episode is left alone.
        if (downloadId == -1) {

            // Couldn't find download ID, but status might be still "downloading".
            Logger.d("cancelDownload: id not found, updated status only");

            // Ids of zero or below cannot name an episode row, so the call reports failure without
            // touching the provider.
            if (id > 0) {
                updateItemStatus(id, "downloading", "online", PodcastProvider.FALSE);
            } else {
                ret = false;
            }
        } else {
            ret = doCancelDownload(new long[] {downloadId});
        }
        return ret;
    }

    /**
     * Cancel downloads of episodes.
     * <p/>
     *
     * @param ids Podcast episode entries.
     * @return true if it succeeded to cancel, false otherwise.
     */
    boolean cancelDownloads(Integer[] ids) {
        boolean ret = false;
        if (ids != null && ids.length > 0) {
            // Episode ids are turned into DownloadManager ids through the local table, and an
            // empty or null id array gives false at once.
            long[] downloadIds = mDownloadHelper.findDownloadIds(ids);
            ret = cancelAllDownloads(downloadIds);
        }
        return ret;
    }

    /**
     * Cancel the given downloads.
     */
    boolean cancelAllDownloads(long[] downloadIds) {
        boolean ret = false;
        if (downloadIds != null && downloadIds.length > 0) {
            ret = doCancelDownload(downloadIds);
        }
        return ret;
    }

    /**
     * Reset pending episodes before updating RSS.
     */
    void resetPendings() {
        // The reset is skipped while the initial auto-download setup is still required, so no
        // pending marks are cleared before auto download can start.
        if (!mSettings.initAutoDownloadeRequired()) {
            // Initialize pending episodes.
            updateAllItemStatus("pending", "online");
        }
    }

    /**
     * Remove contents auto downloaded and played.
     * <p/>
     *
     * @param chIds channel IDs where call checking.
     */
    void removeADPlayedContents(List<Integer> chIds) {
        // Deletes every auto-downloaded file of the given channels whose episode is marked played,
        // no matter how many there are.
        doRemoveADContents(true, chIds, -1); // -1 means don't care
    }

    /**
     * Remove auto downloaded contents beyond the given number of newest ones.
     * <p/>
     *
     * @param chIds channel IDs where call checking.
     * @param maxContents the number of remainders.
     */
    void removeADContents(List<Integer> chIds, int maxContents) {
        // Keeps the maxContents newest auto-downloaded files per channel and deletes the older
        // ones; a maxContents of zero or below deletes nothing.
        doRemoveADContents(false, chIds, maxContents);
    }

    /**
     * Works in two passes: first over the entries DownloadManager still knows, then over ids it no
     * longer returns but that are still in the local table; true means at least one episode was
     * reset.
     */
    private boolean doCancelDownload(long[] downloadIds) {
        boolean ret = false;

        if (downloadIds != null && downloadIds.length > 0) {
            List<Long> canceledIds = new ArrayList<Long>();

            // Remove target IDs known to Download Manager
            DownloadManager.Query query = new DownloadManager.Query();
            // A filter by id returns only the ids DownloadManager still has, so ids it has dropped
            // are handled by the second pass.
            query.setFilterById(downloadIds);
            Cursor c = mDownloadManager.query(query);
            if (c != null) {
                while (c.moveToNext()) {
                    int status = c.getInt(c.getColumnIndex(
                            DownloadManager.COLUMN_STATUS));
                    long downloadId = c.getLong(c.getColumnIndex(
                            DownloadManager.COLUMN_ID));

                    // Completed downloads are not canceled.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        // Each id that is not yet complete is marked as handled before removal,
                        // even if removal fails, so the second pass does not reset it a second
                        // time.
                        canceledIds.add(downloadId);
                        // remove returns how many entries it dropped; zero leaves both the mapping
                        // and the episode status as they were.
                        if (mDownloadManager.remove(downloadId) != 0) {

                            ret = true;

                            // to cancel a download, look up the episode first.
                            int itemId = mDownloadHelper.findItemId(downloadId);

                            // remove entry in our local database
                            mDownloadHelper.remove(downloadId);

                            // initialize status field to online
                            if (itemId > 0) {
                                // The status goes back to "online" only if it is still
                                // "downloading", and the auto-download flag is cleared.
                                updateItemStatus(itemId, "downloading", "online",
                                        PodcastProvider.FALSE);
                            }
                        } else {
                            Logger.w("fail to remove from download manager");
                        }
                    }
                }
                c.close();
            }

            // Something had been registered in local database.
            for (long downloadId : downloadIds) {
                // Ids not handled above are either complete or unknown to DownloadManager; any
                // that still map to an episode lose their mapping, and the episode goes back to
                // "online" if it is still "downloading".
                if (!canceledIds.contains(downloadId)) {
                    int itemId = mDownloadHelper.findItemId(downloadId);
                    if (itemId != -1) {
                        // remove entry firstly.
                        mDownloadHelper.remove(downloadId);
                        updateItemStatus(itemId, "downloading", "online", PodcastProvider.FALSE);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    private void doRemoveADContents(boolean removePlayed, List<Integer> chIds, int maxContents) {
        // Played-file removal needs no count; count-based removal needs a positive maxContents;
        // both need at least one channel.
        if ((!removePlayed && maxContents <= 0) || (chIds == null ||
                chIds.isEmpty())) {
            return;
        }
        // In played mode the query gains the extra condition is_played=1; otherwise every
        // auto-downloaded episode of the channel is returned.
        String select = removePlayed ? "is_played" : null;
        String selectArg =
                removePlayed ? String.valueOf(1) : null;
        List<String> items = new ArrayList<String>();
        for (Integer chId : chIds) {
            List<String> path = getAutoDownloadedPath(chId, select, selectArg);
            if (path == null || path.isEmpty()) {
                continue;
            }
            if (removePlayed) {
                items.addAll(path);
            } else {
                // Remove contents more than maxContents
                if (path.size() > maxContents) {
                    items.addAll(path.subList(maxContents, path.size()));
                }
            }
        }
        if (!items.isEmpty()) {
            FileUtils fileUtils = new FileUtils(mContext);
            for (String path : items) {
                // A _data value that is still a valid URL has no local file behind it, and a file
                // that is playing right now is kept; both are skipped.
                if (!URLUtil.isValidUrl(path) && !fileUtils.isPlaying(path)) {
                    fileUtils.deleteFile(path);
                }
            }
        }
    }

    // Start download
    private void download(int id, boolean isManual) {
        // Any failed check returns before enqueueing, so the episode's status, file name and
        // mapping stay as they were.
        DownloadItem item = makeDownloadItem(id);
        if (item == null) {
            Logger.e("download: Failed to query download item.");
            return;
        }
        Uri targetUri = item.getUri();
        if (!URLUtil.isValidUrl(targetUri.toString())) {
            Logger.e("download: Target URI is invalid.");
            return;
        }
        String destinationDir = item.getDestinationDir();
        if (TextUtils.isEmpty(destinationDir)) {
            Logger.e("download: Failed to make destination directory.");
            return;
        }
        String fileName = item.getExpectedFileName();
        if (TextUtils.isEmpty(fileName)) {
            Logger.e("fileName: Failed to make file name.");
            return;
        }
        // The joined path must resolve inside the destination directory, so a file name such as
        // "../x.mp3" is rejected before anything is written.
        if (!isInsideDir(destinationDir, destinationDir + File.separator + fileName)) {
            Logger.e("fileName: File name is outside of destination directory.");
            return;
        }
        // The request is queued first, and only then are the file name, status and id mapping
        // stored for the episode.
        long downloadId = download(item.getUri(), item.getTitle(), destinationDir, fileName,
                isManual);
        updateItem(PodcastProvider.getEpisodeUri(id),
                "file_name", fileName, null, null);
        // The status is set whatever it was before; the auto_downloaded flag is TRUE only for
        // automatic downloads, and the delete methods select on it.
        updateItemStatus(id, "downloading",
                isManual ? PodcastProvider.FALSE : PodcastProvider.TRUE);
        // This mapping lets cancelDownload, download(int) and onDownloadCompleted find the episode
        // from a DownloadManager id.
        mDownloadHelper.add(downloadId, id);
    }

    // Wrapper for Download Manager.
    private long download(Uri targetUri, String title, String destinationDir, String fileName,
            boolean isManual) {
        Logger.d("download: " + targetUri.toString() + ", " + destinationDir);

        trackDownload(isManual);

        Uri destUri = getDestinationUri(destinationDir, fileName);
        // Any completed DownloadManager entry whose local URI equals the new destination is
        // removed before the new request to that same file is queued.
        removeDmDbIfExists(destUri);

        DownloadManager.Request request = new DownloadManager.Request(targetUri);
        request.setTitle(title);
        request.setDestinationUri(destUri);
        request.allowScanningByMediaScanner();

        // Manual requests set no network type, so they keep the DownloadManager default; auto
        // requests are limited to Wi-Fi, plus mobile when the setting allows it.
        if (!isManual) {
            // Auto download uses Wi-Fi, and mobile only if allowed by settings
            int ntType = DownloadManager.Request.NETWORK_WIFI;
            if (mSettings.getMobileUsageForAutoDownload()) {
                ntType |= DownloadManager.Request.NETWORK_MOBILE;
            }
            request.setAllowedNetworkTypes(ntType);
        }
        // enqueue returns the id that the caller stores in the local table and that later arrives
        // with DOWNLOAD_COMPLETE.
        return mDownloadManager.enqueue(request);
    }

    // Query channel from channels table.
    private Cursor queryChannel(int channelId) {
        Uri uri = PodcastProvider.getChannelUri(channelId);
        String[] projection = new String[]
                {
                        "title",
                        "author",
                        "storage"
                };
        return query(uri, projection, null, null, null);
    }

    // Query item from episodes table.
    private Cursor queryItem(int itemId) {
        Uri uri = PodcastProvider.getEpisodeUri(itemId);
        String[] projection = new String[]
                {
                        "title",
                        "_data",
                        "class",
                        "channel_id",
                        "mimetype",
                        "file_name"
                };
        return query(uri, projection, null, null, null);
    }

    // Query wrapper for PodcastProvider.
    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String order) {
        // Unlike getFileNameRec, callers of this wrapper receive either null or a cursor already
        // on its first row, and must close it themselves.
        Cursor cursor = mContext.getContentResolver().query(uri, projection, selection,
                selectionArgs,
                order);
        if (cursor == null) {
            // Couldn't query database.
            return null;
        }
        if (cursor.moveToFirst()) {
            return cursor;
        }
        // An empty result is closed here and returned as null, so "no rows" and "query failed"
        // look the same to callers.
        cursor.close();
        return null;
    }

    // Construct download item.
    private DownloadItem makeDownloadItem(int id) {

        DownloadItem item = null;

        // Returns null when either the episode row or its channel row is missing, and download
        // logs this and stops.
        Cursor c = queryItem(id);
        if (c != null) {
            String title = c.getString(c.getColumnIndex("title"));
            String uriString = c.getString(c.getColumnIndex("_data"));
            int channelId = c.getInt(c.getColumnIndex("channel_id"));
            String cls = c.getString(c.getColumnIndex("class"));
            String fileName = c.getString(c.getColumnIndex("file_name"));
            c.close();

            String chTitle = null;
            PodcastSettings.StorageLocation location = null;
            c = queryChannel(channelId);
            if (c != null) {
                chTitle = c.getString(c.getColumnIndex("title"));
                int storage = c.getInt(c.getColumnIndex("storage"));
                // The channel's storage column chooses the storage location used for the
                // destination directory.
                location = PodcastSettings.StorageLocation.convert(storage);
                c.close();
            } else {
                // There is no channel with id.
                return null;
            }
            String destinationDir = getDestinationDir(location, cls, chTitle);
            // Asks for a file name no other episode of the channel of the same class uses; if none
            // can be found (null), the stored name is used as it is.
            String newFileName = getFileName(channelId, cls, fileName);
            if (TextUtils.isEmpty(newFileName)) {
                // uses current file name as fallback.
                newFileName = fileName;
            }
            item = new DownloadItem(Uri.parse(uriString), title, destinationDir, newFileName);
        }
        return item;
    }

    private String getDestinationDir(PodcastSettings.StorageLocation location, String clsType,
            String title) {

        // Null arguments are thrown as IllegalArgumentException rather than returned as null, so a
        // missing channel title or class stops download with an exception.
        if (location == null || clsType == null || title == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        String ret = null;

        FileUtils fileUtils = new FileUtils(mContext);
        String path = fileUtils.getPath(location.type(), MediaType.fromClass(clsType));
        if (path != null) {
            // e.g. /storage/sdcard/podcast/music/my channel
            ret = path + title;
            if (!isInsideDir(path, ret)) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Both paths are made canonical, so "." and ".." parts are resolved before the comparison; an
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String child = new File(target).getCanonicalPath();
            // The trailing separator stops a sibling that only shares a prefix from passing:
            // "/a/bc" is not inside "/a/b", while "/a/b/c" is.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return child.equals(base) || child.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // Get a file name that isn't used by another episode of the channel
    private String getFileName(int channelId, String clsType, String fileName) {

        // Begins with counter 0, which first tries the episode's own stored name unchanged.
        return getFileNameRec(channelId, clsType, fileName, 0);
    }

    private String getFileNameRec(int channelId, String clsType, String fileName, int counter) {
        // An empty name gives null at every level, and makeDownloadItem then falls back to the
        // stored (empty) name, which download rejects.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        String ret = fileName;
        int expectCount = 1;

        // The suffix always goes into the original name, so the third try is e123-2.mp3, not
        // e123-1-2.mp3; a name without a dot gets it at the end.
        if (counter > 0) {
            // e.g. first(e123.mp3) -> second(e123-1.mp3)
            int pos = fileName.lastIndexOf(".");
            if (pos == -1) {
                ret = fileName + "-" + counter;
            } else {
                StringBuilder sb = new StringBuilder(fileName);
                ret = sb.insert(pos, "-" + counter).toString();
            }
            // The stored name should match exactly one row (the episode itself), while a suffixed
            // name must match no row at all.
            expectCount = 0;
        }
        Uri uri = PodcastProvider.getEpisodesUri(channelId);
        String[] projection = new String[]
                {
                        "_id",
                        "class",
                        "file_name"
                };
        String selection = "class=? AND file_name=?";
        String[] selectionArgs = new String[] {clsType, ret};
        Cursor c = mContext.getContentResolver().query(uri, projection, selection, selectionArgs,
                null);
        if (c != null) {
            try {
                int count = c.getCount();
                // Example: if two episodes store e123.mp3 the count is 2, not 1, so e123-1.mp3 is
                // tried next; a count of 0 there returns it.
                if (count != expectCount) {
                    // The original name is used only by the item itself,
                    // a suffixed name must not be used at all.
                    ret = getFileNameRec(channelId, clsType, fileName, ++counter);
                }
            } finally {
                c.close();
            }
            return ret;
        }
        // A failed query gives null here, and through the recursion the whole lookup returns null.
        return null;
    }

    private Uri getDestinationUri(String destinationDir, String fileName) {

        // Make sure that destination folder should exist.
        File dir = new File(destinationDir);
        // A failed mkdirs is only logged; the request is still built, and DownloadManager reports
        // any error through the completion callback.
        if (!dir.exists()) {
            boolean succeeded = dir.mkdirs();
            if (!succeeded) {
                // Just leave it. (let DownloadManager fail)
                Logger.w("getDestinationUri: Couldn't make destination directories.");
            }
        }
        File dest = new File(destinationDir + File.separator + fileName);
        return Uri.fromFile(dest);
    }

    // Update item status of episodes database.
    private void updateItemStatus(int id, String statusFrom, String statusTo) {
        // Changes only the status column and leaves auto_downloaded alone; with a non-empty
        // statusFrom the update applies only while the row still has that status.
        Uri uri = PodcastProvider.getEpisodeUri(id);
        String selection = null;
        String[] selectionArgs = null;
        if (statusFrom != null && !statusFrom.isEmpty()) {
            selection = "status=?";
            selectionArgs = new String[] {statusFrom};
        }
        updateAllItemStatus(uri, statusTo, selection, selectionArgs);
    }

    // Update item status of episodes database.
    private void updateItemStatus(int id, String statusTo, int autoDownloaded) {
        // Passes no statusFrom, so the status and flag are written whatever the current status is.
        updateItemStatus(id, null, statusTo, autoDownloaded);
    }

    // Update item status of episodes database.
    private void updateItemStatus(int id, String statusFrom, String statusTo,
            int autoDownloaded) {
        Uri uri = PodcastProvider.getEpisodeUri(id);
        String selection = null;
        String[] selectionArgs = null;
        // onDownloadCompleted and the cancel paths rely on this filter so that a status changed
        // elsewhere in the meantime is not overwritten.
        if (statusFrom != null && !statusFrom.isEmpty()) {
            selection = "status=?";
            selectionArgs = new String[] {statusFrom};
        }

        // Update status and auto download flag.
        ContentValues values = new ContentValues();
        values.put("status", statusTo);
        values.put("auto_downloaded", autoDownloaded);

        updateItem(uri, values, selection, selectionArgs);
    }

    /**
     * Applies across every channel's episodes: every row whose status is statusFrom gets statusTo.
     */
    private void updateAllItemStatus(String statusFrom, String statusTo) {
        // Update status of all episodes in statusFrom.
        Uri uri = PodcastProvider.getEpisodesUri();
        String[] selectionArgs = new String[] {statusFrom};
        String selection = "status=?";
        updateAllItemStatus(uri, statusTo, selection, selectionArgs);
    }

    private void updateAllItemStatus(Uri uri, String statusTo, String selection,
            String[] selectionArgs) {
        updateItem(uri, "status", statusTo, selection,
                selectionArgs);
    }

    private void updateItem(Uri uri, String column, String value, String selection,
            String[] selectionArgs) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateItem(uri, values, selection, selectionArgs);
    }

    private void updateItem(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // The count of changed rows is only logged; zero matching rows is not treated as an error.
        int ret = mContext.getContentResolver().update(uri, values, selection, selectionArgs);
        Logger.d(ret + " column updated to " + values);
    }

    // Check whether to allow auto download or not.
    private boolean allowAutoDownload() {
        boolean ret = false;
        // 1. If initial screen is not completed.
        // It means the first connection was NOT completed,
        // auto download should be skipped.
        if (!mSettings.initAutoDownloadeRequired()) {
            if (ConnectivityChecker.isConnected(mContext)) {
                boolean mobileEnabled = mSettings.getMobileUsageForAutoDownload();
                if (mobileEnabled) {
                    ret = true;
                } else {
                    if (ConnectivityChecker.isWifiConnected(mContext)) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    // Remove a completed Download Manager entry with the same destination.
    private void removeDmDbIfExists(Uri destUri) {

        boolean found = false;
        long id = -1;

        DownloadManager.Query query = new DownloadManager.Query();
        // Only completed entries are scanned, so a request that is still running to the same file
        // is not touched.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor c = mDownloadManager.query(query);
        if (c != null) {
            while (c.moveToNext()) {
                String uri = c.getString(c.getColumnIndex(
                        DownloadManager.COLUMN_LOCAL_URI));
                if (TextUtils.isEmpty(uri)) {
                    continue;
                }
                Uri dbUri = Uri.parse(uri);
                // The stored local URI is parsed and compared with the planned file URI; the first
                // match ends the scan.
                if (destUri.compareTo(dbUri) == 0) {
                    String sId = c.getString(c.getColumnIndex(
                            DownloadManager.COLUMN_ID));
                    if (!TextUtils.isEmpty(sId)) {
                        id = Long.parseLong(sId);
                        found = true;
                        break;
                    }
                }
            }
            c.close();
        }
        if (found) {
            // Removal happens after the cursor is closed, and only for the single entry found.
            mDownloadManager.remove(id);
        }
    }

    private void trackDownload(boolean manual) {
        if (manual) {
            // Each started download is counted as manual or auto according to the isManual flag it
            // was called with.
            PodcastTracker.getInstance().trackEvent("action", "download_manual");
        } else {
            PodcastTracker.getInstance().trackEvent("action", "download_auto");
        }
    }

    /**
     * Maps a DownloadManager id to a Result; null is returned for any status other than successful
     * or failed, and the item id is -1 when the mapping is missing.
     */
    Result onDownloadCompleted(long id, MediaScannerConnection.OnScanCompletedListener listener) {
        Result ret = null;
        String title = null;
        String uriString = null;
        int channelId = -1;
        // These defaults remain if the DownloadManager query returns null, so that case yields a
        // failure built from ERROR_UNKNOWN.
        int status = DownloadManager.STATUS_FAILED;
        int reason = DownloadManager.ERROR_UNKNOWN;

        boolean cancel = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = mDownloadManager.query(query);
        if (c != null) {
            if (c.moveToFirst()) {
                title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                Logger.d("onDownloadCompleted: " + title + ", " + uriString + ", " + status + ", "
                        + reason);
            } else {
                // Empty
                cancel = true;
                // An id that DownloadManager no longer returns is treated as removed, and is
                // reported as ERROR_CANCELED rather than as a download error.
                status = DownloadManager.STATUS_FAILED;
                Logger.d("onDownloadCompleted: canceled");
            }
            c.close();
        }

        int itemId = mDownloadHelper.findItemId(id);
        // The mapping is removed for every outcome, so a later download call for this episode
        // queues a new request.
        mDownloadHelper.remove(id); // remove entry.
        if (itemId > 0) {
            // The status goes from "downloading" back to "online" whatever the outcome, and only
            // if it is still "downloading".
            updateItemStatus(itemId, "downloading", "online");
            // Try to retrieve channel ID for regarding item.
            c = queryItem(itemId);
            if (c != null) {
                channelId = c.getInt(c.getColumnIndex("channel_id"));
                c.close();
            } else {
                Logger.w("Couldn't get channel ID.");
            }
        }

        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                // Update Media Db to respond to Media scanner at this time.
                startMediaScanner(uriString, listener);
                ret = new Result(PodcastError.SUCCESS, itemId, channelId, title);
                break;
            case DownloadManager.STATUS_FAILED:
                if (cancel) {
                    ret = new Result(PodcastError.ERROR_CANCELED, itemId, channelId, title);
                } else {
                    // The DownloadManager reason code is turned into a PodcastError for the
                    // caller.
                    ret = new Result(PodcastError.fromDownloadManagerError(reason),
                            itemId, channelId, title);
                }
                break;
        }
        return ret;
    }

    void playDownloadedContent(int id) {
        Cursor ic = queryItem(id);
        if (ic != null) {
            // The _data value is used as a URI when it is a valid URL and as a local file path
            // otherwise.
            Uri uri = getUriForPlay(ic.getString(ic.getColumnIndex("_data")));
            String title = ic.getString(ic.getColumnIndex("title"));
            int channelId = ic.getInt(ic.getColumnIndex("channel_id"));
            String cls = ic.getString(ic.getColumnIndex("class"));
            String type = ic.getString(ic.getColumnIndex("mimetype"));
            if (TextUtils.isEmpty(type)) {
                // Without a stored MIME type, one is guessed from the file name's extension, which
                // can still give null.
                type = URLConnection.guessContentTypeFromName(uri.toString());
            }
            ic.close();
            Cursor cc = queryChannel(channelId);
            if (cc != null) {
                String channelTitle = cc.getString(cc.getColumnIndex("title"));
                String author = cc.getString(cc.getColumnIndex("author"));
                cc.close();
                IntentHelper.startPlay(mContext, uri, title, channelTitle, author, type, cls,
                        true);
                // The episode is marked played only after playback is started, and only when its
                // channel row exists.
                setIsPlayed(id, PodcastProvider.TRUE);
            }
        }
    }

    // Start MediaScanner to refresh Media DB for indexing.
    private void startMediaScanner(String uriString, MediaScannerConnection.OnScanCompletedListener
            l) {
        if (TextUtils.isEmpty(uriString)) {
            return;
        }
        Uri uri = Uri.parse(uriString);
        if (uri != null) {
            // Only the path part of the local URI is passed to the scanner, with no MIME types.
            String[] paths = new String[] {uri.getPath()};
            MediaScannerConnection.scanFile(mContext, paths, null, l);
        }
    }

    private Uri getUriForPlay(String uriString) {
        Uri uri;
        if (URLUtil.isValidUrl(uriString)) {
            uri = Uri.parse(uriString);
        } else {
            uri = Uri.fromFile(new File(uriString));
        }
        return uri;
    }

    /**
     * Writes the is_played column that the played-file removal selects on.
     */
    private void setIsPlayed(int itemId, int isPlayed) {
        ContentValues values = new ContentValues();
        values.put("is_played", isPlayed);
        Uri uri = PodcastProvider.getEpisodeUri(itemId);
        mContext.getContentResolver().update(uri, values, null, null);
    }

    // Retrieve all channel id. If not, return null.
    private List<Integer> getAllChannelIds() {
        Uri uri = PodcastProvider.getChannelsUri();
        String[] projection = new String[] {"_id"};
        String selection = null;
        String[] selectionArgs = null;
        String order = null;
        // No rows and a failed query both give null, which downloadLatest treats as having no
        // channel.
        Cursor c = query(uri, projection, selection, selectionArgs, order);
        if (c == null) {
            // no channel available
            return null;
        }
        List<Integer> chIds = new ArrayList<Integer>();
        do {
            chIds.add(c.getInt(c.getColumnIndex("_id")));
        } while (c.moveToNext());
        c.close();
        return chIds;
    }

    private List<String> getAutoDownloadedPath(int chId, String select, String selectArg) {
        String[] projection = new String[]
                {
                        "_id",
                        "_data",
                        "status",
                        "auto_downloaded",
                        "date"
                };
        // The optional column is added to the projection and to the selection as "column=?", and
        // it is bound to selectArg.
        if (!TextUtils.isEmpty(select)) {
            List<String> items = new ArrayList<String>(Arrays.asList(projection));
            items.add(select);
            projection = items.toArray(new String[items.size()]);
        }
        // Only auto-downloaded episodes that are downloaded or still downloading are returned, so
        // manually downloaded files are never selected.
        String selection = "(status='downloaded' or status='downloading')" +
                " AND auto_downloaded='1'";
        if (!TextUtils.isEmpty(select)) {
            selection += " AND " + select + "=?";
        }

        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(selectArg)) {
            selectionArgs = new String[] {selectArg};
        }
        // Newest first; removeADContents depends on this order to keep the newest maxContents
        // files.
        String order = "date DESC";

        Uri uri = PodcastProvider.getEpisodesUri(chId);
        Cursor c = query(uri, projection, selection, selectionArgs, order);
        if (c == null) {
            // no episode available
            return null;
        }
        List<String> ret = new ArrayList<String>();
        do {
            String path = c.getString(c.getColumnIndex("_data"));
            ret.add(path);
        } while (c.moveToNext());
        c.close();
        return ret;
    }

    /**
     * Outcome returned to callers: the error code plus the episode id, channel id and title, any
     * of which may be -1 or null when a lookup failed.
     */
    static class Result {

        private final PodcastError mError;
        private final int mId;
        private final int mChannelId;
        private final String mTitle;

        Result(PodcastError error, int itemId, int channelId, String title) {
            mError = error;
            mId = itemId;
            mChannelId = channelId;
            mTitle = title;
        }

        boolean isSucceeded() {
            // Only SUCCESS counts as success; every other PodcastError, including ERROR_CANCELED,
            // gives false.
            return mError == PodcastError.SUCCESS;
        }

        PodcastError getError() {
            return mError;
        }

        int getId() {
            return mId;
        }

        int getChannelId() {
            return mChannelId;
        }

        String getTitle() {
            return mTitle;
        }
    }

    // Local class DownloadItem.
    private static class DownloadItem {

        private final Uri mUri;
        private final String mTitle;
        private final String mDestDir;
        private final String mFileName;

        private DownloadItem(Uri uri, String title, String destDir, String fileName) {

            mUri = uri;
            mTitle = title;
            mDestDir = destDir;
            mFileName = fileName;
        }

        private Uri getUri() {
            return mUri;
        }

        private String getTitle() {
            return mTitle;
        }

        private String getDestinationDir() {
            return mDestDir;
        }

        private String getExpectedFileName() {
            return mFileName;
        }
    }
}
