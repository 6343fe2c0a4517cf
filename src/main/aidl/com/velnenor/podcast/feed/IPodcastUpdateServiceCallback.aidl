package com.velnenor.podcast.feed;

oneway interface IPodcastUpdateServiceCallback {
    void onSubscribeCompleted(boolean result);
    void onImportOpmlCompleted(boolean result);
    void onUpdateChanged(int channelId);
    void onUpdatesChanged();
}
