/*
 * Covers the download jobs over DownloadHost, which stands in for DownloadManager, the media
 * scanner, a player and the system running started services. Manual downloads go through
 * PodcastService, and completion sets status and notifications. Auto-download runs through
 * PodcastUpdateService and applies the download count and keep-episodes settings. A test also
 * drives media library changes through the provider observer and PodcastBroadcastReceiver.
 */
package com.velnenor.podcast.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velnenor.podcast.R;
import com.velnenor.podcast.settings.PodcastSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Downloads (and the completion notification's play), auto-download with its clean-up and the
 * media library scan, through
 * PodcastService, PodcastUpdateService and PodcastBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private DownloadHost host;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        host = new DownloadHost();
        mNotifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Runs one auto-download command. It then keeps running the PodcastService intents this starts
     * until the update service stops itself.
     */
    private void autoDownload() throws InterruptedException {
        PodcastUpdateService service = Robolectric.buildService(PodcastUpdateService.class,
                new Intent(PodcastUpdateService.ACTION_START_AUTO_DOWNLOAD)).create().startCommand(0, 1).get();
        host.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void manualDownloadCompletesScansAndPlays_failureStaysOnline() throws Exception {
        int ch = host.channel("News");
        int ep = host.episode(ch, "ep1.mp3", "online", 2);
        int gone = host.episode(ch, "gone.mp3", "online", 1);
        // Without a served body the fetch fails, and this download ends as failed.
        host.files.remove("/gone.mp3");
        host.startPodcastService(PodcastService.ACTION_START_DOWNLOAD, ep);
        host.startPodcastService(PodcastService.ACTION_START_DOWNLOAD, gone);
        assertEquals("downloading", host.episodeValue(ep, "status"));
        assertEquals("downloading", host.episodeValue(gone, "status"));

        List<File> files = host.finishDownloads();
        File file = new File(Environment.getExternalStorageDirectory(), "music/podcast/News/ep1.mp3");
        // Only the successful fetch returns a file, stored under the channel's folder.
        assertEquals(List.of(file), files);
        // Both downloads post a notification, and the failed episode returns to "online" with the
        // failure ticker.
        host.await(() -> shadowOf(mNotifications).size() == 2);
        assertEquals("online", host.episodeValue(gone, "status"));
        Notification failed = shadowOf(mNotifications).getNotification("Podcast", gone);
        assertEquals(host.app.getString(R.string.podcast_notification_ticker_download_unsuccess_txt),
                failed.tickerText);

        // The episode becomes "downloaded" only after the file is indexed, which the provider's
        // observer picks up.
        host.mediaScan(file);
        host.await(() -> "downloaded".equals(host.episodeValue(ep, "status")));
        assertEquals(file.getPath(), host.episodeValue(ep, "_data"));
        assertEquals("0", host.episodeValue(ep, "is_played"));
        assertEquals("1", host.channelValue(ch, "num_of_new_episodes"));

        host.registerPlayer(Intent.ACTION_VIEW);
        Notification done = shadowOf(mNotifications).getNotification("Podcast", ep);
        // The completion notification's content intent is a service intent, so it is started by
        // hand and run.
        host.app.startService(shadowOf(done.contentIntent).getSavedIntent());
        host.runPodcastService();
        assertEquals(Uri.fromFile(file), shadowOf(host.app).getNextStartedActivity().getData());
        // Playing from the notification marks the episode played, which takes the new count from 1
        // to 0.
        assertEquals("1", host.episodeValue(ep, "is_played"));
        assertEquals("0", host.channelValue(ch, "num_of_new_episodes"));
    }

    @Test
    public void autoDownloadTakesNewestPendingAndKeepsCount() throws Exception {
        PodcastSettings settings = new PodcastSettings(host.app);
        settings.setAutoDownload(PodcastSettings.AutoDownload.TWO);
        settings.setKeepEpisodes(PodcastSettings.KeepEpisodes.ONE);
        settings.setMobileUsageForAutoDownload(true);
        int ch = host.channel("Auto");
        File old = host.localFile("Auto", "old.mp3");
        int oldEp = host.episode(ch, "old.mp3", "downloaded", 1);
        host.put(oldEp, "_data", old.getPath());
        host.put(oldEp, "auto_downloaded", 1);
        int p2 = host.episode(ch, "p2.mp3", "pending", 2);
        int p3 = host.episode(ch, "p3.mp3", "pending", 3);
        int p4 = host.episode(ch, "p4.mp3", "pending", 4);

        // With TWO, the newest pending episodes p4 and p3 start downloading and are flagged
        // auto_downloaded. p2 is set to "online", and keeping ONE removes the older
        // auto-downloaded file.
        autoDownload();
        assertEquals(2, host.downloadIds().size());
        assertEquals("downloading", host.episodeValue(p4, "status"));
        assertEquals("downloading", host.episodeValue(p3, "status"));
        assertEquals("1", host.episodeValue(p3, "auto_downloaded"));
        assertEquals("online", host.episodeValue(p2, "status"));
        assertFalse(old.exists());
    }

    @Test
    public void autoDownloadKeepsUnplayedFiles_offOnlyResetsPending() throws Exception {
        PodcastSettings settings = new PodcastSettings(host.app);
        settings.setAutoDownload(PodcastSettings.AutoDownload.ONE);
        settings.setKeepEpisodes(PodcastSettings.KeepEpisodes.UNPLAYED);
        settings.setMobileUsageForAutoDownload(true);
        int ch = host.channel("Keep");
        File played = host.localFile("Keep", "played.mp3");
        File unplayed = host.localFile("Keep", "unplayed.mp3");
        for (File f : new File[] {played, unplayed}) {
            int ep = host.episode(ch, f.getName(), "downloaded", 1);
            host.put(ep, "_data", f.getPath());
            host.put(ep, "auto_downloaded", 1);
            host.put(ep, "is_played", f == played ? 1 : 0);
        }
        int fresh = host.episode(ch, "fresh.mp3", "pending", 2);

        // With ONE, fresh starts downloading. Keeping UNPLAYED deletes only the played
        // auto-downloaded file.
        autoDownload();
        assertEquals("downloading", host.episodeValue(fresh, "status"));
        assertFalse(played.exists());
        assertTrue(unplayed.exists());

        settings.setAutoDownload(PodcastSettings.AutoDownload.NONE);
        int later = host.episode(ch, "later.mp3", "pending", 3);
        // With NONE, the new pending episode only goes back to "online"; the download count stays
        // at fresh's single request.
        autoDownload();
        assertEquals("online", host.episodeValue(later, "status"));
        assertEquals(1, host.downloadIds().size());
    }

    @Test
    public void mediaLibraryScanFollowsFiles() throws Exception {
        int ch = host.channel("Lib");
        int ep = host.episode(ch, "lib.mp3", "online", 1);
        host.runPodcastService();
        // A change in the media provider: the file appears.
        File file = host.localFile("Lib", "lib.mp3");
        host.await(() -> "downloaded".equals(host.episodeValue(ep, "status")));

        // The file goes; MEDIA_SCANNER_FINISHED scans at once, before the provider's 1 s observer.
        file.delete();
        // The media row is removed as well, so the scan finds the file gone.
        host.app.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.Files.FileColumns.DATA + "=?", new String[] {file.getPath()});
        // Robolectric registers manifest receivers by action only, so an intent with data reaches
        // none; the platform's delivery of MEDIA_SCANNER_FINISHED (file: data) is done by hand.
        new PodcastBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        // Runs the PodcastService work that the receiver started, so the result can be checked at
        // once.
        host.runPodcastService();
        assertEquals("online", host.episodeValue(ep, "status"));
        // Once the file is gone, _data falls back to the served URL.
        assertEquals(host.url("lib.mp3"), host.episodeValue(ep, "_data"));
    }
}
