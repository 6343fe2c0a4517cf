package com.velnenor.podcast.browser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.tracker.PodcastTracker;

/**
 * Static helpers that hand an episode Uri to a player activity. Every start path resolves the
 * intent first, so a device with no matching player yields false instead of an exception.
 */
public final class IntentHelper {

    /**
     * Starts either Sony Music player or any other external player that supports
     * audio or video.
     *
     * @param context Android activity context.
     * @param uri Uri
     * @param title Title of episode
     * @param channel Channel to episode
     * @param artist Author/performer
     * @param mimeType MIME type of file
     * @param mediaClass If the media is audio or video
     * @return true if action was performed, otherwise return false
     */
    public static boolean startPlay(Context context, final Uri uri,
            final String title, final String channel, final String artist,
            final String mimeType, final String mediaClass) {
        // Same as the full overload with newTask false, so callers outside an activity must use
        // the other overload to get FLAG_ACTIVITY_NEW_TASK.
        return startPlay(context, uri, title, channel, artist, mimeType, mediaClass, false);
    }

    /**
     * Starts either Sony Music player or any other external player that supports
     * audio or video. If the played is invoked from other than an Activity, the
     * FLAG_ACTIVITY_NEW_TASK flag must be set.
     *
     * @param context Android activity context.
     * @param uri Uri
     * @param title Title of episode
     * @param channel Channel to episode
     * @param artist Performer/Author
     * @param mimeType MIME type of file
     * @param mediaClass If the media is audio or video
     * @param newTask set FLAG_ACTIVITY_NEW_TASK to the intent. It might be
     *            required to add this flag if this function is called from
     *            outside of main activity callstack
     * @return true if action was performed, otherwise return false
     */
    public static boolean startPlay(final Context context, final Uri uri, final String title,
            final String channel, final String artist, final String mimeType,
            final String mediaClass, final boolean newTask) {
        boolean ret = true;
        // A null Uri is rejected before tracking, so no play event is recorded for it.
        if (uri == null) {
            Logger.e("startPlay: uri is null.");
            ret = false;
        } else {
            // Tracking runs before any player is tried, so an event is recorded even when both
            // players fail and the toast is shown.
            trackPlayback(uri, mediaClass);
            // The START_PLAYBACK player is tried first. The generic ACTION_VIEW player is tried
            // only when no activity resolves for it.
            if (!startMusic(context, uri, title, channel, artist, mimeType, newTask)) {
                if (!startPlayer(context, uri, title, mimeType, newTask)) {
                    ret = false;
                    // Shown only after both attempts return false. The context must be able to
                    // show UI.
                    Toast.makeText(
                            context,
                            R.string.podcast_toast_cannot_play_player_disable_txt,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        return ret;
    }

    /**
     * Start Sony Music player for the given mime type Uri. If the played is
     * invoked from other than an Activity, the FLAG_ACTIVITY_NEW_TASK flag must
     * be set.
     *
     * @param context Android activity context.
     * @param uri Uri
     * @param title Title of episode
     * @param channel Channel to episode
     * @param artist Performer/Author
     * @param mimeType MIME type of file
     * @param newTask set FLAG_ACTIVITY_NEW_TASK to the intent. It might be
     *            required to add this flag if this function is called from
     *            outside of main activity callstack
     * @return true if action was performed, otherwise return false
     */
    public static boolean startMusic(final Context context, final Uri uri, final String title,
            final String channel, final String artist, final String mimeType,
            final boolean newTask) {
        // These action and extra keys belong to that player. The channel is sent as its album.
        Intent intent = new Intent("com.sonyericsson.music.action.START_PLAYBACK");
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("com.sonyericsson.music.extra.TITLE", title);
        intent.putExtra("com.sonyericsson.music.extra.ALBUM", channel);
        intent.putExtra("com.sonyericsson.music.extra.ARTIST", artist);
        boolean ret = false;
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Resolving first means a missing player returns false. Unlike startPlayer, startActivity
        // is not wrapped in a try here.
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
            ret = true;
        }
        return ret;
    }

    /**
     * Starts an external player, if available.
     *
     * @param context Android activity context.
     * @param uri Uri
     * @param title Title of episode
     * @param mimeType MIME type of file
     * @param newTask set FLAG_ACTIVITY_NEW_TASK to the intent. It might be
     *            required to add this flag if this function is called from
     *            outside of main activity callstack
     * @return true if action was performed, otherwise return false
     */
    public static boolean startPlayer(final Context context, final Uri uri, final String title,
            final String mimeType, final boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Only the title is passed to the generic player. Channel and artist are dropped.
        intent.putExtra(Intent.EXTRA_TITLE, title);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (isIntentAvailable(context, intent)) {
            // Resolution can succeed and startActivity still throw ActivityNotFoundException. The
            // catch logs it and falls through to false.
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Logger.e("startPlayer: Activity not found: Mime type is " + mimeType);
            }
        }
        return false;
    }

    /**
     * Checks whether an intent is available on the current device.
     *
     * @param context Android activity context
     * @param intent Intent to be checked
     * @return true if the intent is available, otherwise return false
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // Throws rather than returning false, so callers must pass non-null arguments.
        if (context == null || intent == null) {
            throw new IllegalArgumentException("Each argument must not be null");
        }

        // resolveActivity returns null when no activity matches the action, data and type
        // together.
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        return (info != null);
    }

    /**
     * Only the "file" scheme counts as local. Any other scheme, including content, is tracked as
     * streaming. The event value is always 0.
     */
    private static void trackPlayback(Uri uri, String mediaClass) {

        if ("file".equals(uri.getScheme())) {
            PodcastTracker.getInstance().trackEvent("action", "play_local", mediaClass, 0L);
        } else {
            PodcastTracker.getInstance().trackEvent("action", "play_streaming", mediaClass, 0L);
        }
    }
}
