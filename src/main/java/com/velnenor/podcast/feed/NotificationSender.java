/*
 * Builds and posts the app's notifications for subscription, download and feed-update outcomes,
 * each with a tap action. Every notify method picks an Action (by error kind for failures), takes
 * its text from a string resource or getErrorMessage, asks the Action for a PendingIntent, and
 * posts through notify under the tag "Podcast" and an integer id. That id keys the notification
 * and is also handed to getIntent, where it picks the target screen and serves as the
 * PendingIntent request code. A whole-feed update failure always sits at the fixed id 0, which a
 * later whole-feed success cancels.
 */
package com.velnenor.podcast.feed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.podcast.PodcastError;
import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.EntryActivity;

import java.util.List;

/**
 * Sending notifications.
 */
class NotificationSender {

    /**
     * Tag passed to every cancel and notify call, so a notification is identified by this tag
     * together with its id, and cancel only removes notifications posted here.
     */
    private static final String TAG = "Podcast";

    /**
     * Fixed id for the whole-feed update failure. It is also passed to getIntent, where 0 fails
     * the id > 0 tests, so GO_TO_MY_PODCASTS opens the channel list and RETRY_UPDATE carries no ID
     * extra.
     */
    private static final int ID_UPDATE_ALL_FAIL = 0;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    /**
     * Pairs each tap target with the hint string shown as summary or subtext; both retry actions
     * share the same hint text.
     */
    private enum Action {

        GO_TO_MY_PODCASTS(R.string.podcast_notification_3rd_tap_to_library_txt),
        RETRY_SUBSCRIBE(R.string.podcast_notification_3rd_tap_to_retry_txt),
        RETRY_UPDATE(R.string.podcast_notification_3rd_tap_to_retry_txt),
        PLAY_CONTENT(R.string.podcast_notification_3rd_tap_to_play_txt);

        private final int mResId;

        Action(int resId) {
            mResId = resId;
        }

        private String getString(Context context) {
            return context.getString(mResId);
        }

        /**
         * Builds the tap target from id and uriStr; it returns null when PLAY_CONTENT gets an id
         * of 0 or less, and the notification then has no content intent.
         */
        private PendingIntent getIntent(Context context, int id, String uriStr) {
            PendingIntent pendingIntent = null;
            switch (this) {
                case GO_TO_MY_PODCASTS:
                    Intent intent;
                    // A positive id opens that id's episode list, while 0 or a negative id opens
                    // the channel list; for example, the whole-feed calls pass 0 and land on the
                    // channel list.
                    if (id > 0) {
                        intent = new Intent(context, EntryActivity.class);
                        intent.setAction("com.velnenor.podcast.action.SHOW_EPISODES");
                        intent.putExtra("com.velnenor.podcast.extra.ID", id);
                    } else {
                        intent = new Intent(context, EntryActivity.class);
                        intent.setAction("com.velnenor.podcast.action.SHOW_CHANNELS");
                    }
                    intent.putExtra("com.velnenor.podcast.extra.FROM_NOTIFICATION", true);
                    // The id doubles as request code: with flags 0, a PendingIntent matching an
                    // existing one in intent (extras are not compared) and request code is reused,
                    // so distinct ids keep distinct targets.
                    pendingIntent = PendingIntent.getActivity(context, id, intent, 0);
                    break;

                case RETRY_SUBSCRIBE:
                    // A retry can resubscribe only with a non-empty URI; with a null or empty one
                    // the case falls through to RETRY_UPDATE below.
                    if (uriStr != null && uriStr.length() > 0) {
                        Intent subscribeIntent = new Intent(context, EntryActivity.class);
                        subscribeIntent.setAction(Intent.ACTION_VIEW);
                        subscribeIntent.setData(Uri.parse(uriStr));
                        subscribeIntent.putExtra("com.velnenor.podcast.extra.FROM_NOTIFICATION", true);
                        // The URI's hash is the request code, so retries for different feed URIs
                        // get separate PendingIntents, while the same URI reuses one.
                        pendingIntent = PendingIntent.getActivity(
                                context, uriStr.hashCode(), subscribeIntent, 0);
                        break;
                    }
                    // Without a URI, fall back to retrying the update.

                case RETRY_UPDATE:
                    Intent updateIntent = new Intent(context, PodcastUpdateService.class);
                    updateIntent.setAction("com.velnenor.podcast.action.UPDATE_FEED");
                    // The ID extra is added only for a positive id, so an id of 0 sends the update
                    // action with no ID.
                    if (id > 0) {
                        updateIntent.putExtra("com.velnenor.podcast.extra.ID", id);
                    }
                    pendingIntent = PendingIntent.getService(context, id, updateIntent, 0);
                    break;

                case PLAY_CONTENT:
                    // Playback needs a real id; otherwise pendingIntent stays null.
                    if (id > 0) {
                        Intent playIntent = new Intent(context, PodcastService.class);
                        playIntent.setAction("com.velnenor.podcast.action.PLAY_CONTENT");
                        playIntent.putExtra("com.velnenor.podcast.extra.ID", id);
                        pendingIntent = PendingIntent.getService(context, id, playIntent, 0);
                    }
                    break;
            }
            return pendingIntent;
        }
    }

    /**
     * Rejects a null context up front and looks up the NotificationManager once for all later
     * posts and cancels.
     */
    NotificationSender(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }
        mContext = context;
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts a success notice keyed by id whose tap opens that id's episode list (or the channel
     * list when id is not positive).
     */
    void notifySubscribeCompleted(int id, String title) {
        Action action = Action.GO_TO_MY_PODCASTS;
        String text =
                mContext.getString(R.string.podcast_notification_2nd_subscription_success_txt);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(mContext.getString(
                        R.string.podcast_notification_ticker_subscription_success_txt))
                .setSmallIcon(R.drawable.podcast_notification_subscribe_success_icn)
                .setContentIntent(action.getIntent(mContext, id, null))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text)
                        .setSummaryText(action.getString(mContext)))
                .build();
        notify(id, notification);
    }

    /**
     * errorId must not be null, since a switch on a null enum throws NullPointerException.
     * Invalid, missing and already-subscribed feeds send the user to the library; every other
     * error retries the subscription with uriStr, which falls back to an update retry for id when
     * uriStr is empty.
     */
    void notifySubscribeFailed(int id, String title, String uriStr, PodcastError errorId) {
        Action action;
        switch (errorId) {

            case ERROR_INVALID_RSS:
            case ERROR_RSS_NOT_FOUND:
            case ERROR_ALREADY_SUBSCRIBED:
                action = Action.GO_TO_MY_PODCASTS;
                break;

            case ERROR_ALREADY_EXISTS:
            case ERROR_NETWORK:
            case ERROR_UNKNOWN:
            default:
                action = Action.RETRY_SUBSCRIBE;
                break;
        }
        // getErrorMessage returns null for errors it does not list, which leaves the content and
        // big text empty.
        String message = getErrorMessage(errorId);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(action.getString(mContext))
                .setTicker(
                        mContext.getString(R.string.podcast_notification_ticker_subscription_unsuccess_txt))
                .setSmallIcon(R.drawable.podcast_notification_subscribe_failed_icn)
                .setContentIntent(action.getIntent(mContext, id, uriStr))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(message)
                        .setSummaryText(action.getString(mContext)))
                .build();
        notify(id, notification);
    }

    /**
     * Tap plays the item with this id; an id of 0 or less yields no tap action.
     */
    void notifyDownloadCompleted(int id, String title) {
        Action action = Action.PLAY_CONTENT;
        String text = mContext.getString(R.string.podcast_notification_2nd_download_success_txt);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(mContext.getString(
                        R.string.podcast_notification_ticker_download_success_txt))
                .setSmallIcon(R.drawable.podcast_notification_download_success_icn)
                .setContentIntent(action.getIntent(mContext, id, null))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text)
                        .setSummaryText(action.getString(mContext)))
                .build();
        notify(id, notification);
    }

    /**
     * Every error leads to the library, but the tap target uses channelId while the notification
     * is keyed by id, so a failure replaces any earlier notice posted under the same id and opens
     * the channel's episodes.
     */
    void notifyDownloadFailed(int id, int channelId, String title, PodcastError errorId) {
        Action action;
        switch (errorId) {
            case ERROR_CONTENT_NOT_FOUND:
            case ERROR_NETWORK:
            case ERROR_NO_STORAGE:
            case ERROR_STORAGE_FULL:
            default:
                action = Action.GO_TO_MY_PODCASTS;
                break;
        }
        String message = getErrorMessage(errorId);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(mContext.getString(
                        R.string.podcast_notification_ticker_download_unsuccess_txt))
                .setSmallIcon(R.drawable.podcast_notification_download_failed_icn)
                .setContentIntent(action.getIntent(mContext, channelId, null))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(message)
                        .setSummaryText(action.getString(mContext)))
                .build();
        notify(id, notification);
    }

    /**
     * Lists one inbox line per channel title and shows their count in the content text; channels
     * must not be null, as the loop dereferences it.
     */
    void notifyUpdateCompleted(List<String> channels) {
        Action action = Action.GO_TO_MY_PODCASTS;
        Notification.InboxStyle inbox = new Notification.InboxStyle();
        for (String title : channels) {
            inbox.addLine(title);
        }
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(
                        mContext.getString(R.string.podcast_notification_ticker_updated_success_txt))
                .setContentText(mContext.getString(
                        R.string.podcast_notification_2nd_update_success_several_txt,
                        channels.size()))
                .setSubText(action.getString(mContext))
                .setTicker(
                        mContext.getString(R.string.podcast_notification_ticker_updated_success_txt))
                .setSmallIcon(R.drawable.podcast_notification_subscribe_success_icn)
                .setContentIntent(action.getIntent(mContext, ID_UPDATE_ALL_FAIL, null))
                .setAutoCancel(true)
                .setStyle(inbox.setSummaryText(action.getString(mContext)))
                .build();

        // Clears any standing whole-feed failure before the success is posted.
        cancel(ID_UPDATE_ALL_FAIL);
        // The list's hash is the id, so an identical title list replaces its earlier notice while
        // a different list adds a new one; an empty list hashes to 1 under the List contract.
        notify(channels.hashCode(), notification);
    }

    /**
     * Per-channel success notice keyed by id; its tap opens that channel's episodes when id is
     * positive.
     */
    void notifyUpdateCompleted(int id, String title, int numOfNewItems) {
        Action action = Action.GO_TO_MY_PODCASTS;
        String text = mContext.getString(R.string.podcast_notification_2nd_update_success_one_txt);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(
                        mContext.getString(R.string.podcast_notification_ticker_updated_success_txt))
                .setSmallIcon(R.drawable.podcast_notification_subscribe_success_icn)
                .setContentIntent(action.getIntent(mContext, id, null))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text)
                        .setSummaryText(action.getString(mContext)))
                .build();
        notify(id, notification);
    }

    /**
     * Whole-feed failure: invalid or missing feeds point to the library, anything else offers a
     * retry, and both targets use id 0, so repeated failures overwrite a single notification.
     */
    void notifyUpdateFailed(PodcastError errorId) {
        Action action;
        switch (errorId) {

            case ERROR_INVALID_RSS:
            case ERROR_RSS_NOT_FOUND:
                action = Action.GO_TO_MY_PODCASTS;
                break;

            case ERROR_ALREADY_EXISTS:
            case ERROR_NETWORK:
            case ERROR_UNKNOWN:
            default:
                action = Action.RETRY_UPDATE;
                break;
        }
        String errorMessage = getErrorMessage(errorId);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(
                        mContext.getString(R.string.podcast_notification_ticker_updated_unsuccess_txt))
                .setContentText(errorMessage)
                .setSubText(action.getString(mContext))
                .setTicker(
                        mContext.getString(R.string.podcast_notification_ticker_updated_unsuccess_txt))
                .setSmallIcon(R.drawable.podcast_notification_subscribe_failed_icn)
                .setContentIntent(action.getIntent(mContext, ID_UPDATE_ALL_FAIL, null))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(errorMessage)
                        .setSummaryText(action.getString(mContext)))
                .build();
        notify(ID_UPDATE_ALL_FAIL, notification);
    }

    /**
     * Same error-to-action choice as the whole-feed failure, but keyed and targeted by the channel
     * id, so a retry sends that id with the update action.
     */
    void notifyUpdateFailed(int id, String title, PodcastError errorId) {
        Action action;
        switch (errorId) {

            case ERROR_INVALID_RSS:
            case ERROR_RSS_NOT_FOUND:
                action = Action.GO_TO_MY_PODCASTS;
                break;

            case ERROR_ALREADY_EXISTS:
            case ERROR_NETWORK:
            case ERROR_UNKNOWN:
            default:
                action = Action.RETRY_UPDATE;
                break;
        }
        String errorMessage = getErrorMessage(errorId);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(title)
                .setContentText(errorMessage)
                .setSubText(action.getString(mContext))
                .setTicker(
                        mContext.getString(R.string.podcast_notification_ticker_updated_unsuccess_txt))
                .setSmallIcon(R.drawable.podcast_notification_subscribe_failed_icn)
                .setContentIntent(action.getIntent(mContext, id, null))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(errorMessage)
                        .setSummaryText(action.getString(mContext)))
                .build();
        notify(id, notification);
    }

    void cancel(int id) {
        // Uses the same tag as notify; a notification posted without this tag would not be
        // removed.
        mNotificationManager.cancel(TAG, id);
    }

    /**
     * Ignores a null list and skips null entries, since passing a null Integer to cancel(int)
     * would throw on unboxing.
     */
    void cancel(List<Integer> idList) {
        if (idList != null) {
            for (Integer id : idList) {
                if (id != null) {
                    cancel(id);
                }
            }
        }
    }

    /**
     * Removes whatever is shown under this tag and id first, then posts the new notification in
     * its place.
     */
    private void notify(int id, Notification notification) {
        mNotificationManager.cancel(TAG, id);
        mNotificationManager.notify(TAG, id, notification);
    }

    /**
     * Maps an error to its second-line text; several errors share the unknown-error string, any
     * error not listed (ERROR_CANCELED, for example) returns null, and a null errorId throws
     * NullPointerException.
     */
    private String getErrorMessage(PodcastError errorId) {
        int resId;
        switch (errorId) {

            case ERROR_NO_STORAGE:
                resId = R.string.podcast_notification_2nd_storage_not_found_txt;
                break;

            case ERROR_STORAGE_FULL:
                resId = R.string.podcast_notification_2nd_out_of_storage_txt;
                break;

            case ERROR_RSS_NOT_FOUND:
                resId = R.string.podcast_notification_2nd_invalid_url_txt;
                break;

            case ERROR_ALREADY_SUBSCRIBED:
                resId = R.string.podcast_notification_2nd_existing_channel_txt;
                break;

            case ERROR_CONTENT_NOT_FOUND:
                resId = R.string.podcast_notification_2nd_episode_not_found_txt;
                break;

            case ERROR_NETWORK:
                resId = R.string.podcast_notification_2nd_network_unavailable_txt;
                break;

            case ERROR_INVALID_RSS:
            case ERROR_ALREADY_EXISTS:
            case ERROR_UNKNOWN:
                resId = R.string.podcast_notification_2nd_unknown_error_txt;
                break;

            default:
                return null;
        }
        return mContext.getString(resId);
    }
}
