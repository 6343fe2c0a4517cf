package com.velnenor.podcast.feed;

import android.content.Context;

import com.velnenor.podcast.PodcastError;
import com.velnenor.podcast.settings.PodcastSettings;

/**
 * Update a specified channel.
 */
abstract class UpdateTask extends TaskBase {

    private final FeedUpdater mUpdater;
    private final ChannelScanner mScanner;
    private final NotificationSender mNotifier;
    private final int mId;
    private final PodcastSettings mSetting;

    /**
     * Generates an instance of UpdateTask.
     *
     * @param context the application context
     * @param updater a feed updater
     * @param scanner a media library scanner
     * @param notifier a notification sender
     * @param id an ID of channel to be updated
     */
    UpdateTask(Context context, FeedUpdater updater, ChannelScanner scanner,
            NotificationSender notifier, int id) {
        if (updater == null || scanner == null || notifier == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mUpdater = updater;
        mScanner = scanner;
        mNotifier = notifier;
        mId = id;
        mSetting = new PodcastSettings(context);
    }

    @Override
    public void runTask() {
        boolean doAutoDownload = false;

        // With data usage disabled, no network update happens. The channel is still rescanned and
        // the callback still fires with false.
        if (mSetting.isDataUsageEnabled()) {
            FeedUpdater.Result result = mUpdater.updateChannel(mId);
            if (result.isSucceeded()) {
                // A successful update with zero new items sends no notification and does not
                // trigger auto download.
                if (result.getNumOfNewItems() > 0) {
                    mNotifier.notifyUpdateCompleted(result.getId(), result.getTitle(),
                            result.getNumOfNewItems());
                    doAutoDownload = true;
                }
            } else if (result.getError() != PodcastError.ERROR_CHANNEL_NOT_FOUND) {
                mNotifier.notifyUpdateFailed(result.getId(), result.getTitle(), result.getError());
            }
        }
        // Runs on every path, including failures and disabled data usage.
        mScanner.scanChannel(mId);
        onUpdateCompleted(mId, doAutoDownload);
    }

    /**
     * Called when update is completed.
     *
     * @param channelId the channel ID
     * @param doAutoDownload true if auto download should be run, false otherwise
     */
    abstract void onUpdateCompleted(int channelId, boolean doAutoDownload);
}
