/*
 * Routes incoming intents to BrowserActivity: the channel grid, the episode list for a channel
 * given by data URI or EXTRA_ID, or a viewed URI. A viewed URI becomes an OPML import when it ends
 * in ".opml" and a subscription otherwise. BrowserActivity is started for a result with clear-top
 * and no-animation flags, and any result finishes this activity. Unknown actions finish it at
 * once. A tracker session runs from onCreate to onDestroy, and each handled intent records a page
 * view by source.
 */
package com.velnenor.podcast.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.tracker.PodcastTracker;

/**
 * This activity will launch the correct activity for episodes & subscribing.
 */
public class EntryActivity extends Activity {

    /**
     * Will show all episodes for a channel. Takes DATA as a location to a channel's URI, or an ID.
     */
    public static final String ACTION_SHOW_EPISODES = "com.velnenor.podcast.action.SHOW_EPISODES";

    /**
     * Show the ChannelsFragment
     */
    public static final String ACTION_SHOW_CHANNELS = "com.velnenor.podcast.action.SHOW_CHANNELS";

    /**
     * int ID passed on to the browser. Can be -1 if none is given.
     */
    public static final String EXTRA_ID = "com.velnenor.podcast.extra.ID";

    /**
     * To enable tracker.
     */
    public static final String EXTRA_FROM_NOTIFICATION =
            "com.velnenor.podcast.extra.FROM_NOTIFICATION";

    /**
     * To enable tracker.
     */
    public static final String EXTRA_FROM_WIDGET = "com.velnenor.podcast.extra.FROM_WIDGET";

    /**
     * URI to subscribe to, from external sources.
     */
    public static final String EXTRA_SUBSCRIBE_URI = "com.velnenor.podcast.extra.SUBSCRIBE_URI";

    /**
     * Initiated flags setting for BrowserActivity.
     */
    public static final String EXTRA_INIT_SETTING = "com.velnenor.podcast.extra.INIT_SETTING";

    /**
     * Import activation is requested. And file path will be set.
     */
    public static final String EXTRA_IMPORT_FILE_PATH =
            "com.velnenor.podcast.extra.IMPORT_FILE_PATH";

    /**
     * Every launch uses this code, and onActivityResult finishes on any result without checking
     * it.
     */
    private static final int REQ_ENTRY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PodcastTracker.getInstance().startActivitySession(this);

        // A saved state means this is a recreation after the browser was already started, so the
        // intent is not routed a second time.
        if (savedInstanceState == null) {
            if (!handleIntent(getIntent())) {
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A finishing instance cannot start the browser, so the intent is passed on to a new
        // instance.
        if (isFinishing()) {
            /* Hand the intent on to a new instance. */
            startActivity(intent);
        } else {
            if (!handleIntent(intent)) {
                finish();
            }
        }
    }

    /**
     * Returns false only for an unrecognised action; every other path starts BrowserActivity.
     */
    private boolean handleIntent(Intent intent) {
        boolean valid = true;
        trackLaunchingPageView(intent);
        String action = intent.getAction();
        Logger.d("handleIntent: " + action);
        if (ACTION_SHOW_CHANNELS.equals(action)) {
            launchChannels();
        } else if (ACTION_SHOW_EPISODES.equals(action)) {
            if (!invertToLaunchChannels(intent)) {
                Intent open = new Intent(this, BrowserActivity.class);
                open.setDataAndType(intent.getData(), intent.getType());
                open.putExtra(EXTRA_ID, intent.getIntExtra(EXTRA_ID, -1));
                open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                open.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(open, REQ_ENTRY);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            if (!invertToLaunchChannels(intent)) {
                trackSubscribeEvent(intent);
                Uri data = intent.getData();
                String filepath = (data != null) ? data.toString() : null;
                if (filepath != null && filepath.toLowerCase().endsWith(".opml")) {
                    Intent main = new Intent(this, BrowserActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    main.putExtra(EXTRA_IMPORT_FILE_PATH, filepath);
                    startActivityForResult(main, REQ_ENTRY);
                } else {
                    Intent main = new Intent(this, BrowserActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    main.putExtra(EXTRA_INIT_SETTING, true);
                    main.putExtra(EXTRA_SUBSCRIBE_URI, filepath);
                    startActivityForResult(main, REQ_ENTRY);
                }
            }
        } else {
            valid = false; /* not my task => finish */
        }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PodcastTracker.getInstance().stopActivitySession(this);
    }

    private void launchChannels() {
        Intent main = new Intent(this, BrowserActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(main, REQ_ENTRY);
    }

    /**
     * Replaces this activity's own intent with a show-channels one, so later calls to getIntent
     * see that action. When the intent was relaunched from history, the episode or subscribe
     * request is not replayed: the channel grid opens instead, and true is returned.
     */
    private boolean invertToLaunchChannels(Intent intent) {
        /* Later handling falls back to showing the channels */
        setIntent(new Intent(ACTION_SHOW_CHANNELS));
        boolean processed = false;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Logger.d("invertToLaunchChannels: launched from history");
            launchChannels();
            processed = true;
        }
        return processed;
    }

    /**
     * A notification flag takes priority over a widget flag; with neither set, the tracker records
     * a recent page view.
     */
    private void trackLaunchingPageView(Intent intent) {
        boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        boolean fromWidget = intent.getBooleanExtra(EXTRA_FROM_WIDGET, false);
        if (fromNotification) {
            PodcastTracker.getInstance().trackPageView("notification");
        } else if (fromWidget) {
            PodcastTracker.getInstance().trackPageView("widget");
        } else {
            // other sources
            PodcastTracker.getInstance().trackRecentPageView(this);
        }
    }

    /**
     * Only subscriptions that did not come from a notification are counted as external.
     */
    private void trackSubscribeEvent(Intent intent) {
        boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        if (!fromNotification) {
            PodcastTracker.getInstance().trackEvent("action", "subscribe_from_external");
        }
    }
}
