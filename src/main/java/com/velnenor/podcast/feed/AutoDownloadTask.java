package com.velnenor.podcast.feed;

import android.content.Context;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.settings.PodcastSettings;

import java.util.List;

/**
 * A task to schedule auto download and auto remove contents.
 * This executes a task regardless of the network connectivity.
 * It waits for a network to available.
 */
/* package */ class AutoDownloadTask extends WakeLockingTaskBase {
    private final PodcastSettings mSettings;
    private final ContentDownloader mDownloader;

    /* package */ AutoDownloadTask(
            final Context context, final PodcastSettings settings, final ContentDownloader downloader) {
        super(context);
        if (settings == null || downloader == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }
        mSettings = settings;
        mDownloader = downloader;
    }

    @Override
    protected void runWakeLockingTask() {
        List<Integer> chIds = null;
        boolean allowData = mSettings.getMobileUsageForAutoDownload();
        // Passes true when mobile data is not allowed for auto download.
        boolean success = waitForConnection(allowData ? false : true);

        // If no connection is obtained, nothing is downloaded and nothing is removed.
        if (success) {
            PodcastSettings.AutoDownload autoDownload = mSettings.getAutoDownload();
            switch (mSettings.getAutoDownload()) {
            case ONE:
                // schedule the download task of 1 episodes per channel.
                chIds = mDownloader.downloadLatest(1);
                break;
            case TWO:
                // schedule the download task of 2 episodes per channel.
                chIds = mDownloader.downloadLatest(2);
                break;
            case THREE:
                // schedule the download task of 3 episodes per channel.
                chIds = mDownloader.downloadLatest(3);
                break;
            case NONE:
                // cancel all of the scheduled download tasks.
                mDownloader.resetPendings();
                break;
            default:
                // Do nothing.
                break;
            }

            // Remove auto downloaded content(s).
            if (autoDownload != PodcastSettings.AutoDownload.NONE) {
                removeAutoDownloadedContents(chIds);
            }
        }
    }

    @Override
    protected void runProhibitedDataTransferTask() {
        Logger.d("data usage disabled to run task for auto download");
    }

    private void removeAutoDownloadedContents(final List<Integer> chIds) {
        // Null or empty channel ids mean there is nothing to trim.
        if (chIds == null || chIds.isEmpty()) {
            return;
        }

        // UNPLAYED calls removeADPlayedContents. The numeric settings pass their keep count, for
        // example FIVE gives 5. Any other value removes nothing.
        switch (mSettings.getKeepEpisodes()) {
        case UNPLAYED:
            mDownloader.removeADPlayedContents(chIds);
            break;
        case ONE:
            mDownloader.removeADContents(chIds, 1);
            break;
        case TWO:
            mDownloader.removeADContents(chIds, 2);
            break;
        case THREE:
            mDownloader.removeADContents(chIds, 3);
            break;
        case FIVE:
            mDownloader.removeADContents(chIds, 5);
            break;
        case TEN:
            mDownloader.removeADContents(chIds, 10);
            break;
        default:
            break;
        }
    }
}
