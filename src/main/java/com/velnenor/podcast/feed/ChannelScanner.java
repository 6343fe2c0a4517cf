/*
 * Brings the episode rows in the podcast provider into line with the files that MediaStore lists
 * in each channel's directories. scanAllChannels runs scanChannel for every channel. scanChannel
 * collects the MediaStore ids of directories named after the channel title, under each storage
 * type that has a root and each media type. scanItems then lists the files in those directories
 * and rewrites each episode's status and _data to match. The ids of episodes marked downloaded
 * whose file is gone are returned as lost.
 */
package com.velnenor.podcast.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.device.FileUtils;
import com.velnenor.podcast.device.MediaStoreCursorWrapper;
import com.velnenor.podcast.device.MediaStoreQueryFactory;
import com.velnenor.podcast.device.MediaType;
import com.velnenor.podcast.device.Storage;
import com.velnenor.podcast.provider.PodcastProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This handles scanning of downloaded folder. This will make sure database has same information
 * as files that are downloaded.
 */
class ChannelScanner {
    private final Context mContext;
    private final FileUtils mFileUtils;

    ChannelScanner(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mContext = context;
        mFileUtils = new FileUtils(mContext);
    }

    /**
     * Appends the lost ids of every channel in cursor order. If the channel query returns null,
     * the result is an empty list.
     */
    List<Integer> scanAllChannels() {
        Logger.d("scanAllChannels");
        List<Integer> lostItems = new ArrayList<Integer>();
        Cursor c = queryChannels();
        if (c != null) {
            while (c.moveToNext()) {
                int channelId = c.getInt(c.getColumnIndex("_id"));
                lostItems.addAll(scanChannel(channelId));
            }
            c.close();
        }
        return lostItems;
    }

    /**
     * If no channel row is found, parentIds stays empty and scanItems sees no files. In that case
     * every episode with status downloaded is reset to online and returned as lost.
     */
    List<Integer> scanChannel(final int channelId) {
        Logger.d("scanChannel: " + channelId);
        List<Integer> lostItems = new ArrayList<Integer>();
        List<Integer> parentIds = new ArrayList<Integer>();
        Cursor c = queryChannel(channelId);
        if (c != null) {
            if (c.moveToFirst()) {
                String title = c.getString(c.getColumnIndex("title"));

                for (Storage.StorageType storage : Storage.StorageType.values()) {
                    // UNKNOWN is skipped, and so is any storage type whose root is null, so only
                    // mounted known storages are searched.
                    if (storage != Storage.StorageType.UNKNOWN) {
                        if (mFileUtils.getRoot(storage) != null) {
                            for (MediaType media : MediaType.values()) {
                                // The title is appended to the getPath result with no separator
                                // added between them.
                                String path = mFileUtils.getPath(storage, media) + title;
                                if (!TextUtils.isEmpty(path)) {
                                    MediaStoreCursorWrapper mc = MediaStoreQueryFactory.queryFileByPath(mContext, path);
                                    if (mc != null) {
                                        if (mc.moveToFirst()) {
                                            // Only the first MediaStore row for each path is used
                                            // as a parent directory id.
                                            parentIds.add(mc.getId());
                                        }
                                        mc.close();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            c.close();
        }
        // Sync the episodes with the files found in the channel directories.
        lostItems.addAll(scanItems(channelId, parentIds));
        return lostItems;
    }

    /**
     * Files are keyed by file name alone. If two directories hold the same name, the path from the
     * later directory overwrites the earlier one.
     */
    private List<Integer> scanItems(final int channelId, final List<Integer> parentIds) {
        List<Integer> lostItems = new ArrayList<Integer>();
        Map<String, String> downloads = new HashMap<String, String>();
        for (int parentId : parentIds) {
            MediaStoreCursorWrapper mc = MediaStoreQueryFactory.queryFilesInDirectory(mContext, parentId);
            if (mc != null) {
                while (mc.moveToNext()) {
                    downloads.put(mc.getFileName(), mc.getFilePath());
                }
                mc.close();
            }
        }

        Cursor c = queryEpisodes(channelId, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("_id"));
                String status = c.getString(c.getColumnIndex("status"));
                String fileName = c.getString(c.getColumnIndex("file_name"));
                String data = c.getString(c.getColumnIndex("_data"));
                // A present file with a non-downloaded status becomes downloaded, with its path
                // and is_played false. A downloaded episode whose stored path differs only gets
                // its path updated, and is_played is kept. A downloaded episode with no file falls
                // back to online, with its url as _data. Other rows are not changed.
                if (downloads.containsKey(fileName)) {
                    if (!isDownloadedStatus(status)) {
                        updateItem(id, downloads.get(fileName), "downloaded", false);
                    } else if (!downloads.get(fileName).equals(data)) {
                        updateItem(id, downloads.get(fileName), "downloaded");
                    }
                } else {
                    if (isDownloadedStatus(status)) {
                        String url = c.getString(c.getColumnIndex("url"));
                        updateItem(id, url, "online", false);
                        lostItems.add(id);
                    }
                }
            }
            c.close();
        }
        return lostItems;
    }

    /**
     * Null-tolerant because the literal is the receiver: a null status counts as not downloaded.
     */
    private boolean isDownloadedStatus(final String status) {
        return "downloaded".equals(status);
    }

    private Cursor queryChannel(final int channelId) {
        String[] projection = {
                "_id",
                "title"};
        return query(PodcastProvider.getChannelUri(channelId), projection, null, null);
    }

    private Cursor queryChannels() {
        String[] projection = {
                "_id",
                "title"};
        return query(PodcastProvider.getChannelsUri(), projection, null, null);
    }

    private Cursor queryEpisodes(final int id, final String selectionColumn,
            final String selectionArg) {
        // Query episodes of the channel, optionally filtered by one column.
        String[] projection = {"_id",
                "title",
                "_data",
                "url",
                "status",
                "file_name"};
        return query(PodcastProvider.getEpisodesUri(id), projection, selectionColumn, selectionArg);
    }

    /**
     * Builds at most one column=? condition with its argument bound. When the column is null, no
     * selection is applied.
     */
    private Cursor query(final Uri uri, final String[] projection, final String selectionColumn,
            final String selectionArg) {
        String selection = (selectionColumn == null) ? null : selectionColumn + "=?";
        String[] selectionArgs = (selectionArg == null) ? null : new String[] {selectionArg};
        return mContext.getContentResolver().query(uri,
                projection, selection, selectionArgs, null);
    }

    /**
     * Leaves is_played unchanged. An online status also clears auto_downloaded. The returned row
     * count is not used by callers in this class.
     */
    private int updateItem(final int id, final String data, final String status) {
        ContentValues values = new ContentValues();
        values.put("_data", data);
        values.put("status", status);
        if (status.equals("online")) {
            values.put("auto_downloaded", PodcastProvider.FALSE);
        }
        Uri uri = PodcastProvider.getEpisodeUri(id);
        return mContext.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Same as the three-argument update, but it also writes is_played.
     */
    private int updateItem(final int id, final String data, final String status,
            final boolean isPlayed) {
        ContentValues values = new ContentValues();
        values.put("_data", data);
        values.put("status", status);
        values.put("is_played", isPlayed);
        if (status.equals("online")) {
            values.put("auto_downloaded", PodcastProvider.FALSE);
        }
        Uri uri = PodcastProvider.getEpisodeUri(id);
        return mContext.getContentResolver().update(uri, values, null, null);
    }
}
