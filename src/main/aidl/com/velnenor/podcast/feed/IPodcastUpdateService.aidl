package com.velnenor.podcast.feed;

import com.velnenor.podcast.feed.IPodcastUpdateServiceCallback;
import com.velnenor.podcast.opml.OpmlFile;

interface IPodcastUpdateService {
    void registerCallback(IPodcastUpdateServiceCallback callback);
    void unregisterCallback(IPodcastUpdateServiceCallback callback);
    void subscribeFeed(String uri);
    void importFeeds(in List<OpmlFile> files);
    void cancelImport();
    void updateFeed(int id);
    void updateAllFeeds();
    int[] getUpdateList();
    boolean isUpdating(int id);
    boolean isUpdatingAll();
    boolean isImporting();
}
