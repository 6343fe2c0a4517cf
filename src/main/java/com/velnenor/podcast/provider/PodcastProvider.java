package com.velnenor.podcast.provider;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.Podcast;
import com.velnenor.podcast.device.MediaStoreQueryFactory;
import com.velnenor.podcast.feed.PodcastService;
import com.velnenor.podcast.tracker.PodcastTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ContentProvider} for the Podcast.
 */
public class PodcastProvider extends ContentProvider {

    /**
     * This class defines the authority string for the Provider.
     */
    public static final String AUTHORITY = "com.velnenor.podcast.provider";

    /**
     * Column name for primary data.
     */
    public static final String COLUMN_DATA = MediaStore.MediaColumns.DATA;

    /**
     * Column name for thumbnail data.
     */
    public static final String COLUMN_THUMBNAIL = "thumbnail";

    /**
     * Column name for ID.
     */
    public static final String COLUMN_ID = BaseColumns._ID;

    /**
     * Column name for Mime type.
     */
    public static final String COLUMN_MIME = "mimetype";

    /**
     * Column name for title.
     */
    public static final String COLUMN_TITLE = MediaStore.MediaColumns.TITLE;

    /**
     * Column name for date.
     */
    public static final String COLUMN_DATE = "date";

    /**
     * Column name for description.
     */
    public static final String COLUMN_DESCRIPTION = "description";

    /**
     * Column name for link.
     */
    public static final String COLUMN_LINK = "link";

    /**
     * Column name for author.
     */
    public static final String COLUMN_AUTHOR = "author";

    /**
     * Column name for duration.
     */
    public static final String COLUMN_DURATION = "duration";

    /**
     * Column name for number of episodes.
     */
    public static final String COLUMN_NUM_OF_EPISODES = "num_of_episodes";

    /**
     * Column name for number of new episodes.
     */
    public static final String COLUMN_NUM_OF_NEW_EPISODES = "num_of_new_episodes";

    /**
     * Column name for status.
     */
    public static final String COLUMN_STATUS = "status";

    /**
     * Column name for size.
     */
    public static final String COLUMN_SIZE = "size";

    /**
     * Column name for storage.
     */
    public static final String COLUMN_STORAGE = "storage";

    /**
     * Column name for class.
     */
    public static final String COLUMN_CLASS = "class";

    /**
     * Column name for channel id.
     */
    public static final String COLUMN_CHANNEL_ID = "channel_id";

    /**
     * Column name for global unique id.
     */
    public static final String COLUMN_GUID = "guid";

    /**
     * Column name for file name.
     */
    public static final String COLUMN_FILE_NAME = "file_name";

    /**
     * Column name for URL.
     */
    public static final String COLUMN_URL = "url";

    /**
     * Column name for the automatically downloaded state.
     */
    public static final String COLUMN_AUTO_DOWNLOADED = "auto_downloaded";

    /**
     * Column name that tells if the podcast has been played or not.
     */
    public static final String COLUMN_IS_PLAYED = "is_played";

    /**
     * Path used to match the channels content uri.
     */
    public static final String MATCHER_CHANNELS = "channels";

    /**
     * Path used to match the episodes content uri.
     */
    public static final String MATCHER_EPISODES = "episodes";

    /**
     * Path used to match the opmls content uri.
     */
    public static final String MATCHER_OPMLS = "opmls";

    /**
     * Use this matcher to get the episodes uri belongs to specific channel.
     */
    public static final String MATCHER_EPISODES_IN_CHANNELS = MATCHER_CHANNELS + "/#/episodes";

    /**
     * Pending status.
     */
    public static final String STATUS_PENDING = "pending";

    /**
     * Downloading status.
     */
    public static final String STATUS_DOWNLOADING = "downloading";

    /**
     * Downloaded status.
     */
    public static final String STATUS_DOWNLOADED = "downloaded";

    /**
     * Online status.
     */
    public static final String STATUS_ONLINE = "online";

    /**
     * Audio class.
     */
    public static final String CLASS_AUDIO = "audio";

    /**
     * Video class.
     */
    public static final String CLASS_VIDEO = "video";

    /**
     * Other class.
     */
    public static final String CLASS_OTHER = "other";

    /**
     * An identifier for the incoming URI to channels.
     */
    private static final int MATCH_CHANNELS = 0;

    /**
     * An identifier for the incoming URI to a single channel.
     */
    private static final int MATCH_CHANNEL = 1;

    /**
     * An identifier for the incoming URI to episodes.
     */
    private static final int MATCH_EPISODES = 2;

    /**
     * An identifier for the incoming URI to a single episode.
     */
    private static final int MATCH_EPISODE = 3;

    /**
     * An identifier for the incoming URI to episodes in a channel.
     */
    private static final int MATCH_EPISODES_IN_CHANNEL = 4;

    /**
     * An identifier for the incoming URI to a a single episode in a channel.
     */
    private static final int MATCH_EPISODE_IN_CHANNEL = 5;

    /**
     * An identifier for the incoming URI to Opmls.
     */
    private static final int MATCH_OPMLS = 6;

    /**
     * Integer value stored for true in boolean columns.
     */
    public static final int TRUE = 1;

    /**
     * Integer value stored for false in boolean columns.
     */
    public static final int FALSE = 0;

    /**
     * Delay time before triggering a new scan.
     */
    private static final long SECONDS_BEFORE_SCAN = 1L;

    // Global Uri matcher.
    private static final UriMatcher URI_MATCHER;

    static {
        // Setup global Uri matcher.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        /**
         * Uri pattern to query/insert/delete/update all channel related tables.
         */
        URI_MATCHER.addURI(AUTHORITY, MATCHER_CHANNELS, MATCH_CHANNELS);

        /**
         * Uri to query/insert/update/delete a channel related table.
         */
        URI_MATCHER.addURI(AUTHORITY, MATCHER_CHANNELS + "/#", MATCH_CHANNEL);

        /**
         * Uri to query/insert/delete/update all episode related tables.
         */
        URI_MATCHER.addURI(AUTHORITY, MATCHER_EPISODES, MATCH_EPISODES);

        /**
         * Uri pattern to query/insert/delete/update a episode related table.
         */
        URI_MATCHER.addURI(AUTHORITY, MATCHER_EPISODES + "/#", MATCH_EPISODE);

        /**
         * Uri pattern to query/insert/delete/update episode related tables in a specific channel.
         */
        URI_MATCHER.addURI(AUTHORITY, MATCHER_CHANNELS + "/#/" + MATCHER_EPISODES,
                MATCH_EPISODES_IN_CHANNEL);

        /**
         * Uri pattern to query/insert/delete/update a episode related table in a specific channel.
         */
        URI_MATCHER.addURI(AUTHORITY, MATCHER_CHANNELS + "/#/" + MATCHER_EPISODES + "/#",
                MATCH_EPISODE_IN_CHANNEL);

        /**
         * Uri pattern to query/insert/delete/update all opml related tables.
         */
        URI_MATCHER.addURI(AUTHORITY, MATCHER_OPMLS, MATCH_OPMLS);
    }

    // Database.
    private PodcastSQLiteHelper mDatabase;

    // Set to true when a content observer has been notified and a scan is scheduled.
    private boolean mWaitingScanStart = false;

    // Content observer to detect changes in Media Store.
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        // Runs on the Looper of the thread that built this provider. Changes that arrive while a
        // scan is pending are dropped, so a burst of Media Store updates yields one scan about
        // SECONDS_BEFORE_SCAN (1 s) after the first change.
        @Override
        public void onChange(boolean selfChange) {
            if (!mWaitingScanStart) {
                // Ensure only one scan is triggered.
                mWaitingScanStart = true;

                // Set up the scan to start after a certain delay, is there is additional updates
                // during that time they will be ignored.
                ScheduledExecutorService exeService = Executors.newSingleThreadScheduledExecutor();
                // The flag is cleared before startScan() is called, so a change that arrives while
                // the scan is starting schedules another scan instead of being lost.
                exeService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        mWaitingScanStart = false;
                        startScan();
                    }
                }, SECONDS_BEFORE_SCAN, TimeUnit.SECONDS);
                // shutdown() still lets the already scheduled task run, which is the default
                // delayed-task policy, and then ends the thread. Each burst therefore uses a fresh
                // one-off executor.
                exeService.shutdown();
            }
        }
    };

    @Override
    public boolean onCreate() {
        // This only constructs the helper. The database file is opened, created or upgraded on the
        // first getReadableDatabase() or getWritableDatabase() call.
        mDatabase = new PodcastSQLiteHelper(getContext());

        // Registered before the first scan, so Media Store changes made while that scan runs still
        // trigger a follow-up scan.
        registerMediaStoreObserver();
        startScan();

        // Returning true reports that the provider loaded.
        return true;
    }

    /**
     * A URI which is to query/update/delete/insert all channels.
     *
     * @return A {@link Uri} for querying/updating/deleting/inserting the channels related tables
     */
    public static Uri getChannelsUri() {
        return Podcast.Channels.getUri();
    }

    /**
     * A {@link Uri} which is to query/update/delete/insert a single channel.
     *
     * @param channelId Identifies the channel record.
     *
     * @return A {@link Uri} for querying/updating/deleting/inserting the channel related tables
     */
    public static Uri getChannelUri(int channelId) {
        // The id is appended as the last path segment, which query(), update() and delete() read
        // back with getLastPathSegment().
        return ContentUris.withAppendedId(getChannelsUri(), channelId);
    }

    /**
     * A URI which is to query/update/delete/insert all episodes.
     *
     * @return A {@link Uri} for querying/updating/deleting/inserting the episodes related tables
     */
    public static Uri getEpisodesUri() {
        return Podcast.Episodes.getUri();
    }

    /**
     * A URI which is to query/update/delete/insert a single episode.
     *
     * @param itemId Identifies the episode.
     *
     * @return A {@link Uri} for querying/updating/deleting/inserting the episode related tables
     */
    public static Uri getEpisodeUri(int itemId) {
        return ContentUris.withAppendedId(getEpisodesUri(), itemId);
    }

    /**
     * A URI which is to query/update/delete/insert all episodes in a channel.
     *
     * @param channelId Identifies the channel record.
     *
     * @return A {@link Uri} for querying/updating/deleting/inserting the episodes in the channel
     *         related tables
     */
    public static Uri getEpisodesUri(int channelId) {
        return Podcast.Episodes.getUri(channelId);
    }

    /**
     * A URI which is to query/update/delete/insert a episode in a channel.
     *
     * @param channelId Identifies the channel record.
     * @param itemId Identifies the episode.
     *
     * @return A {@link Uri} for querying/updating/deleting/inserting the episode in the channel
     *         related tables
     */
    public static Uri getEpisodeUri(int channelId, int itemId) {
        return ContentUris.withAppendedId(getEpisodesUri(channelId), itemId);
    }

    /**
     * A URI which is to query/update/delete/insert all Opmls.
     *
     * @return A {@link Uri} for querying/updating/deleting/inserting the Opmls
     */
    public static final Uri getOpmlUri() {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendEncodedPath(MATCHER_OPMLS)
                .build();
    }

    /**
     * Query the given {@link Uri} for a record matching the given {@code projection} restricted to
     * the records matched by the given {@code selection} and defined sort order.
     *
     * @param uri The {@code Uri} to query.
     * @param projection The projection for the data to be returned.
     * @param selection The selection restricting which records to match.
     * @param selectionArgs Selection arguments.
     * @param sortOrder The sort order of the returned data.
     *
     * @return A {@link Cursor} that points to the resulting data set.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final Cursor cursor;
        final SQLiteDatabase db = mDatabase.getReadableDatabase();
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // UriMatcher returns NO_MATCH (-1) for any Uri not registered, and that lands in the
        // default branch below.
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case MATCH_CHANNEL:
                queryBuilder.setTables(PodcastSQLiteHelper.Channel.TABLE_NAME);
                // "#" matches digit-only segments, so parseInt fails only on values beyond the int
                // range. That NumberFormatException reaches the caller. An id of 0 adds no
                // restriction and returns the whole table.
                int channelId = Integer.parseInt(uri.getLastPathSegment());
                if (channelId > 0) {
                    queryBuilder.appendWhere(COLUMN_ID + "='" + channelId + "'");
                }
                break;
            case MATCH_CHANNELS:
                queryBuilder.setTables(PodcastSQLiteHelper.Channel.TABLE_NAME);
                break;
            case MATCH_EPISODE_IN_CHANNEL:
                queryBuilder.setTables(PodcastSQLiteHelper.Episode.TABLE_NAME);
                // For channels/7/episodes/12 the segments are [channels, 7, episodes, 12]. Index 1
                // is the channel id and the last segment is the episode id.
                List<String> list = uri.getPathSegments();
                int id1 = Integer.parseInt(list.get(1));
                if (id1 > 0) {
                    queryBuilder.appendWhere(COLUMN_CHANNEL_ID + "='" + id1 + "'");
                }
                int id2 = Integer.parseInt(uri.getLastPathSegment());
                if (id2 > 0) {
                    // appendWhere adds no AND of its own.
                    queryBuilder.appendWhere((id1 > 0 ? " AND " : "") + COLUMN_ID + "='" + id2 + "'");
                }
                break;
            case MATCH_EPISODES_IN_CHANNEL:
                queryBuilder.setTables(PodcastSQLiteHelper.Episode.TABLE_NAME);
                List<String> listSegments = uri.getPathSegments();
                // episodeId holds segment 1, which is the channel id.
                int episodeId = Integer.parseInt(listSegments.get(1));
                if (episodeId > 0) {
                    queryBuilder.appendWhere(COLUMN_CHANNEL_ID + "='" + episodeId + "'");
                }
                break;
            case MATCH_EPISODE:
                queryBuilder.setTables(PodcastSQLiteHelper.Episode.TABLE_NAME);
                int episodeId1 = Integer.parseInt(uri.getLastPathSegment());
                if (episodeId1 > 0) {
                    queryBuilder.appendWhere(COLUMN_ID + "='" + episodeId1 + "'");
                }
                break;
            case MATCH_EPISODES:
                queryBuilder.setTables(PodcastSQLiteHelper.Episode.TABLE_NAME);
                break;
            case MATCH_OPMLS:
                queryBuilder.setTables(PodcastSQLiteHelper.Opml.TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The builder ANDs the caller's selection with the Uri restriction, so the selection can
        // only narrow the rows the Uri selects.
        cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            // Lets the cursor be refreshed by the notifyChange() calls in insert(), bulkInsert(),
            // update() and delete().
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }

    /**
     * Insert as record into the table specified by the {@link Uri}. The {@code values} given will
     * be populated into the writable columns of the row only.
     *
     * @param uri The {@code Uri} into which the new row is inserted.
     * @param values A map containing the non default values of the record inserted.
     *
     * @return A {@link Uri} pointing to the new row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays -1 unless a row is inserted, so any failure returns the request Uri with "/-1"
        // appended, never null. For example, a new channel row 5 returns channels/5.
        long ret = -1;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            switch (URI_MATCHER.match(uri)) {
                case MATCH_CHANNELS:
                    ret = db.insertOrThrow(PodcastSQLiteHelper.Channel.TABLE_NAME, null, values);
                    // insertOrThrow() throws instead of returning -1, so this check only guards
                    // against an unexpected negative id.
                    if (ret < 0) {
                        throw new SQLException("Failed to insert a channel.");
                    }
                    break;
                case MATCH_EPISODES:
                    ret = db.insertOrThrow(PodcastSQLiteHelper.Episode.TABLE_NAME, null, values);
                    if (ret < 0) {
                        throw new SQLException("Failed to insert a episode.");
                    }
                    break;
                case MATCH_OPMLS:
                    ret = db.insertOrThrow(PodcastSQLiteHelper.Opml.TABLE_NAME, null, values);
                    if (ret < 0) {
                        throw new SQLException("Failed to insert a Opml file.");
                    }
                    break;
                default:
                    // Item Uris and channel-episode Uris cannot be inserted into. The exception is
                    // caught below and logged, and the returned Uri ends in -1.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Reached only when the insert succeeded. Without this call endTransaction() rolls the
            // row back, and no change notification is sent.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLException e) {
            // Errors are logged, not rethrown, so callers see a failure only through the -1 id.
            Logger.e("insert", e);
        } catch (Exception e) {
            Logger.e("insert", e);
        } finally {
            db.endTransaction();
        }
        return ContentUris.withAppendedId(uri, ret);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Stays 0 when any row fails, because the whole batch is then rolled back.
        int ret = 0;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            int match = URI_MATCHER.match(uri);
            switch (match) {
                case MATCH_CHANNELS:
                case MATCH_EPISODES:
                    String table = match == MATCH_CHANNELS ? PodcastSQLiteHelper.Channel.TABLE_NAME
                            : PodcastSQLiteHelper.Episode.TABLE_NAME;
                    for (ContentValues value : values) {
                        // A failing row throws and ends the loop, so no row from the batch is
                        // kept, no notification is sent and 0 is returned.
                        long wrongId = db.insertOrThrow(table, null, value);
                        if (wrongId < 0) {
                            throw new SQLException("Failed to insert a channel.");
                        }
                    }
                    ret = values.length;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // A batch sends one notification in total, after every row has been inserted.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLException e) {
            Logger.e("bulk insert", e);
        } catch (Exception e) {
            Logger.e("bulk insert", e);
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Delete one or more records that match the {@link Uri} and the given {@code selection}.
     *
     * @param uri The URI targeted for the delete.
     * @param selection An optional restriction to apply to rows when deleting.
     * @param selectionArgs Selection arguments.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted. It is also 0 when the Uri is unknown or the delete
        // throws, since errors are only logged.
        int ret = 0;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            switch (URI_MATCHER.match(uri)) {
                case MATCH_CHANNELS:
                    ret = db.delete(PodcastSQLiteHelper.Channel.TABLE_NAME, selection,
                            selectionArgs);
                    break;
                case MATCH_CHANNEL: {
                    // The id is ANDed with any caller selection. For example, id 5 with "status=?"
                    // gives "_id=5 AND (status=?)", and selectionArgs bind only to the caller's
                    // placeholders.
                    int channelId = Integer.parseInt(uri.getLastPathSegment());
                    ret = db.delete(
                            PodcastSQLiteHelper.Channel.TABLE_NAME,
                            selection == null ? COLUMN_ID + "=" + channelId : COLUMN_ID + "="
                                    + channelId + " AND (" + selection + ")", selectionArgs);
                }
                    break;
                case MATCH_EPISODES:
                    ret = db.delete(PodcastSQLiteHelper.Episode.TABLE_NAME, selection, selectionArgs);
                    break;
                case MATCH_EPISODE: {
                    int episodeId = Integer.parseInt(uri.getLastPathSegment());
                    ret = db.delete(
                            PodcastSQLiteHelper.Episode.TABLE_NAME,
                            selection == null ? COLUMN_ID + "=" + episodeId : COLUMN_ID + "="
                                    + episodeId + " AND (" + selection + ")", selectionArgs);
                }
                    break;
                case MATCH_OPMLS:
                    ret = db.delete(PodcastSQLiteHelper.Opml.TABLE_NAME, selection, selectionArgs);
                    break;
                default:
                    // delete() does not handle channel-episode Uris. The exception is logged and 0
                    // is returned.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLException e) {
            Logger.e("delete", e);
        } catch (Exception e) {
            Logger.e("delete", e);
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret = 0;
        // Stays -1 for collection Uris. For an item Uri it becomes the id from the last segment,
        // which is passed to onStatusUpdated() below.
        int id = -1;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            switch (URI_MATCHER.match(uri)) {
                case MATCH_CHANNELS:
                    ret = db.update(PodcastSQLiteHelper.Channel.TABLE_NAME, values, selection,
                            selectionArgs);
                    break;
                case MATCH_CHANNEL: {
                    id = Integer.parseInt(uri.getLastPathSegment());
                    ret = db.update(
                            PodcastSQLiteHelper.Channel.TABLE_NAME,
                            values,
                            selection == null ? COLUMN_ID + "=" + id : COLUMN_ID + "=" + id
                                    + " AND (" + selection + ")", selectionArgs);
                }
                    break;
                case MATCH_EPISODES:
                    ret = db.update(PodcastSQLiteHelper.Episode.TABLE_NAME, values, selection,
                            selectionArgs);
                    break;
                case MATCH_EPISODE:
                    id = Integer.parseInt(uri.getLastPathSegment());
                    ret = db.update(
                            PodcastSQLiteHelper.Episode.TABLE_NAME,
                            values,
                            selection == null ? COLUMN_ID + "=" + id : COLUMN_ID + "=" + id
                                    + " AND (" + selection + ")", selectionArgs);
                    break;
                case MATCH_OPMLS:
                    ret = db.update(PodcastSQLiteHelper.Opml.TABLE_NAME, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLException e) {
            Logger.e("update", e);
        } catch (Exception e) {
            Logger.e("update", e);
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction has ended, so the recount reads committed rows.
        // updateNumOfNewItems() writes only COLUMN_NUM_OF_NEW_EPISODES, so its own update() call
        // does not come back here.
        if (values != null
                && (values.containsKey(COLUMN_STATUS) || values.containsKey(COLUMN_IS_PLAYED))) {
            onStatusUpdated(id);
            trackPlaybackStatusUpdated(values);
        }
        return ret;
    }

    /**
     * Called when an episode status has been updated. The number of newly downloaded but unplayed
     * episodes in the corresponding channel is calculated and saved as channel meta data. The
     * channel id will be got from {@link PodcastProvider}.
     *
     * @param itemId The episode item
     */
    private void onStatusUpdated(int itemId) {
        // An id with no matching episode, including -1, gives -1, and every channel is then
        // recounted.
        int channelId = getChannelId(itemId);

        if (channelId >= 0) {
            updateNumOfNewItems(channelId);
        } else {
            List<Integer> channelIds = getChannelIds();
            for (int id : channelIds) {
                updateNumOfNewItems(id);
            }
        }
    }

    /**
     * get the channel Id corresponding to an episode item.
     *
     * @param itemId The episode item
     * @return channel id
     */
    private int getChannelId(int itemId) {
        int ret = -1;
        final String[] projection = {
                PodcastProvider.COLUMN_CHANNEL_ID
        };
        final String selection = PodcastProvider.COLUMN_ID + "=?";
        final String[] selectionArgs = {
                String.valueOf(itemId)
        };

        // Calls this provider's query() directly in-process, not through a ContentResolver.
        Cursor c = query(PodcastProvider.getEpisodesUri(), projection, selection, selectionArgs,
                null);

        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first row is read. _id is the primary key, so at most one row matches.
                ret = c.getInt(c.getColumnIndex(PodcastProvider.COLUMN_CHANNEL_ID));
            }
            c.close();
        }

        return ret;
    }

    /**
     * get all the channels' Ids in a list.
     *
     * @return a list which saves all the channels' Ids
     */
    private List<Integer> getChannelIds() {
        List<Integer> ret = new ArrayList<Integer>();
        final String[] projection = {
                PodcastProvider.COLUMN_ID
        };

        // No selection, so this returns every channel row.
        Cursor c = query(PodcastProvider.getChannelsUri(), projection, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                ret.add(c.getInt(c.getColumnIndex(PodcastProvider.COLUMN_ID)));
            }
            c.close();
        }

        return ret;
    }

    /**
     * Update to the database the number of newly downloaded but unplayed episodes in the
     * corresponding channel.
     *
     * @param channelId The channel ID
     */
    private void updateNumOfNewItems(int channelId) {
        // -1 means the count query gave no cursor. The stored count is then left unchanged.
        int num = getNumOfNewItems(channelId);
        if (num >= 0) {
            ContentValues values = new ContentValues();

            values.put(PodcastProvider.COLUMN_NUM_OF_NEW_EPISODES, num);

            // Goes through update() on the channel item Uri, so observers of that Uri are notified
            // of the new count.
            update(PodcastProvider.getChannelUri(channelId), values, null, null);
        }
    }

    /**
     * Get the number of newly downloaded but unplayed episode items.
     *
     * @param channelId The channel ID
     * @return Number of newly downloaded but unplayed episode items
     */
    private int getNumOfNewItems(int channelId) {
        int ret = -1;
        final String[] projection = {
                PodcastProvider.COLUMN_ID
        };
        // SQLite applies the column's INTEGER affinity to the bound text "0", so rows with
        // is_played = 0 match.
        final String selection = PodcastProvider.COLUMN_STATUS + "=? AND "
                + PodcastProvider.COLUMN_IS_PLAYED + "=?";
        final String[] selectionArgs = {
                PodcastProvider.STATUS_DOWNLOADED, String.valueOf(PodcastProvider.FALSE)
        };

        // Example: a channel with 3 downloaded episodes, one of them played, yields 2.
        Cursor c = query(PodcastProvider.getEpisodesUri(channelId), projection, selection,
                selectionArgs, null);

        if (c != null) {
            ret = c.getCount();
            c.close();
        }

        return ret;
    }

    /**
     * Tracks if a podcast has been listened to or not.
     *
     * @param values The content values
     */
    private void trackPlaybackStatusUpdated(ContentValues values) {
        // Flag if the play status has been updated in the content values.
        if (values.containsKey(PodcastProvider.COLUMN_IS_PLAYED)) {
            String name = null;
            // Inside a binder call this is the client's pid. For a call made within this process
            // it is this process's own pid.
            final int pid = Binder.getCallingPid();
            final ActivityManager am = (ActivityManager)
                    getContext().getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> procInfos =
                    am.getRunningAppProcesses();
            // The last process whose pid matches wins. If none matches, name stays null and
            // nothing is tracked.
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.pid == pid) {
                    name = procInfo.processName;
                }
            }

            if (!TextUtils.isEmpty(name)) {
                // Only the calling process name is reported, not which episode changed or its new
                // value.
                PodcastTracker.getInstance().trackEvent("action",
                        "update_playback_status", name, 0);
            }
        }
    }

    private void registerMediaStoreObserver() {
        // notifyForDescendants is false, so changes reported on Uris below this one are not
        // delivered.
        getContext().getContentResolver().registerContentObserver(
                MediaStoreQueryFactory.URI_MEDIASTORE, false, mObserver);
    }

    private void startScan() {
        Intent intent = new Intent(getContext(), PodcastService.class);
        // The Intent names PodcastService explicitly, so only that service receives this action.
        intent.setAction("com.velnenor.podcast.action.SCAN_CHANNELS");
        getContext().startService(intent);
    }
}
