package com.velnenor.podcast.feed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.URLUtil;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.PodcastError;
import com.velnenor.podcast.device.FileUtils;
import com.velnenor.podcast.device.MediaType;
import com.velnenor.podcast.device.Storage;
import com.velnenor.podcast.feed.rss.Channel;
import com.velnenor.podcast.feed.rss.Item;
import com.velnenor.podcast.feed.rss.RSSParser;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Responsible for channel updating.
 */
class FeedUpdater {

    /** Application context.*/
    private final Context mContext;

    /**
     * Result for updating and subscribing.
     */
    static class Result {

        /** The channel id in database. */
        private final int mId;

        /** The channel title. */
        private final String mTitle;

        /** The result of the request. */
        private final PodcastError mError;

        /** The number of new items. */
        private final int mNumOfNewItems;

        /**
         * @param error the result of the request.
         * @param id    the channel ID in database.
         * @param title the channel title.
         * @param numOfNewItems the number of new items.
         */
        Result(PodcastError error, int id, String title, int numOfNewItems) {
            mError = error;
            mId = id;
            mTitle = title;
            mNumOfNewItems = numOfNewItems;
        }

        /**
         * @return true the request is succeeded.
         */
        boolean isSucceeded() {
            return (mError == PodcastError.SUCCESS) ? true : false;
        }

        /**
         * @return the channel id.
         */
        int getId() {
            return mId;
        }

        /**
         * @return the channel title.
         */
        String getTitle() {
            return mTitle;
        }

        /**
         * @return the result of the request.
         */
        PodcastError getError() {
            return mError;
        }

        /**
         * @return number of new items.
         */
        int getNumOfNewItems() {
            return mNumOfNewItems;
        }
    }

    /**
     * Downloads the RSS file.
     */
    static class Downloader {

        /** Error type of the request. */
        private PodcastError mError;

        /**
         * Default constructor.
         */
        Downloader() {
            // Starts as ERROR_NETWORK and changes only on a 404. A null result, any other status
            // or an IOException therefore all report a network error. The value is read only when
            // no stream was returned.
            mError = PodcastError.ERROR_NETWORK;
        }

        /**
         * @param uri RSS url to download.
         * @return the RSS content.
         */
        private InputStream download(String uri) {
            return handleResponse(new HttpHelper().httpRequestGet(uri, null));
        }

        /**
         * Handles the response with the given {@link HttpHelper.Result} object and returns the input stream.
         * @param result the HTTP request result.
         * @return the input stream from the response.
         */
        private InputStream handleResponse(HttpHelper.Result result) {
            InputStream is = null;
            if (result == null) {
                Logger.w("handleResponse: Result is null");
                return is;
            }

            int response = result.getResponse();
            switch (response) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        int length = result.getConnection().getContentLength();
                        // A zero Content-Length is only logged; the stream is still returned and
                        // parsed.
                        if (length == 0) {
                            Logger.w("handleResponse: Content-Length is 0");
                        }

                        is = result.getConnection().getInputStream();
                    } catch (IOException e) {
                        Logger.e("handleResponse:" + e.getMessage());
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    mError = PodcastError.ERROR_RSS_NOT_FOUND;
                    break;
                default:
                    break;
            }
            return is;
        }

        /**
         * @return the result of the request.
         */
        private PodcastError getError() {
            return mError;
        }
    }

    /**
     * Constructor.
     * @param context The context.
     */
    FeedUpdater(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        this.mContext = context;
    }

    /**
     * Updates the channel with the given id.
     * @param channelId The channel ID.
     * @return the result of the request.
     */
    Result updateChannel(int channelId) {
        Logger.d("updateChannel:" + channelId);

        String uri = null;
        String title = null;

        // Gets the channel uri from the id.
        Cursor c = queryChannels("_id", String.valueOf(channelId));
        if (c != null) {
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("_data");
                uri = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("title");
                title = c.getString(columnIndex);
            }
            c.close();
        }

        // uri is null both when the row is missing and when its _data is null. The two cases are
        // told apart so a deleted channel gets ERROR_CHANNEL_NOT_FOUND.
        if (uri == null) {
            return !channelExists(channelId) ?
                    new Result(PodcastError.ERROR_CHANNEL_NOT_FOUND, channelId, title, 0) :
                    new Result(PodcastError.ERROR_UNKNOWN, channelId, title, 0);
        } else {
            return doUpdateChannel(false, channelId, uri, title);
        }
    }

    /**
     * Subscribes a channel with the given RSS url.
     * @param uri The RSS url of the channel which is planning to be subscribed.
     * @return the result of the request.
     */
    Result subscribeChannel(String uri) {
        Logger.d("subscribeChannel:" + uri);

        int id = -1;

        // Checks if the channel has been subscribed already.
        Cursor c = queryChannels("_data", uri);
        if (c != null) {
            // An already subscribed URL returns success with 0 new items, without downloading
            // anything.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("_id");
                id = c.getInt(columnIndex);

                columnIndex = c.getColumnIndex("title");
                String title = c.getString(columnIndex);
                c.close();
                return new Result(PodcastError.SUCCESS, id, title, 0);
            }
            c.close();
        }

        // id is still -1 here. The URL stands in as the title until the feed has been parsed, and
        // doUpdateChannel replaces the id with the new row's id.
        return doUpdateChannel(true, id, uri, uri);
    }

    /**
     * Removes the channel associated with the given ID.
     * @param channelId the channel ID.
     * @param deleteFile A flag which indicates whether the related local file should be deleted.
     * @return The episode IDs of the deleted channel, or null if it had none.
     */
    Integer[] deleteChannel(int channelId, boolean deleteFile) {
        Logger.d("deleteChannel: " + channelId);

        FileUtils fu = new FileUtils(mContext);
        // Items go first because deleteItems needs their status and _data rows to find downloaded
        // files.
        Integer[] episodes = deleteItems(channelId, deleteFile, fu);

        // delete the channel folders.
        if (deleteFile) {
            // The channel title names its folders, so it must be read before deleteChannelById
            // removes the row below.
            Cursor c = queryChannels("_id", String.valueOf(channelId));
            if (c != null) {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex("title");
                    final String chTitle = c.getString(columnIndex);

                    // delete folders in every known storage.
                    for (Storage.StorageType storage : Storage.StorageType.values()) {
                        if (storage != Storage.StorageType.UNKNOWN && fu.getRoot(storage) != null) {

                            // delete folders of every media type.
                            for (MediaType media : MediaType.values()) {
                                String dataPath = fu.getPath(storage, media);

                                if (dataPath != null) {
                                    // No separator is added, so dataPath must already end with
                                    // one. Example: "/sdcard/Podcasts/" + "News" gives
                                    // "/sdcard/Podcasts/News". A title of ".." resolves to
                                    // "/sdcard" and is skipped by isInsideFolder.
                                    final String path = dataPath + chTitle;
                                    if (isInsideFolder(dataPath, path)) {
                                        fu.deleteFolder(path);
                                    }
                                }
                            }
                        }
                    }
                }
                c.close();
            }
        }

        // remove channel record from db.
        deleteChannelById(channelId);

        return episodes;
    }

    /**
     * Loads all channels from the database.
     * @return {@code Channel} IDs.
     */
    List<Integer> getAllChannels() {
        List<Integer> ret = new ArrayList<Integer>();
        Cursor c = queryChannels(null, null);
        if (c != null) {
            // Rows come in the default "_id DESC" order, so the newest channel id is listed first.
            while (c.moveToNext()) {
                int columnIndex = c.getColumnIndex("_id");
                int id = c.getInt(columnIndex);
                ret.add(id);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Gets a list of channels which have not been subscribed
     * from the given {@code channelUris}.
     * @param channelUris the channel URIs.
     * @return new channel URIs which are not added into database.
     */
    List<String> getUnsubscribedChannelUris(List<String> channelUris) {
        List<String> newChannelUris = new ArrayList<String>();
        boolean isSubscribed = false;
        Cursor c = queryChannels(null, null);
        if (c != null) {
            for (String channelUri : channelUris) {
                isSubscribed = false;
                if (c.getCount() == 0) {
                    newChannelUris.add(channelUri);
                } else {
                    // Rewind before each scan, because the previous scan left the cursor at a
                    // match or past the end. Repeated URIs in channelUris are returned repeatedly.
                    c.moveToPosition(-1);
                    while (c.moveToNext()) {
                        int columnIndex = c.getColumnIndex("_data");
                        String uri = c.getString(columnIndex);
                        if (channelUri.equals(uri)) {
                            isSubscribed = true;
                            break;
                        }
                    }
                    if (!isSubscribed) {
                        newChannelUris.add(channelUri);
                    }
                }
            }
            c.close();
        }

        return newChannelUris;
    }

    /**
     * Checks whether any channel is existed or not.
     * @return true if any channel is existed, otherwise false.
     */
    boolean channelExists() {
        return channelExists(null);
    }

    /**
     * A null id counts all channels, so the overload without arguments means "any channel exists".
     */
    private boolean channelExists(Integer id) {
        boolean ret = false;

        Cursor c = (id == null)
                ? queryChannels(null, null)
                : queryChannels("_id", String.valueOf(id));

        if (c != null) {
            ret = (c.getCount() > 0) ? true : false;
            c.close();
        }
        return ret;
    }

    /**
     * On subscribe the channel row is inserted only after a successful download and parse, so a
     * bad URL never leaves a row behind. The channel id in the Result is -1 if the insert fails.
     */
    private Result doUpdateChannel(boolean isSubscribe, int channelId, String uri, String title) {
        Downloader downloader = new Downloader();
        InputStream is = downloader.download(uri);
        Result result = null;

        if (is == null) {
            // no content to be parsed
            result = new Result(downloader.getError(), channelId, title, 0);
        } else {
            // parse the content
            final Channel channel = RSSParser.parse(is, uri);
            if (channel == null) {
                // invalid RSS
                result = new Result(PodcastError.ERROR_INVALID_RSS, channelId, title, 0);
            } else {
                // store parsed data in db
                if (isSubscribe) {
                    // insert a new channel
                    channelId = insertChannel(channel);
                }

                // insertChannel gives -1 when the provider's returned URI does not end in a
                // number.
                if (channelId < 0) {
                    result = new Result(PodcastError.ERROR_UNKNOWN, channelId,
                                        channel.getTitle(), 0);
                } else {
                    int newItems = 0;
                    try {
                        // update episodes
                        newItems = doUpdateItems(isSubscribe, channelId, channel);

                        // update channel
                        updateChannel(channelId, channel);
                    } catch (IllegalArgumentException e) {
                        // the channel has been deleted. Just ignore the data.
                        result = new Result(PodcastError.ERROR_CHANNEL_NOT_FOUND, channelId,
                                            title, 0);
                        // The channel was deleted while updating. Items already written by
                        // doUpdateItems are not undone.
                        return result;
                    }

                    result = new Result(PodcastError.SUCCESS, channelId,
                                        channel.getTitle(), newItems);
                }
            }
        }
        return result;
    }

    @SuppressLint("UseSparseArrays")
    private int doUpdateItems(boolean isSubscribe, int channelId, Channel channel)
            throws IllegalArgumentException {

        // Checked before any write, so a throw here leaves the episode table untouched.
        if (!channelExists(channelId)) {
            throw new IllegalArgumentException("invalid channel Id");
        }

        List<Item> items = channel.getItems();

        Logger.d("doUpdateItems: " + items.size());

        /*
         * Reads all items which are in db.
         */
        SparseArray<String> dbItems = new SparseArray<String>();
        // Status is kept in its own array because matched entries are removed from dbItems while
        // dbItemsStatus stays whole for the lookups below. With _id DESC order the keys arrive
        // decreasing, and append then falls back to put.
        SparseArray<String> dbItemsStatus = new SparseArray<String>();
        Cursor c = queryItems(channelId, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                // put guid and status in different lists.
                int columnIndex = c.getColumnIndex("_id");
                int key = c.getInt(columnIndex);

                columnIndex = c.getColumnIndex("guid");
                String value = c.getString(columnIndex);
                dbItems.append(key, value);

                columnIndex = c.getColumnIndex("_id");
                key = c.getInt(columnIndex);

                columnIndex = c.getColumnIndex("status");
                value = c.getString(columnIndex);
                dbItemsStatus.append(key, value);

            }
            c.close();
        }

        /*
         * Inserts the new items which are not in db.
         * If the channel is subscribing, we mark the latest episode as pending.
         */
        List<ContentValues> insertedItems = new ArrayList<ContentValues>();
        // New episodes found on refresh become "pending". On subscribe all start "online", and
        // only the newest is marked "pending" after the insert.
        String statusToInsert = isSubscribe ? "online" : "pending";
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // Feed items are matched to stored rows by guid. Each match is removed from dbItems,
            // so only rows missing from the feed remain.
            int keyToUpdate = findKeyOfValue(dbItems, item.getGuid());
            if (keyToUpdate < 0) {
                // if the item is not in db, insert the item
                insertedItems.add(makeInsertItem(channelId, channel, item, statusToInsert));
            } else {
                // if the item was in db before, update it
                updateItem(channelId, keyToUpdate, channel, item);
                // Since the item was recognized, it shouldn't be deleted.
                // So, remove the value from the items.
                dbItems.remove(keyToUpdate);
            }
        }

        // insert items
        if (!insertedItems.isEmpty()) {
            bulkInsertItems(insertedItems);
        }

        // mark the latest episode as pending if subscribing.
        if (isSubscribe && !insertedItems.isEmpty()) {
            // Runs after bulkInsert so the new rows are visible. It picks the newest by date among
            // all the channel's episodes.
            Cursor cursor = queryItems(channelId, null, null, "date DESC LIMIT 1");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("_id");
                        int id = cursor.getInt(columnIndex);
                        Uri uri = PodcastProvider.getEpisodeUri(id);
                        ContentValues values = new ContentValues();
                        values.put("status", "pending");
                        mContext.getContentResolver().update(uri, values, null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // delete removed items from db unless they are downloading or downloaded.
        for (int i = 0; i < dbItems.size(); i++) {
            int targetKey = dbItems.keyAt(i);
            String targetItemStatus = dbItemsStatus.get(targetKey);
            if (!isDownloadingStatus(targetItemStatus) && !isDownloadedStatus(targetItemStatus)) {
                deleteItemById(targetKey);
            }
        }

        // On subscribe every feed item is new, so this equals the feed size.
        return insertedItems.size();
    }

    private Cursor queryChannels(String column, String value) {
        String[] projection = {
                "_id", "title", "_data"
        };
        return query(PodcastProvider.getChannelsUri(), projection, column, value, null);
    }

    private Cursor queryItems(int channelId, String column, String value, String sortOrder) {
        String[] projection = {
                "_id", "title", "_data", "guid", "status"
        };
        return query(PodcastProvider.getEpisodesUri(channelId), projection, column, value,
                sortOrder);
    }

    private Cursor query(Uri uri, String[] projection, String column, String value,
                                String sortOrder) {
        // The value is passed as a selection argument to the "=?" placeholder, not written into
        // the clause.
        String selection = (column == null) ? null : column + "=?";
        String[] selectionArgs = (value == null) ? null : new String[] {
                value
        };

        // An empty or null sort order falls back to newest id first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "_id DESC";
        }

        return mContext.getContentResolver().query(uri, projection, selection, selectionArgs
                , sortOrder);

    }

    private int insertChannel(Channel channel) {
        PodcastSettings setting = new PodcastSettings(mContext);
        ContentValues cv = new ContentValues();
        cv.put("_data", channel.getUrl());
        cv.put("title", channel.getTitle());
        cv.put("storage", setting.getStorageLocation().id());
        cv.put("num_of_new_episodes", 0);
        Uri uri = mContext.getContentResolver().insert(PodcastProvider.getChannelsUri(), cv);
        int id = -1;
        try {
            // The provider's returned URI ends with the new row id. Any other ending gives -1.
            id = Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException nfe) {
            Logger.e("insertChannel", nfe);
        }
        return id;
    }

    private ContentValues makeInsertItem(int channelId, Channel channel, Item item, String status) {
        PodcastSettings setting = new PodcastSettings(mContext);
        String mime = item.getType();
        String imageUrl = item.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            // If an item has no image, use the channel's
            imageUrl = channel.getImageUrl();
        }

        String fileName = "";
        // file_name stays "" when the item URL is not a valid URL.
        if (URLUtil.isValidUrl(item.getUrl())) {
            fileName = Uri.parse(item.getUrl()).getLastPathSegment();
        }

        long date = item.getPubDate();

        final ContentValues cv = new ContentValues();
        cv.put("channel_id", channelId);
        cv.put("class", MediaType.fromMime(mime, item.getUrl()).toClass());
        cv.put("title", item.getTitle());
        // _data starts as the remote URL, the same as url.
        cv.put("_data", item.getUrl());
        cv.put("url", item.getUrl());
        cv.put("guid", item.getGuid());
        cv.put("date", date);
        cv.put("thumbnail", imageUrl);
        cv.put("mimetype", mime);
        cv.put("size", item.getLength());
        cv.put("duration", item.getDuration());
        cv.put("description", item.getDescription());
        cv.put("link", item.getLink());
        cv.put("author", item.getAuthor());
        cv.put("storage", setting.getStorageLocation().id());
        // the status given by the caller, online when the channel is being subscribed.
        cv.put("status", status);
        cv.put("is_played", PodcastProvider.FALSE);
        cv.put("file_name", fileName);
        cv.put("auto_downloaded", PodcastProvider.FALSE);
        return cv;
    }

    private int bulkInsertItems(List<ContentValues> items) {
        if (items == null || items.isEmpty()) {
            return 0;
        }

        ContentValues[] values = items.toArray(new ContentValues[items.size()]);
        return mContext.getContentResolver().bulkInsert(PodcastProvider.getEpisodesUri(), values);
    }

    private int updateChannel(int channelId, Channel channel) throws IllegalArgumentException {
        if (!channelExists(channelId)) {
            throw new IllegalArgumentException("invalid channel Id");
        }

        // use the latest episode pubDate as channel date when available.
        long pubdate = channel.getPubDate();

        List<Item> items = channel.getItems();
        Iterator<Item> iter = items.iterator();
        // The latest positive item pubDate replaces the channel's own. Example: items dated 100,
        // 250 and 0 give 250. If no item has a positive date, the channel's pubDate is kept.
        if (iter.hasNext()) {
            long date = 0;
            while (iter.hasNext()) {
                long temp = iter.next().getPubDate();
                if (temp > date) {
                    date = temp;
                }
            }
            if (date > 0) {
                pubdate = date;
            }
        }

        final ContentValues cv = new ContentValues();
        cv.put("title", channel.getTitle());
        cv.put("date", pubdate);
        cv.put("thumbnail", channel.getImageUrl());
        cv.put("description", channel.getDescription());
        cv.put("link", channel.getLink());
        cv.put("author", channel.getAuthor());
        cv.put("num_of_episodes", channel.getItems().size());

        Uri uri = PodcastProvider.getChannelUri(channelId);
        return mContext.getContentResolver().update(uri, cv, null, null);
    }

    private int updateItem(int channelId, int itemId, Channel channel, Item item) {

        String mime = item.getType();
        String imageUrl = item.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            // If an item has no image, use the channel's
            imageUrl = channel.getImageUrl();
        }

        // status, storage, _data, file_name, is_played and auto_downloaded are left out, so
        // playback and download state survive a refresh.
        final ContentValues cv = new ContentValues();
        cv.put("channel_id", channelId);
        cv.put("class", MediaType.fromMime(mime, item.getUrl()).toClass());
        cv.put("title", item.getTitle());
        cv.put("guid", item.getGuid());
        cv.put("url", item.getUrl());
        cv.put("date", item.getPubDate());
        cv.put("thumbnail", imageUrl);
        cv.put("mimetype", mime);
        cv.put("size", item.getLength());
        cv.put("duration", item.getDuration());
        cv.put("description", item.getDescription());
        cv.put("link", item.getLink());
        cv.put("author", item.getAuthor());

        final Uri uri = PodcastProvider.getEpisodeUri(itemId);
        return mContext.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Returns the deleted episode ids, or null if the channel had none. Files are removed only for
     * "downloaded" rows, using _data as the path.
     */
    private Integer[] deleteItems(int channelId, boolean deleteFile, FileUtils fu) {
        Integer[] ret = null;
        List<Integer> array = new ArrayList<Integer>();

        Cursor c = queryItems(channelId, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // check if the file should be deleted.
                if (deleteFile) {
                    int columnIndex = c.getColumnIndex("status");
                    String status = c.getString(columnIndex);

                    if (isDownloadedStatus(status)) {
                        // if the file is downloaded then delete.
                        columnIndex = c.getColumnIndex("_data");
                        String path = c.getString(columnIndex);
                        fu.deleteFile(path);
                    }
                }

                int columnIndex = c.getColumnIndex("_id");
                int id = c.getInt(columnIndex);
                array.add(id);
            }
            c.close();
        }

        // delete items.
        deleteItemsByChannelId(channelId);

        if (!array.isEmpty()) {
            ret = array.toArray(new Integer[array.size()]);
        }
        return ret;
    }

    private int deleteChannelById(int id) {
        Uri uri = PodcastProvider.getChannelUri(id);
        return mContext.getContentResolver().delete(uri, null, null);
    }

    private int deleteItemById(int id) {
        Uri uri = PodcastProvider.getEpisodeUri(id);
        return mContext.getContentResolver().delete(uri, null, null);
    }

    private int deleteItemsByChannelId(int channelId) {
        Uri uri = PodcastProvider.getEpisodesUri();
        String selection = "channel_id=?";
        String[] selectionArgs = {
                String.valueOf(channelId)
        };

        return mContext.getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * Returns -1 when no value matches, and callers treat any negative key as "not stored". The
     * first matching key wins.
     */
    private <T> int findKeyOfValue(SparseArray<T> targetList, T value) {
        int keyToUpdate = -1;
        for (int i = 0; i < targetList.size(); i++) {
            if (targetList.valueAt(i).equals(value)) {
                keyToUpdate = targetList.keyAt(i);
                break;
            }
        }
        return keyToUpdate;
    }

    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator;
            // The length check rejects a path that resolves to the base folder itself, e.g. an
            // empty title.
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isDownloadingStatus(String status) {
        return "downloading".equals(status);
    }

    private boolean isDownloadedStatus(String status) {
        return "downloaded".equals(status);
    }
}
