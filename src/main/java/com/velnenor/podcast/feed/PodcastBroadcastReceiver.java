/*
 * Handles four broadcasts: download completion, a tap on the download manager's notification,
 * media-scanner completion and connectivity change. Download completion runs on a worker thread
 * under goAsync, asks ContentDownloader for a result and turns it into a NotificationSender
 * notice. The other three start an activity or a service with an app-specific action.
 */
package com.velnenor.podcast.feed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.PodcastError;
import com.velnenor.podcast.browser.DialogActivity;
import com.velnenor.podcast.device.ConnectivityChecker;
import com.velnenor.podcast.settings.PodcastSettings;

/**
 * Receives broadcast action from {@link DownloadManager}
 */
public class PodcastBroadcastReceiver extends BroadcastReceiver {

    /**
     * Created lazily by getDownloader and kept for the life of this receiver instance.
     */
    private ContentDownloader mDownloader;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d("onReceive: " + action);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing extra yields -1, which is passed on unchanged.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            onDownloadCompleted(context, downloadId);
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            onDownloadNotificationClicked(context, downloadIds);
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            onMediaScannerFinished(context);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onConnectivityChanged(context);
        }
    }

    /**
     * goAsync keeps the broadcast open after onReceive returns; the finally block below calls
     * finish even when the downloader throws, so the pending result is always released.
     */
    private void onDownloadCompleted(final Context context, final long downloadId) {
        // To reserve receiver's process, use async and BroadcastReceiver.PendingResult
        final PendingResult pendingResult = goAsync();
        final Context myContext = context.getApplicationContext();
        // Rescans all channels once the media scan of the downloaded file completes
        final MediaScannerConnection.OnScanCompletedListener listener =
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.d("onScanCompleted: " + path);
                        // Runs when the scan of the downloaded file reports back, using the
                        // receiver's original context rather than myContext.
                        new ChannelScanner(context).scanAllChannels();
                    }
                };
        // Work moves to a new thread so onReceive can return at once.
        new Thread("DownloadCompleted") {

            @Override
            public void run() {
                try {
                    ContentDownloader.Result result =
                            getDownloader(myContext).onDownloadCompleted(downloadId, listener);
                    // A null result posts nothing, and a canceled download also posts nothing; any
                    // other failure is reported along with its channel id.
                    if (result != null) {
                        NotificationSender notifier = new NotificationSender(myContext);
                        if (result.isSucceeded()) {
                            notifier.notifyDownloadCompleted(result.getId(), result.getTitle());
                        } else if (result.getError() != PodcastError.ERROR_CANCELED) {
                            notifier.notifyDownloadFailed(result.getId(),
                                    result.getChannelId(), result.getTitle(), result.getError());
                        }
                    }
                } finally {
                    pendingResult.finish();
                }
            }
        }.start();
    }

    private void onDownloadNotificationClicked(Context context, long[] downloadIds) {
        // A null or empty id array is ignored.
        if (downloadIds != null && downloadIds.length != 0) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.setAction("com.velnenor.podcast.action.SHOW_CANCEL_DOWNLOADS");
            intent.putExtra("com.velnenor.podcast.extra.IDS", downloadIds);
            // NEW_TASK is required to start an activity from a receiver's non-activity context,
            // and SINGLE_TOP reuses the dialog if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    private void onMediaScannerFinished(Context context) {
        Intent intent = new Intent(context, PodcastService.class);
        intent.setAction("com.velnenor.podcast.action.SCAN_CHANNELS");
        context.startService(intent);
    }

    /**
     * Auto-download starts only when connected and either mobile data is allowed by the setting or
     * Wi-Fi is up; both branches send the same intent.
     */
    private void onConnectivityChanged(Context context) {
        if (ConnectivityChecker.isConnected(context)) {
            PodcastSettings setting = new PodcastSettings(context);
            if (setting.getMobileUsageForAutoDownload()) {
                Intent intent = new Intent(context, PodcastUpdateService.class);
                intent.setAction("com.velnenor.podcast.action.START_AUTO_DOWNLOAD");
                context.startService(intent);
            } else if (ConnectivityChecker.isWifiConnected(context)) {
                Intent intent = new Intent(context, PodcastUpdateService.class);
                intent.setAction("com.velnenor.podcast.action.START_AUTO_DOWNLOAD");
                context.startService(intent);
            }
        }
    }

    /**
     * Returns the cached downloader, creating it from the given context on first use.
     */
    private ContentDownloader getDownloader(Context context) {
        if (mDownloader == null) {
            mDownloader = new ContentDownloader(context);
        }
        return mDownloader;
    }
}
