/*
 * Runs BrowserActivity under Robolectric against channels and episodes inserted straight through
 * PodcastProvider, checking the channel grid, the episodes list and how EntryActivity routes
 * intents into the browser. Each test starts with data usage enabled and its dialog hidden, and
 * ends by switching the tracker singleton off. The AppHost rule holds response bodies by path in
 * mBodies, builds their URLs and supplies idleUntil, through which every wait runs. startedBy()
 * turns an intent into the one EntryActivity starts, awaitEpisodes() waits for a titled episodes
 * list, and addChannel() and addEpisode() write provider rows.
 */
package com.velnenor.podcast.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.podcast.AppHost;
import com.velnenor.podcast.PodcastIntent;
import com.velnenor.podcast.R;
import com.velnenor.podcast.bitmapmanager.ImageViewController;
import com.velnenor.podcast.browser.utils.StringConverter;
import com.velnenor.podcast.provider.PodcastProvider;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static final Intent LAUNCHER =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * RGB only, no alpha: OR-ed with Color.BLACK it becomes the opaque pixel 0xFF008080, with
     * green and blue 0x80 and red 0.
     */
    private static final int TEAL = 0x008080;

    @Rule
    public final AppHost mHost = new AppHost();

    @Before
    public void setUp() {
        PodcastSettings settings = new PodcastSettings(RuntimeEnvironment.getApplication());
        // Data usage is accepted and its dialog suppressed, so no data-usage dialog stands over
        // the screens under test.
        settings.enableDataUsage(true);
        settings.setShowDataUsage(false);
    }

    /** BrowserActivity turns the tracker on with data usage; the singleton outlives the test. */
    @After
    public void stopTracker() {
        PodcastTracker.getInstance().enableTracker(null, false);
    }

    @Test
    public void showsChannelGridFromProviderWithArtwork() throws Exception {
        // A solid 64 by 64 teal PNG is built with desktop ImageIO and stored under /art.png, the
        // URL the channel's thumbnail then points at.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D teal = image.createGraphics();
        teal.setColor(new java.awt.Color(TEAL));
        teal.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        mHost.mBodies.put("/art.png", png.toByteArray());

        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, LAUNCHER).setup().get();
        GridView grid = activity.findViewById(R.id.podcast_grid);
        View empty = activity.findViewById(R.id.podcast_no_channels);
        // With no channel yet the empty view shows; waiting for it means the first, empty load is
        // done before the channel is inserted.
        mHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);

        // 3 and 2 fill num_of_episodes and num_of_new_episodes, shown below as the text 3 episodes
        // and the badge 2.
        addChannel("Night Show", mHost.url("/art.png"), 3, 2);
        // Until the artwork arrives the poster shows the placeholder, flagged not loaded.
        mHost.idleUntil(() -> grid.getChildCount() == 1 && Integer.valueOf(ImageViewController.IMAGE_LOADED)
                .equals(grid.getChildAt(0).findViewById(R.id.podcast_grid_item_poster).getTag(R.id.view_loaded_flag_key)));
        View tile = grid.getChildAt(0);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Night Show", text(tile, R.id.podcast_grid_item_title));
        assertEquals("3 episodes", text(tile, R.id.podcast_grid_item_num_of_episodes));
        assertEquals("2", text(tile, R.id.podcast_grid_item_badge));
        ImageView poster = tile.findViewById(R.id.podcast_grid_item_poster);
        Bitmap art = ((BitmapDrawable) poster.getDrawable()).getBitmap();
        // The poster's bitmap holds the served teal at its centre, 0xFF008080.
        assertEquals(Color.BLACK | TEAL, art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
        // The overlay takes an opaque colour of the artwork's palette.
        int overlay = ((ColorDrawable) tile.findViewById(R.id.podcast_channel_grid_item_overlay)
                .getBackground()).getColor();
        assertEquals(255, Color.alpha(overlay));
        // Teal has red 0 and green and blue 0x80, so a palette colour taken from it has green and
        // blue above red.
        assertTrue(Color.green(overlay) > Color.red(overlay) && Color.blue(overlay) > Color.red(overlay));
    }

    @Test
    public void tappingTileShowsEpisodesAndUpReturnsToGrid() {
        // No thumbnail, two episodes and one new; the date 1500000000000 is larger than
        // 1400000000000, and Second is expected above Pilot.
        int id = addChannel("Night Show", null, 2, 1);
        addEpisode(id, "audio", "Pilot", "downloaded", 1400000000000L, "First one");
        addEpisode(id, "video", "Second", "online", 1500000000000L, null);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, LAUNCHER).setup().get();
        GridView grid = activity.findViewById(R.id.podcast_grid);
        mHost.idleUntil(() -> grid.getChildCount() == 1);

        grid.performItemClick(grid.getChildAt(0), 0, id);
        // Three rows: the channel header at 0, then the two episodes.
        ListView list = awaitEpisodes(activity, "Night Show", 3);
        assertEquals("Website", text(list, R.id.podcast_episodes_header_link));
        assertEquals("2 episodes", text(list, R.id.podcast_episodes_header_episodes_size));
        assertEquals(View.VISIBLE, list.findViewById(R.id.podcast_episodes_header_unsubscribe).getVisibility());
        View newest = list.getChildAt(1);
        assertEquals("Second", text(newest, R.id.podcast_list_item_title));
        // The online episode offers streaming and, with a null description, hides the description
        // view; the downloaded Pilot below offers playing.
        assertEquals("Tap to stream", text(newest, R.id.podcast_list_item_action));
        assertEquals(View.GONE, newest.findViewById(R.id.podcast_list_item_description).getVisibility());
        View pilot = list.getChildAt(2);
        assertEquals("Tap to play", text(pilot, R.id.podcast_list_item_action));
        assertEquals("First one", text(pilot, R.id.podcast_list_item_description));
        // The pubdate text is whatever StringConverter makes of the stored date, so the check
        // follows its format.
        assertEquals(StringConverter.convertDateString(activity, 1400000000000L),
                text(pilot, R.id.podcast_list_item_pubdate));
        assertEquals(View.VISIBLE, pilot.findViewById(R.id.podcast_list_item_type).getVisibility());
        // The channel header is no episode: a tap on it plays nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Up is sent as the home menu item; the grid coming back and the tag lookup giving null
        // show the episodes fragment was removed.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        mHost.idleUntil(() -> activity.findViewById(R.id.podcast_grid) != null);
        assertNull(activity.getFragmentManager().findFragmentByTag(EpisodesFragment.TAG));
    }

    @Test
    public void entryActivityOpensChannelsAndEpisodesAlsoWhileRunning() {
        int first = addChannel("First", null, 0, 0);
        int second = addChannel("Second", null, 0, 0);
        // Here the channel is named only by its feed URL, which addChannel stored as _data.
        Intent byUrl = new Intent(PodcastIntent.ACTION_SHOW_EPISODES, Uri.parse(feedUrl("First")));
        ActivityController<BrowserActivity> browser =
                Robolectric.buildActivity(BrowserActivity.class, startedBy(byUrl)).setup();
        // One row: the header alone, as First has no episodes.
        awaitEpisodes(browser.get(), "First", 1);
        // Up leaves episodes opened by URL for good, also once the channels reload.
        shadowOf(browser.get()).clickMenuItem(android.R.id.home);
        mHost.idleUntil(() -> browser.get().<GridView>findViewById(R.id.podcast_grid) != null
                && browser.get().<GridView>findViewById(R.id.podcast_grid).getChildCount() == 2);
        // An always-true condition gives the host one more idle pass, so the check below sees the
        // state after any queued reload.
        mHost.idleUntil(() -> true);
        assertNull(browser.get().getFragmentManager().findFragmentByTag(EpisodesFragment.TAG));

        // newIntent on the running browser checks that an id extra switches the shown episodes in
        // the same activity.
        browser.newIntent(startedBy(new Intent(PodcastIntent.ACTION_SHOW_EPISODES)
                .putExtra("com.velnenor.podcast.extra.ID", second)));
        awaitEpisodes(browser.get(), "Second", 1);

        browser.newIntent(startedBy(new Intent(PodcastIntent.ACTION_SHOW_CHANNELS)));
        mHost.idleUntil(() -> browser.get().<GridView>findViewById(R.id.podcast_grid) != null
                && browser.get().<GridView>findViewById(R.id.podcast_grid).getChildCount() == 2);
        assertNull(browser.get().getFragmentManager().findFragmentByTag(EpisodesFragment.TAG));
        // The provider hands out consecutive ids here, the second channel's one above the first's.
        assertEquals(first + 1, second);
    }

    /** Runs EntryActivity on the intent and returns the intent it starts BrowserActivity with. */
    private static Intent startedBy(Intent intent) {
        Activity entry = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        // Routing to anything other than BrowserActivity fails here rather than in a later wait.
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private ListView awaitEpisodes(Activity activity, String title, int rows) {
        mHost.idleUntil(() -> {
            ListView list = activity.findViewById(android.R.id.list);
            // getChildCount counts laid-out rows, the header included; the list is looked up again
            // after the wait because the lambda's local is not in scope there.
            return list != null && list.getChildCount() == rows
                    && title.equals(text(list, R.id.podcast_episodes_header_title));
        });
        return activity.findViewById(android.R.id.list);
    }

    private static String feedUrl(String title) {
        return "http://127.0.0.1:9/" + title + ".xml";
    }

    private static int addChannel(String title, String thumbnail, int episodes, int newEpisodes) {
        ContentValues channel = new ContentValues();
        channel.put("title", title);
        channel.put("_data", feedUrl(title));
        channel.put("link", "http://127.0.0.1:9/");
        channel.put("thumbnail", thumbnail);
        channel.put("num_of_episodes", episodes);
        channel.put("num_of_new_episodes", newEpisodes);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PodcastProvider.getChannelsUri(), channel);
        // The new row's id is the last path segment of the URI the provider returns.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private static void addEpisode(int channelId, String cls, String title, String status, long date,
            String description) {
        ContentValues episode = new ContentValues();
        episode.put("channel_id", channelId);
        episode.put("class", cls);
        episode.put("title", title);
        // Each episode gets a _data URL built from its title and is stored with is_played 0.
        episode.put("_data", "http://127.0.0.1:9/" + title + ".mp3");
        episode.put("status", status);
        episode.put("is_played", 0);
        episode.put("date", date);
        episode.put("description", description);
        RuntimeEnvironment.getApplication().getContentResolver().insert(PodcastProvider.getEpisodesUri(), episode);
    }

    private static String text(View parent, int id) {
        // Unlike the helper in PodcastStart, empty text stays an empty string here.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
