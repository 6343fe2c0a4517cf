/*
 * Runs PodcastProvider directly through a ContentResolver and checks inserts, batch inserts,
 * queries, updates and deletes on the channel, episode and OPML URIs, along with the change
 * notifications they send. An observer on the authority root, including descendants, records each
 * notified URI in order. values builds rows from alternating name and value arguments, and column
 * joins one column of every matching row, ordered by _id, each followed by a bar.
 */
package com.velnenor.podcast.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.podcast.Podcast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final List<Uri> mNotified = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PodcastProvider.class, Podcast.AUTHORITY);
        mResolver.registerContentObserver(Uri.parse("content://" + Podcast.AUTHORITY), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        mNotified.add(uri);
                    }
                });
    }

    /**
     * Expects an even count of arguments in name, value order; each value goes through
     * String.valueOf, so 0 is stored as "0".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private String column(Uri uri, String column, String selection, String... args) {
        StringBuilder out = new StringBuilder();
        // Ordering by _id keeps the joined string stable; no matching row gives "".
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, "_id")) {
            while (c.moveToNext()) {
                out.append(c.getString(0)).append('|');
            }
        }
        return out.toString();
    }

    @Test
    public void channelsEpisodesAndOpmlsThroughThePublicUris() {
        Uri channels = Podcast.Channels.getUri();
        Uri first = mResolver.insert(channels, values("title", "First", "num_of_new_episodes", 0));
        assertEquals(1, mResolver.bulkInsert(channels, new ContentValues[] {values("title", "Second")}));
        int id = (int) ContentUris.parseId(first);
        assertEquals(channels + "/" + id, first.toString());
        assertEquals("First|Second|", column(channels, "title", null));
        // A batch with a failing row keeps none of its rows and tells nobody.
        assertEquals(0, mResolver.bulkInsert(channels, new ContentValues[] {
                values("title", "Third"), values("_id", id, "title", "Taken")}));
        assertEquals("First|Second|", column(channels, "title", null));

        Uri episodes = Podcast.Episodes.getUri();
        // Episode c is filed under channel id + 1, so it is absent from channel id's list below.
        assertEquals(3, mResolver.bulkInsert(episodes, new ContentValues[] {
                values("channel_id", id, "title", "a", "status", "downloaded", "is_played", 0),
                values("channel_id", id, "title", "b", "status", "downloaded", "is_played", 0),
                values("channel_id", id + 1, "title", "c", "status", "online", "is_played", 0)}));
        Uri d = mResolver.insert(episodes, values("channel_id", id, "title", "d", "status", "online", "is_played", 0));
        assertEquals("a|b|d|", column(Podcast.Episodes.getUri(id), "title", null));
        // channels/#/episodes/#: the episode only within its own channel.
        assertEquals("b|", column(ContentUris.withAppendedId(Podcast.Episodes.getUri(id), 2), "title", null));
        assertEquals("", column(ContentUris.withAppendedId(Podcast.Episodes.getUri(id), 3), "title", null));
        // Selection and arguments still apply under a channel URI: a is excluded by title, d is
        // online, leaving b.
        assertEquals("b|", column(Podcast.Episodes.getUri(id), "title", "title<>? AND status=?", "a", "downloaded"));
        // A batch notifies once, at its end.
        assertEquals(List.of(channels, channels, episodes, episodes), mNotified);

        // An episode's is_played or status recounts its channel's downloaded, unplayed episodes.
        mResolver.update(ContentUris.withAppendedId(episodes, 1), values("is_played", 1), null, null);
        assertEquals("1|", column(PodcastProvider.getChannelUri(id), "num_of_new_episodes", null));
        // d becomes downloaded and is still unplayed, so the count is 2.
        mResolver.update(d, values("status", "downloaded"), null, null);
        assertEquals("2|", column(PodcastProvider.getChannelUri(id), "num_of_new_episodes", null));
        // Through the episodes URI every channel is recounted.
        assertEquals(4, mResolver.update(episodes, values("is_played", 0), null, null));
        assertEquals("3|0|", column(channels, "num_of_new_episodes", null));
        assertEquals(1, mResolver.update(first, values("title", "Renamed"), null, null));
        assertEquals("Renamed|", column(first, "title", null));

        assertEquals(1, mResolver.delete(d, null, null));
        assertEquals(2, mResolver.delete(episodes, "channel_id=?", new String[] {String.valueOf(id)}));
        assertEquals(1, mResolver.delete(first, null, null));
        assertEquals("Second|", column(channels, "title", null));
        assertEquals("c|", column(episodes, "title", null));

        Uri opmls = PodcastProvider.getOpmlUri();
        // OPML rows are keyed by their _data path; date 5 is changed to 6 through a selection on
        // that path.
        mResolver.insert(opmls, values("_data", "/sdcard/a.opml", "date", 5));
        assertEquals(1, mResolver.update(opmls, values("date", 6), "_data=?", new String[] {"/sdcard/a.opml"}));
        assertEquals("6|", column(opmls, "date", null));
        assertEquals(1, mResolver.delete(opmls, null, null));
        // The delete's notification is the last one recorded, and it is for the OPML URI.
        assertEquals(opmls, mNotified.get(mNotified.size() - 1));
    }
}
