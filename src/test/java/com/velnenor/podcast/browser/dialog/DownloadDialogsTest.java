/*
 * Exercises the episode actions end to end over DownloadHost: the dialogs, the download
 * notification's tap, the episode context menu and row taps. Each test seeds channels and episodes
 * through the provider and drives the UI. It then runs the PodcastService intents the UI started
 * and checks provider columns, files, DownloadManager requests, notifications and toasts. press()
 * is the shared way to show a dialog and click one of its buttons.
 */
package com.velnenor.podcast.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.BrowserActivity;
import com.velnenor.podcast.browser.DialogActivity;
import com.velnenor.podcast.browser.EpisodesFragment;
import com.velnenor.podcast.feed.DownloadHost;
import com.velnenor.podcast.feed.PodcastService;
import com.velnenor.podcast.settings.PodcastSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Cancel, delete, unsubscribe, mark played/unplayed and play, through the dialogs, the episode
 * context menu and the episode rows, with PodcastService doing the work.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogsTest {

    private DownloadHost host;
    private Activity mActivity;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        host = new DownloadHost();
        // A plain activity only hosts the dialog fragments.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mNotifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Shows the dialog (unless it is showing already) and presses its button. */
    private AlertDialog press(DialogFragment dialog, int button) {
        // Passing null presses the latest dialog, which was already shown by other means.
        if (dialog != null) {
            dialog.show(mActivity.getFragmentManager(), "dialog");
        }
        // The idle commits the fragment so that its dialog exists; the idle after the click lets
        // the button's handler run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        shown.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void cancelOneFromDialog_severalFromDownloadNotification() throws Exception {
        int ch = host.channel("Cancel");
        int one = host.episode(ch, "one.mp3", "online", 1);
        int two = host.episode(ch, "two.mp3", "online", 2);
        int three = host.episode(ch, "three.mp3", "online", 3);
        host.startPodcastService(PodcastService.ACTION_START_DOWNLOAD, one);
        host.startPodcastService(PodcastService.ACTION_START_DOWNLOAD, two);
        host.startPodcastService(PodcastService.ACTION_START_DOWNLOAD, three);
        // Each start request adds one DownloadManager request.
        assertEquals(3, host.downloadIds().size());

        // Confirming the cancel sets the episode back to "online", drops its request and shows the
        // cancel toast.
        press(CancelDownloadDialog.newInstance(one), DialogInterface.BUTTON_POSITIVE);
        host.runPodcastService();
        assertEquals("online", host.episodeValue(one, "status"));
        assertEquals(2, host.downloadIds().size());
        assertEquals(host.app.getString(R.string.podcast_toast_cancel_completion_txt),
                ShadowToast.getTextOfLatestToast());

        // The two remaining request ids; the first tap passes only ids[0].
        long[] ids = host.downloadIds().stream().mapToLong(Long::longValue).toArray();
        ActivityController<DialogActivity> controller =
                Robolectric.buildActivity(DialogActivity.class, tapNotification(ids[0])).setup();
        DialogActivity activity = controller.get();
        // Tapped again while the dialog shows, with both downloads running: Yes cancels both.
        controller.newIntent(tapNotification(ids));
        press(null, DialogInterface.BUTTON_POSITIVE);
        host.runPodcastService();
        assertEquals("online", host.episodeValue(two, "status"));
        assertEquals("online", host.episodeValue(three, "status"));
        assertEquals(0, host.downloadIds().size());
        // Confirming in DialogActivity also finishes it.
        assertTrue(activity.isFinishing());
    }

    /** The activity the system's download notification starts when tapped with the given ids. */
    private Intent tapNotification(long... ids) {
        // The app's receiver turns this broadcast into an activity start, which is returned. The
        // looper idle lets the broadcast reach the receiver before the started-activity queue is
        // read.
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void deleteRemovesFileAndScanSetsEpisodeOnline() throws Exception {
        int ch = host.channel("Delete");
        File file = host.localFile("Delete", "del.mp3");
        int ep = host.episode(ch, "del.mp3", "downloaded", 1);
        host.put(ep, "_data", file.getPath());
        host.runPodcastService();
        // The download-complete notification the app posted for it.
        mNotifications.notify("Podcast", ep, new Notification());

        // DeleteDialog is keyed by file path, not by episode id.
        press(DeleteDialog.newInstance(file.getPath()), DialogInterface.BUTTON_POSITIVE);
        // The status changes only once the removed file is noticed, hence the await rather than a
        // direct check.
        host.await(() -> "online".equals(host.episodeValue(ep, "status")));
        assertFalse(file.exists());
        // With the file gone, _data returns to the episode's served URL, and the completion
        // notification is cancelled.
        assertEquals(host.url("del.mp3"), host.episodeValue(ep, "_data"));
        assertEquals(0, shadowOf(mNotifications).size());
        assertEquals(host.app.getString(R.string.podcast_toast_deletion_completion_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsubscribeWithAndWithoutFiles() throws Exception {
        int keep = host.channel("Keep");
        File kept = host.localFile("Keep", "k.mp3");
        host.put(host.episode(keep, "k.mp3", "downloaded", 1), "_data", kept.getPath());
        int drop = host.channel("Drop");
        File dropped = host.localFile("Drop", "d.mp3");
        int done = host.episode(drop, "d.mp3", "downloaded", 1);
        host.put(done, "_data", dropped.getPath());
        int loading = host.episode(drop, "l.mp3", "online", 2);
        host.startPodcastService(PodcastService.ACTION_START_DOWNLOAD, loading);
        mNotifications.notify("Podcast", done, new Notification());

        DialogFragment dialog = UnsubscribeDialog.newInstance(drop);
        dialog.show(mActivity.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's first child is a checkbox; checking it is what makes the dialog delete
        // files, as the toast below confirms.
        ViewGroup options = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ((CheckBox) options.getChildAt(0)).setChecked(true);
        press(null, DialogInterface.BUTTON_POSITIVE);
        host.runPodcastService();
        // Unsubscribing with files removes the channel, its episodes, the file and its channel
        // folder, the running download and the notification.
        assertNull(host.channelValue(drop, "_id"));
        assertNull(host.episodeValue(done, "_id"));
        assertFalse(dropped.exists());
        assertFalse(dropped.getParentFile().exists());
        assertEquals(0, host.downloadIds().size());
        assertEquals(0, shadowOf(mNotifications).size());
        assertEquals(host.app.getString(R.string.podcast_toast_unsubscribed_and_deleted_txt),
                ShadowToast.getTextOfLatestToast());

        // Without the checkbox, the channel goes but its downloaded file stays.
        press(UnsubscribeDialog.newInstance(keep), DialogInterface.BUTTON_POSITIVE);
        host.runPodcastService();
        assertNull(host.channelValue(keep, "_id"));
        assertTrue(kept.exists());
        assertEquals(host.app.getString(R.string.podcast_toast_unsubscribed_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void episodeMenuMarksPlayedAndUnplayed_rowTapPlays() throws Exception {
        int ch = host.channel("Mark");
        int[] eps = new int[3];
        for (int i = 0; i < 3; i++) {
            // Dates 3, 2, 1 make eps[0] the newest and the first row.
            eps[i] = host.episode(ch, i + ".mp3", "online", 3 - i);
        }
        // The two newest are downloaded, the first unplayed and the second played.
        File[] local = {host.localFile("Mark", "0.mp3"), host.localFile("Mark", "1.mp3")};
        for (int i = 0; i < 2; i++) {
            host.put(eps[i], "_data", local[i].getPath());
            // eps[0] is left unplayed and eps[1] is played, so the new count is 1. eps[2] is
            // unplayed but online, and it is not counted.
            host.put(eps[i], "is_played", i);
            host.put(eps[i], "status", "downloaded");
        }
        assertEquals("1", host.channelValue(ch, "num_of_new_episodes"));
        new PodcastSettings(host.app).setShowDataUsage(false);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(host.app, BrowserActivity.class).putExtra("com.velnenor.podcast.extra.ID", ch))
                .setup().get();
        host.await(() -> browser.getFragmentManager().findFragmentByTag("episodes_fragment") != null);
        EpisodesFragment fragment =
                (EpisodesFragment) browser.getFragmentManager().findFragmentByTag("episodes_fragment");
        ListView list = fragment.getListView();
        // Four children: the header plus three episode rows.
        host.await(() -> list.getChildCount() == 4);

        // List positions count the header: row 1 is the newest episode.
        select(fragment, R.id.podcast_action_mark_as_played, 1);
        // Marking eps[0] played drops the new count from 1 to 0; unmarking eps[1] raises it back
        // to 1.
        host.await(() -> "0".equals(host.channelValue(ch, "num_of_new_episodes")));
        assertEquals("1", host.episodeValue(eps[0], "is_played"));
        select(fragment, R.id.podcast_action_mark_as_unplayed, 2);
        host.await(() -> "1".equals(host.channelValue(ch, "num_of_new_episodes")));
        assertEquals("0", host.episodeValue(eps[1], "is_played"));

        // Row 3 is eps[2], still online; with no player installed, the tap only shows a toast.
        list.getChildAt(3).performClick();
        assertEquals(host.app.getString(R.string.podcast_toast_cannot_play_player_disable_txt),
                ShadowToast.getTextOfLatestToast());
        // With a view player registered, the online episode plays by its http URL.
        host.registerPlayer(Intent.ACTION_VIEW);
        list.getChildAt(3).performClick();
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(host.url("2.mp3"), view.getDataString());
        // Once a player for this other action is registered, the downloaded row plays through it.
        // It gets the local file URI and the channel title as the album extra.
        host.registerPlayer("com.sonyericsson.music.action.START_PLAYBACK");
        list.getChildAt(1).performClick();
        Intent music = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.sonyericsson.music.action.START_PLAYBACK", music.getAction());
        assertEquals(Uri.fromFile(local[0]), music.getData());
        assertEquals("Mark", music.getStringExtra("com.sonyericsson.music.extra.ALBUM"));
    }

    /** Picks an item of the episode context menu opened on the row at this list position. */
    private static boolean select(EpisodesFragment fragment, int itemId, int position) {
        // The fragment reads the row position from the menu info, so the item is overridden to
        // return it; the view is null and the id is 0.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        return fragment.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }
}
