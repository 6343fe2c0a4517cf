package com.velnenor.podcast.feed;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velnenor.podcast.settings.PodcastSettings;

/**
 * Subscribes a channel with specified URI.
 */
abstract class SubscribeTask extends TaskBase {

    private final FeedUpdater mUpdater;
    private final ChannelScanner mScanner;
    private final NotificationSender mNotifier;
    private final String mUriString;
    private final PodcastSettings mSetting;

    /**
     * Generates an instance of SubscribeTask.
     *
     * @param context the context of caller
     * @param updater an update executor
     * @param scanner a media library scanner
     * @param notifier a notification sender
     * @param uriString the URI of feed
     */
    SubscribeTask(Context context, FeedUpdater updater, ChannelScanner scanner,
            NotificationSender notifier, String uriString) {
        // An empty URI is rejected here as well as null arguments, even though the message only
        // mentions null.
        if (updater == null || scanner == null || notifier == null ||
                TextUtils.isEmpty(uriString)) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mUpdater = updater;
        mScanner = scanner;
        mNotifier = notifier;
        mUriString = uriString;
        mSetting = new PodcastSettings(context);
    }

    @Override
    public void runTask() {
        boolean succeeded = false;
        boolean isFirstSubscribe = false;

        // An invalid URL or disabled data usage skips the subscription silently: no failure
        // notification is sent, but onSubscribeCompleted still runs with (false, false).
        if (URLUtil.isValidUrl(mUriString) && mSetting.isDataUsageEnabled()) {
            FeedUpdater.Result result = mUpdater.subscribeChannel(mUriString);
            if (result.isSucceeded()) {
                succeeded = true;
                mScanner.scanChannel(result.getId());
                mNotifier.notifySubscribeCompleted(result.getId(), result.getTitle());
                // Counted after subscribeChannel, so the new channel is included. Exactly one
                // channel means this subscription is the only one.
                isFirstSubscribe = (mUpdater.getAllChannels().size() == 1);
            } else {
                mNotifier.notifySubscribeFailed(result.getId(), result.getTitle(),
                        mUriString, result.getError());
            }
        }

        // Reached on every path, so subclasses get exactly one completion callback per run.
        onSubscribeCompleted(succeeded, isFirstSubscribe);
    }

    /**
     * Called when the channel subscription is completed.
     *
     * @param succeeded true if the channel subscription is succeeded, false otherwise
     * @param isFirstSubscribe true if the subscribed channel is the first channel subscription,
     *                         false otherwise
     */
    abstract void onSubscribeCompleted(boolean succeeded, boolean isFirstSubscribe);
}
