/*
 * Exercises importing OPML subscription lists. The browser scans indexed OPML files and asks for
 * confirmation, ImportToastService shows an overlay while feeds are subscribed, and each file's
 * import status is kept per path and modification time. Files are written to external storage and
 * inserted into MediaStore, so a scan can find them. launch waits for the browser's importer to
 * bind ObserverService by watching the shadow's bind count, answer clicks a dialog button, and
 * startOverlay replays the service start the app issued. Feed fetches are observed through the
 * host's request log, and one test gates a fetch with a latch.
 */
package com.velnenor.podcast.opml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.velnenor.podcast.AppHost;
import com.velnenor.podcast.R;

import com.velnenor.podcast.browser.BrowserActivity;
import com.velnenor.podcast.browser.EntryActivity;
import com.velnenor.podcast.browser.ImportToastService;
import com.velnenor.podcast.settings.PodcastSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ObserverBinding.class)
public class OpmlImportTest {

    @Rule
    public final AppHost mHost = new AppHost().online();

    @Before
    public void setUp() {
        // The data-usage question was answered before.
        new PodcastSettings(mHost.mContext).setShowDataUsage(false);
    }

    /** Writes an OPML file on external storage and indexes it as the media scanner would. */
    private File opml(String name, String body, long modified) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?><opml version=\"1.0\"><head/><body>" + body
                + "</body></opml>").getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        // MediaStore dates are in seconds, so the millisecond time is divided by 1000:
        // 1700000000123 ms becomes 1700000000.
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        mHost.mContext.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return file;
    }

    private static String outline(String url) {
        return "<outline type=\"rss\" text=\"t\" xmlUrl=\"" + url + "\"/>";
    }

    private static AlertDialog confirmDialog(Activity activity) {
        ImportConfirmDialog dialog = (ImportConfirmDialog) activity.getFragmentManager()
                .findFragmentByTag(ImportConfirmDialog.TAG);
        // Null until the confirmation fragment has been added under its tag, which answer polls
        // for.
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    /** Waits for the confirmation and answers it. */
    private static void answer(Activity activity, int button) {
        AppHost.waitFor(() -> confirmDialog(activity) != null);
        confirmDialog(activity).getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the browser and waits until its OPML importer has bound ObserverService. */
    private BrowserActivity launch(Intent intent) {
        // The bind count is read before the activity starts, so only a new bind ends the wait.
        int binds = AppHost.ObserverBinding.sBinds;
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        AppHost.waitFor(() -> AppHost.ObserverBinding.sBinds > binds);
        return activity;
    }

    /** Starts ImportToastService with the intent the app started it with. */
    private ImportToastService startOverlay() {
        Intent intent;
        // Starts queued for other services are skipped; a start for ImportToastService must be
        // queued, because the loop keeps taking starts until it finds one.
        do {
            intent = shadowOf(mHost.mContext).getNextStartedService();
        } while (!ImportToastService.class.getName().equals(intent.getComponent().getClassName()));
        // The service is created and started with startId 1 using that exact intent, so the extras
        // the app put in it reach the service.
        return Robolectric.buildService(ImportToastService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void scanOffersTheFilesAndYesImportsEveryNewFeedUnderTheOverlay() throws IOException {
        String a = mHost.serve("/a.xml", "A", "a1");
        String b = mHost.serve("/b.xml", "B", "b1");
        String c = mHost.serve("/c.xml", "C", "c1");
        // c is subscribed before the OPML files exist, so the import has to recognise it as
        // present.
        mHost.start(AppHost.intent("com.velnenor.podcast.action.SUBSCRIBE_FEED").setData(Uri.parse(c)));
        // one.opml nests a inside a group outline and two.opml lists a again, so a appears twice
        // across the files.
        File one = opml("one.opml", "<outline text=\"group\">" + outline(a) + "</outline>" + outline(c),
                1700000000000L);
        opml("two.opml", outline(b) + outline(a), 1700000000000L);
        // Clearing the log drops the fetch made while subscribing c, leaving only the fetches made
        // by the import.
        mHost.mRequests.clear();

        BrowserActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        answer(activity, AlertDialog.BUTTON_POSITIVE);
        ImportToastService overlay = startOverlay();
        // The last window view is the overlay's toast, which must be removed once the service
        // stops itself.
        View toast = lastWindowView(overlay);
        AppHost.waitFor(() -> shadowOf(overlay).isStoppedBySelf());

        assertFalse(windowViews(overlay).contains(toast));
        // A and B are added next to the existing C, giving three channels.
        assertEquals(3, mHost.channelCount());
        // The subscribed feed is not fetched again, the repeated one once.
        assertEquals(Arrays.asList("/a.xml", "/b.xml"), mHost.mRequests);
        // Status is looked up by path and by lastModified as a string, the same pair passed to the
        // service in opml_list.
        assertEquals(OpmlUpdater.STATUS.IMPORTED, new OpmlUpdater(mHost.mContext).importStatus(
                new OpmlFile(one.getPath(), String.valueOf(one.lastModified()))));
    }

    @Test
    public void viewOfAFileOffersItNoRecordsItAndTheScanOffersItAgainOnceChanged() throws IOException {
        File file = opml("x.opml", outline(mHost.serve("/a.xml", "A", "a1")), 1700000000123L);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        BrowserActivity activity = launch(shadowOf(entry).getNextStartedActivity());
        // Answering No still records the file as imported, so no channel is added.
        answer(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(OpmlUpdater.STATUS.IMPORTED, new OpmlUpdater(mHost.mContext).importStatus(
                new OpmlFile(file.getPath(), String.valueOf(file.lastModified()))));
        assertEquals(0, mHost.channelCount());

        // Unchanged, the scan does not offer it; changed an hour later, it does.
        BrowserActivity again = launch(new Intent(Intent.ACTION_MAIN));
        // Unchanged since it was recorded, the file gets no confirmation dialog on the next scan.
        assertNull(confirmDialog(again));
        // Both the file and its index row move forward an hour: 1700003600123 ms on disk and
        // 1700003600 s in MediaStore; the update has no selection, so it changes every indexed
        // row.
        file.setLastModified(1700003600123L);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, 1700003600L);
        mHost.mContext.getContentResolver().update(MediaStore.Files.getContentUri("external"), values,
                null, null);
        BrowserActivity changed = launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(confirmDialog(changed));

        // A file gone before the browser reads it is passed over once the update service connects.
        EntryActivity toGone = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file.getParent(), "gone.opml")))).setup().get();
        Robolectric.buildActivity(BrowserActivity.class, shadowOf(toGone).getNextStartedActivity()).setup();
        mHost.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> "Invalid argument".equals(log.msg)));
    }

    @Test
    public void overlayCancelStopsTheImportBeforeTheNextFeed() throws IOException {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate for /a.xml is counted down only after the cancel tap, which comes once that
        // request is logged.
        mHost.mGates.put("/a.xml", gate);
        File file = opml("x.opml", outline(mHost.serve("/a.xml", "A", "a1"))
                + outline(mHost.serve("/b.xml", "B", "b1")), 1700000000000L);
        // The overlay is started directly with a one-file list under opml_list, skipping the
        // browser and its dialog.
        mHost.mContext.startService(new Intent(mHost.mContext, ImportToastService.class)
                .putParcelableArrayListExtra("opml_list", new ArrayList<>(Collections.singletonList(
                        new OpmlFile(file.getPath(), String.valueOf(file.lastModified()))))));
        ImportToastService overlay = startOverlay();
        AppHost.waitFor(() -> mHost.mRequests.contains("/a.xml"));

        View toast = lastWindowView(overlay);
        // After the tap the gated fetch is released; a is still added, but b is never requested.
        toast.findViewById(R.id.button).performClick();
        gate.countDown();
        AppHost.waitFor(() -> shadowOf(overlay).isStoppedBySelf());

        assertFalse(windowViews(overlay).contains(toast));
        AppHost.waitFor(() -> mHost.channelCount() == 1);
        assertFalse(mHost.mRequests.contains("/b.xml"));
        // A cancelled import leaves the file's status NEW rather than IMPORTED.
        assertEquals(OpmlUpdater.STATUS.NEW, new OpmlUpdater(mHost.mContext).importStatus(
                new OpmlFile(file.getPath(), String.valueOf(file.lastModified()))));
    }

    private static View lastWindowView(ImportToastService overlay) {
        List<View> views = windowViews(overlay);
        // The last view the shadow window manager lists is taken as the overlay's toast.
        return views.get(views.size() - 1);
    }

    private static List<View> windowViews(ImportToastService overlay) {
        return ((ShadowWindowManagerImpl) Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE)))
                .getViews();
    }
}
