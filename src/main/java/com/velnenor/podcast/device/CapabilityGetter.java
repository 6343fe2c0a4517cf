/*
 * Finds the podcast folder for each media type by reading an XML capability file under a storage
 * root, and keeps the result. getPath builds "<root>/default-capability.xml" and hands it to
 * parse. parse runs an XmlPullParser over the file. getTagValue gathers the text of "feedsound"
 * and "feedvideo" elements, and parseCapability maps them to AUDIO and VIDEO with backslashes
 * turned into the platform separator. parse then fills any missing type with "/music/podcast/" or
 * "/video/podcast/". The map is built once; every later call returns it, whatever root is passed.
 */
package com.velnenor.podcast.device;

import android.text.TextUtils;

import com.velnenor.podcast.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class CapabilityGetter {
    /**
     * Null until the first call with a non-empty root; after that it is returned for every root,
     * so a changed root is never re-read.
     */
    private Map<MediaType, String> mCapPath;

    Map<MediaType, String> getPath(String rootPath) {
        if (mCapPath != null) {
            return mCapPath;
        }

        // A null or empty root returns null without caching, so a later call with a real root
        // still parses the file.
        if (TextUtils.isEmpty(rootPath)) {
            return null;
        }

        String path = getCapabilityPath(rootPath);
        mCapPath= parse(path);

        return mCapPath;
    }

    /**
     * Once a map exists, AUDIO and VIDEO always have a value because parse fills defaults; OTHER
     * has no entry and yields null.
     */
    String getPath(String rootPath, MediaType type) {
        Map<MediaType, String> ret = getPath(rootPath);
        return ret == null ? null : ret.get(type);
    }

    private Map<MediaType, String> parse(String path) {
        InputStream in = null;
        Map<MediaType, String> capability = null;

        try {
            in = new FileInputStream(path);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            // A null encoding lets the pull parser detect the encoding from the stream itself.
            parser.setInput(in, null);
            capability = parseCapability(parser);
        } catch (FileNotFoundException e) {
            Logger.e("Error: FileNotFoundException");
        } catch (XmlPullParserException e) {
            Logger.e("Error: XmlPullParserException");
        } catch (IOException e) {
            Logger.e("Error: IOException");
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.e("Error: close IOException");
            }
        }

        // Example: a file whose only value is feedsound "\sdcard\pod" gives AUDIO "/sdcard/pod"
        // and VIDEO the default "/video/podcast/".
        final Map<MediaType, String> ret = (capability != null) ? capability
                : new HashMap<MediaType, String>();

        final String DEF_MUSIC_PATH = File.separator + "music" + File.separator
                + "podcast" + File.separator;
        final String DEF_VIDEO_PATH = File.separator + "video" + File.separator
                + "podcast" + File.separator;
        if (!ret.containsKey(MediaType.AUDIO)) {
            ret.put(MediaType.AUDIO, DEF_MUSIC_PATH);
        }
        if (!ret.containsKey(MediaType.VIDEO)) {
            ret.put(MediaType.VIDEO, DEF_VIDEO_PATH);
        }

        return ret;
    }

    private Map<MediaType, String> parseCapability(XmlPullParser parser) throws
            XmlPullParserException, IOException {

        final String[] TAGS = {"feedsound", "feedvideo"};
        Map<String, String> paths = getTagValue(parser, TAGS);
        HashMap<MediaType, String> ret = new HashMap<MediaType, String>();
        // A missing tag, or a tag with null or empty text, adds nothing here, so parse later puts
        // the default for that type.
        if (paths.containsKey("feedsound") && paths.get("feedsound") != null
                && !paths.get("feedsound").isEmpty()) {
            // Convert \ separators to the platform separator
            ret.put(MediaType.AUDIO, paths.get("feedsound").replace("\\",
                    File.separator));
        }
        if (paths.containsKey("feedvideo") && paths.get("feedvideo") != null
                && !paths.get("feedvideo").isEmpty()) {
            // Convert \ separators to the platform separator
            ret.put(MediaType.VIDEO, paths.get("feedvideo").replace("\\",
                    File.separator));
        }
        return ret;
    }

    /**
     * Tracks the most recent wanted START_TAG in tagName, records it with a null value, and stores
     * the next TEXT event as its value. tagName is then cleared, so whitespace between elements is
     * not stored.
     */
    private Map<String, String> getTagValue(XmlPullParser parser, String[] tags)
            throws XmlPullParserException, IOException {
        Map<String, String> ret = new HashMap<String, String>();
        if (tags == null || tags.length == 0) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        final List<String> tagList = Arrays.asList(tags);
        boolean isCompleted = false;
        String tagName = null;
        int eventType = parser.getEventType();
        // Stops at the end of the document or as soon as the loop is marked complete, so content
        // after both tags is never read.
        while ((eventType != XmlPullParser.END_DOCUMENT) && !isCompleted) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (tagList.contains(parser.getName())) {
                        tagName = parser.getName();
                        ret.put(tagName, null);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.TEXT:
                    if (ret.containsKey(tagName)) {
                        ret.put(tagName, parser.getText());
                    }
                    tagName = null;
                    // Keys are added at START_TAG, so once both tag names have been opened, the
                    // next TEXT event ends the scan.
                    if (ret.size() == tags.length) {
                        isCompleted = true;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return ret;
    }

    /**
     * Example: root "/storage/emulated/0" gives "/storage/emulated/0/default-capability.xml".
     */
    private String getCapabilityPath(final String root) {
        if (root == null || root.isEmpty()) {
            throw new IllegalArgumentException("Args cannot be null.");
        }
        return root + File.separator + "default-capability.xml";
    }
}
