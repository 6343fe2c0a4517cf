package com.velnenor.podcast;

/**
 * Intent definitions.
 */
public final class PodcastIntent {

    /**
     * The intent action to show channels
     */
    public static final String ACTION_SHOW_CHANNELS = "com.velnenor.podcast.action.SHOW_CHANNELS";

    /**
     * The intent action to show episodes
     */
    public static final String ACTION_SHOW_EPISODES = "com.velnenor.podcast.action.SHOW_EPISODES";

    /**
     * Constants only. Changing an action string changes the intent that callers must send.
     */
    private PodcastIntent() {
        // Empty
    }
}
