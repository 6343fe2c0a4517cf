package com.velnenor.podcast.feed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.opml.OpmlFile;
import com.velnenor.podcast.opml.OpmlUpdater;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes the feeds listed in OPML files.
 */
abstract class ImportTask extends WakeLockingTaskBase {

    private static final String ELEMENT_OUTLINE = "outline";
    private static final String ATTRIBUTE_XML_URL = "xmlUrl";

    private final Context mContext;
    private final FeedUpdater mUpdater;
    private final ChannelScanner mScanner;
    private final NotificationSender mNotifier;
    private final List<OpmlFile> mFiles;
    /**
     * Set by cancel() on the service's thread and read by the task between feeds.
     */
    private volatile boolean mIsCancelled;

    /**
     * Generates an instance of ImportTask.
     *
     * @param context the application context
     * @param updater a feed updater
     * @param scanner a media library scanner
     * @param notifier a notification sender
     * @param files the OPML files to import
     */
    ImportTask(Context context, FeedUpdater updater, ChannelScanner scanner,
            NotificationSender notifier, List<OpmlFile> files) {
        super(context);
        if (updater == null || scanner == null || notifier == null || files == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mContext = context;
        mUpdater = updater;
        mScanner = scanner;
        mNotifier = notifier;
        mFiles = files;
    }

    @Override
    protected void runWakeLockingTask() {
        long start = SystemClock.elapsedRealtime();

        List<String> urls = new ArrayList<String>();
        for (OpmlFile file : mFiles) {
            for (String url : readFeedUrls(file.getPath())) {
                if (!urls.contains(url)) {
                    urls.add(url);
                }
            }
        }

        boolean completed = true;
        for (String url : mUpdater.getUnsubscribedChannelUris(urls)) {
            // Checked between feeds: a cancel or data usage turned off ends the import here.
            if (mIsCancelled || !isDataUsageEnabled()) {
                completed = false;
                break;
            }
            // A URL already being subscribed is left to that subscription.
            if (!URLUtil.isValidUrl(url) || !addToSubscribeList(url)) {
                continue;
            }

            final String uriString = url;
            new SubscribeTask(mContext, mUpdater, mScanner, mNotifier, uriString) {
                @Override
                void onSubscribeCompleted(boolean succeeded, boolean isFirstSubscribe) {
                    ImportTask.this.onSubscribeCompleted(succeeded, uriString, isFirstSubscribe);
                }
            }.runTask();
        }

        if (completed) {
            // Recorded, so the scan of OPML files does not offer them again.
            OpmlUpdater opmlUpdater = new OpmlUpdater(mContext);
            for (OpmlFile file : mFiles) {
                opmlUpdater.deleteFileByUri(file.getPath());
                opmlUpdater.insertFile(file);
            }
        }
        onImportCompleted(completed, (int) (SystemClock.elapsedRealtime() - start));
    }

    @Override
    protected void runProhibitedDataTransferTask() {
        Logger.d("data usage disabled to run task for import");
        onImportCompleted(false, 0);
    }

    /**
     * Stops the import before its next feed.
     */
    void cancel() {
        mIsCancelled = true;
    }

    /**
     * Reads the feed URLs of an OPML file: the xmlUrl of every outline, at any depth.
     *
     * @param path the file path
     * @return the URLs in file order; none if the file can't be read or parsed
     */
    private static List<String> readFeedUrls(String path) {
        List<String> urls = new ArrayList<String>();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && ELEMENT_OUTLINE.equals(parser.getName())) {
                    String url = parser.getAttributeValue(null, ATTRIBUTE_XML_URL);
                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url.trim());
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Logger.e("readFeedUrls: " + path, e);
        } catch (IOException e) {
            Logger.e("readFeedUrls: " + path, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e("readFeedUrls: " + path, e);
                }
            }
        }
        return urls;
    }

    /**
     * Called before a feed is subscribed.
     *
     * @param url the feed URL
     * @return true if the feed may be subscribed now, false to skip it
     */
    abstract boolean addToSubscribeList(String url);

    /**
     * Called when a feed accepted by addToSubscribeList has been subscribed or has failed.
     *
     * @param result true if the subscription succeeded
     * @param uriString the feed URL
     * @param isFirstSubscribe true if this is the only channel now
     */
    abstract void onSubscribeCompleted(boolean result, String uriString,
            boolean isFirstSubscribe);

    /**
     * Called once at the end of the import.
     *
     * @param result true if every feed was handled, false if cancelled or not run
     * @param elapsed the time the import took, in milliseconds
     */
    abstract void onImportCompleted(boolean result, int elapsed);
}
