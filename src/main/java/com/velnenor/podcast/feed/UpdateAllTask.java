package com.velnenor.podcast.feed;

import android.content.Context;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.PodcastError;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates all channels.
 */
abstract class UpdateAllTask extends WakeLockingTaskBase {

    private final FeedUpdater mUpdater;
    private final ChannelScanner mScanner;
    private final NotificationSender mNotifier;
    private final boolean mIsAuto;

    /**
     * Generates an instance of UpdateAllTask.
     *
     * @param context the application context
     * @param updater a feed updater
     * @param scanner a media library scanner
     * @param notifier a notification sender
     * @param isAuto whether update is automatic
     */
    UpdateAllTask(Context context, FeedUpdater updater, ChannelScanner scanner,
            NotificationSender notifier, boolean isAuto) {
        super(context);
        if (updater == null || scanner == null || notifier == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mUpdater = updater;
        mScanner = scanner;
        mNotifier = notifier;
        mIsAuto = isAuto;
    }

    @Override
    protected void runWakeLockingTask() {
        // Automatic updates wait for a connection and end without telling the user. Manual updates
        // check once and show a network error.
        if (mIsAuto) {
            if (!waitForConnection(false)) {
                onAllUpdateCompleted(false);
                return;
            }
        } else {
            if (!checkConnection(false)) {
                mNotifier.notifyUpdateFailed(PodcastError.ERROR_NETWORK);
                onAllUpdateCompleted(false);
                return;
            }
        }

        boolean doAutoDownload = false;
        // The list returned by the subclass, not the full channel list, drives the loop, so it may
        // filter or reorder channels.
        List<Integer> channels = onAllUpdateStarted(mUpdater.getAllChannels());
        List<String> updatedChannels = new ArrayList<String>();

        for (Integer channelId : channels) {
            // Data usage is checked again for each channel, so turning it off mid-run stops
            // network updates. Skipped channels are still rescanned and reported, so every listed
            // channel gets onUpdateCompleted.
            if (!isDataUsageEnabled()) {
                mScanner.scanChannel(channelId);
                onUpdateCompleted(channelId);
                continue;
            }

            FeedUpdater.Result result = mUpdater.updateChannel(channelId);
            if (result.getNumOfNewItems() > 0) {
                updatedChannels.add(result.getTitle());
                doAutoDownload = true;
            }

            // A missing channel is not reported as a failure. Any other non-success error produces
            // one notification per channel.
            if (result.getError() != PodcastError.SUCCESS &&
                    result.getError() != PodcastError.ERROR_CHANNEL_NOT_FOUND) {
                mNotifier.notifyUpdateFailed(result.getId(), result.getTitle(), result.getError());
            }

            mScanner.scanChannel(channelId);
            onUpdateCompleted(result.getId());
        }

        // One combined notification lists the titles of all channels that received new items.
        // There is none if nothing was new.
        if (!updatedChannels.isEmpty()) {
            mNotifier.notifyUpdateCompleted(updatedChannels);
        }
        // Auto download is requested only if at least one channel had new items.
        onAllUpdateCompleted(doAutoDownload);
    }

    @Override
    protected void runProhibitedDataTransferTask() {
        // Runs without the wake or Wi-Fi lock. It still finishes through
        // onAllUpdateCompleted(false).
        Logger.d("data usage disabled to run task for update all");
        onAllUpdateCompleted(false);
    }

    /**
     * Called when all channel updating is started.
     *
     * @param list the ID list of channels to be updated
     * @return a list of ID to be updated
     */
    abstract List<Integer> onAllUpdateStarted(List<Integer> list);

    /**
     * Called when a channel updating is completed.
     * @param channelId the channel ID
     */
    abstract void onUpdateCompleted(int channelId);

    /**
     * Called when all channel updating is completed.
     * @param doAutoDownload true if auto download should be run, false otherwise
     */
    abstract void onAllUpdateCompleted(boolean doAutoDownload);
}
