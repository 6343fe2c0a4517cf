/*
 * Checks that RSSParser builds a channel with its title and enclosure items from RSS 2.0 bytes and
 * returns null for other RSS versions. parse encodes the XML as UTF-8 and passes a fixed feed URL
 * along with it.
 */
package com.velnenor.podcast.feed.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSParserTest {

    private static Channel parse(String xml) {
        return RSSParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                "http://127.0.0.1/feed.xml");
    }

    @Test
    public void readsChannelAndEnclosures() {
        Channel channel = parse("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Show</title><link>http://example.invalid/</link>"
                + "<item><title>Two</title><guid>g2</guid>"
                + "<enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\" length=\"42\"/></item>"
                + "<item><title>One</title><guid>g1</guid>"
                + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\" length=\"7\"/></item>"
                + "</channel></rss>");
        assertEquals("Show", channel.getTitle());
        assertEquals(2, channel.getItems().size());
        // Items keep document order: the first item read is Two, with its enclosure URL and its
        // length attribute 42 parsed as a number.
        assertEquals("http://127.0.0.1/2.mp3", channel.getItems().get(0).getUrl());
        assertEquals(42, channel.getItems().get(0).getLength());
    }

    @Test
    public void rejectsOtherRssVersions() {
        // A version 0.91 document is rejected outright, not parsed into an empty channel.
        assertNull(parse("<rss version=\"0.91\"><channel><title>Old</title></channel></rss>"));
    }
}
