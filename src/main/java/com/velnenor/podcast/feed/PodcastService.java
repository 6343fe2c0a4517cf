package com.velnenor.podcast.feed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.settings.PodcastSettings;

import java.util.Arrays;
import java.util.List;

/**
 * Pod cast service which performs actions related to podcast.
 */
public class PodcastService extends IntentService {

    private Toaster mToaster = new Toaster();
    private ChannelScanner mScanner;
    private ContentDownloader mDownloader;
    private FeedUpdater mUpdater;
    private NotificationSender mNotifier;

    /**
     * Start an action to remove a channel/feed. Optional to also remove
     * the downloads.
     */
    public static final String ACTION_REMOVE_FEED = "com.velnenor.podcast.action.REMOVE_FEED";

    /**
     * Get the newest items on a channel. If all channels need refresh then
     * none must be set.
     */
    public static final String ACTION_SCAN_CHANNELS = "com.velnenor.podcast.action.SCAN_CHANNELS";

    /**
     * Start an action to download an item.
     */
    public static final String ACTION_START_DOWNLOAD = "com.velnenor.podcast.action.START_DOWNLOAD";

    /**
     * Cancel all the downloads with the given download ids.
     */
    public static final String ACTION_CANCEL_ALL_DOWNLOADS = "com.velnenor.podcast.action.CANCEL_ALL_DOWNLOADS";

    /**
     * Cancel the downloading item with given id.
     */
    public static final String ACTION_CANCEL_DOWNLOAD = "com.velnenor.podcast.action.CANCEL_DOWNLOAD";

    /**
     * Start an action to play a item.
     */
    public static final String ACTION_PLAY_CONTENT = "com.velnenor.podcast.action.PLAY_CONTENT";


    /**
     * Extra for the remove downloads flag. True if all downloads shall also be removed.
     */
    public static final String EXTRA_REMOVE_DOWNLOADS = "com.velnenor.podcast.extra.REMOVE_DOWNLOADS";

    /**
     * Extra for the id of the feed item
     */
    public static final String EXTRA_ID = "com.velnenor.podcast.extra.ID";

    /**
     * Extra for array of download ids of a feed item.
     */
    public static final String EXTRA_IDS = "com.velnenor.podcast.extra.IDS";


    /**
     * Creates an IntentService.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public PodcastService(String name) {
        super(name);
    }

    /**
     * Default constructor with worker thread name.
     */
    public PodcastService() {
        this(PodcastService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        Logger.d("onHandleIntent: " + action);

        // Read once per intent, even for actions that never consult it.
        final boolean dataUsage = isDataUsageEnabled();

        if (ACTION_REMOVE_FEED.equals(action)) {
            boolean deleteFile = intent.getBooleanExtra(EXTRA_REMOVE_DOWNLOADS, false);
            int channelId = intent.getIntExtra(EXTRA_ID, -1);
            deleteFeed(channelId, deleteFile);

        } else if (ACTION_SCAN_CHANNELS.equals(action)) {
            int channelId = intent.getIntExtra(EXTRA_ID, -1);
            scanChannel(channelId);

        } else if (ACTION_START_DOWNLOAD.equals(action) && dataUsage) {
            int itemId = intent.getIntExtra(EXTRA_ID, -1);
            startDownload(itemId);

        } else if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
            int id = intent.getIntExtra(EXTRA_ID, -1);
            cancelDownload(id);

        } else if (ACTION_CANCEL_ALL_DOWNLOADS.equals(action)) {
            // Download ids arrive as a long array, unlike the int EXTRA_ID used by the other
            // actions.
            long[] ids = intent.getLongArrayExtra(EXTRA_IDS);
            cancelAllDownloads(ids);

        } else if (ACTION_PLAY_CONTENT.equals(action)) {
            int itemId = intent.getIntExtra(EXTRA_ID, -1);
            playContent(itemId);

        } else if (!dataUsage) {
            Logger.d("onHandleIntent: data usage disabled");

        } else {
            Logger.e("onHandleIntent: Unknown intent.");

        }
    }

    /**
     * Deletes a channel and cancels its downloads and notifications.
     *
     * @param channelId   The id of the channel to delete
     * @param deleteFiles True if downloads should also be deleted
     */
    private void deleteFeed(int channelId, boolean deleteFiles) {
        // A missing EXTRA_ID arrives as -1, so the intent is ignored and no toast is shown.
        if (channelId >= 0) {
            Integer[] items = getUpdater().deleteChannel(channelId, deleteFiles);
            // When deleteChannel returns null, only the channel's own notification is cancelled.
            if (items != null) {
                getDownloader().cancelDownloads(items);
                getNotifier().cancel(Arrays.asList(items));
            }
            getNotifier().cancel(channelId);
            if (deleteFiles) {
                mToaster.show(getApplicationContext(), R.string.podcast_toast_unsubscribed_and_deleted_txt);
            } else {
                mToaster.show(getApplicationContext(), R.string.podcast_toast_unsubscribed_txt);
            }
            // Rescanning the deleted id lets notifications for items the scanner reports as lost
            // be cancelled as well.
            scanChannel(channelId);
        }
    }

    /**
     * Scan a channel, or all channels if the id is negative.
     *
     * @param channelId The channel to scan
     */
    private void scanChannel(int channelId) {
        final List<Integer> lostItems;
        // A negative id, including the -1 default when EXTRA_ID is absent, scans every channel.
        if (channelId < 0) {
            lostItems = getScanner().scanAllChannels();
        } else {
            lostItems = getScanner().scanChannel(channelId);
        }
        getNotifier().cancel(lostItems);
    }

    /**
     * Start a download of an item.
     *
     * @param itemId The item to download
     */
    private void startDownload(int itemId) {
        if (itemId >= 0) {
            final ContentDownloader.Result result = getDownloader().download(itemId);
            // Only failures are reported; a successful download shows nothing from here.
            if (!result.isSucceeded()) {
                getNotifier().notifyDownloadFailed(result.getId(), result.getChannelId(),
                        result.getTitle(), result.getError());
            }
        }
    }

    /**
     * Cancel single download
     *
     * @param id id of the download to be canceled
     */
    private void cancelDownload(int id) {
        if (id >= 0) {
            boolean succesfullyCancelled = getDownloader().cancelDownload(id);

            if (succesfullyCancelled) {
                mToaster.show(getApplicationContext(), R.string.podcast_toast_cancel_completion_txt);
            } else {
                mToaster.showLong(getApplicationContext(), R.string.podcast_toast_dl_cancel_fail_txt);
            }
        }
    }

    private void cancelAllDownloads(long[] ids) {
        // A missing or empty id array is ignored without a toast.
        if (ids != null && ids.length > 0) {
            boolean successfullyCanceld = getDownloader().cancelAllDownloads(ids);

            if (successfullyCanceld) {
                mToaster.show(getApplicationContext(), R.string.podcast_toast_cancel_completion_txt);
            } else {
                mToaster.showLong(getApplicationContext(), R.string.podcast_toast_dl_cancel_fail_txt);
            }
        }
    }

    private void playContent(int itemId) {
        if (itemId >= 0) {
            getDownloader().playDownloadedContent(itemId);
        }
    }

    /**
     * Helpers are created lazily on first use and kept for the service's lifetime. They are only
     * reached from onHandleIntent, which runs intents one at a time on a single worker thread.
     */
    private FeedUpdater getUpdater() {
        if (mUpdater == null) {
            mUpdater = new FeedUpdater(getApplicationContext());
        }
        return mUpdater;
    }

    private ChannelScanner getScanner() {
        if (mScanner == null) {
            mScanner = new ChannelScanner(getApplicationContext());
        }
        return mScanner;
    }

    private ContentDownloader getDownloader() {
        if (mDownloader == null) {
            mDownloader = new ContentDownloader(getApplicationContext());
        }
        return mDownloader;
    }

    private NotificationSender getNotifier() {
        if (mNotifier == null) {
            mNotifier = new NotificationSender(getApplicationContext());
        }
        return mNotifier;
    }

    private boolean isDataUsageEnabled() {
        return new PodcastSettings(getApplicationContext()).isDataUsageEnabled();
    }

    /**
     * Utility for showing toasts on the thread that created the service.
     */
    private static class Toaster {
        /**
         * Created in the field initializer while the service is constructed, so this Handler binds
         * to that thread's looper. Toasts are therefore posted there rather than to the worker
         * thread, whose looper quits once the queue drains.
         */
        private final Handler mHandler = new Handler();

        private void show(final Context context, final int resId) {
            doShow(context, resId, Toast.LENGTH_SHORT);
        }

        private void showLong(final Context context, final int resId) {
            doShow(context, resId, Toast.LENGTH_LONG);
        }

        private void doShow(final Context context, final int resId, final int duration) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null context makes the posted toast a no-op instead of a crash on the
                    // handler's thread.
                    if (context != null) {
                        Toast.makeText(context, resId, duration).show();
                    }
                }
            });
        }
    }
}
