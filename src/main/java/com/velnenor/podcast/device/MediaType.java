package com.velnenor.podcast.device;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.velnenor.podcast.Logger;

import java.net.URLConnection;
import java.util.Locale;

/**
 * Types of media.
 *
 */
public enum MediaType {
    VIDEO, AUDIO, OTHER;

    /**
     * Gets media type from mime-type.
     *
     * @param mime mime-type
     * @param sourcePath path of media
     * @return type of media
     */
    public static MediaType fromMime(final String mime, final String sourcePath) {
        // Tries the MIME type first and falls back to the path's extension. Never returns null.
        MediaType type = null;
        if (TextUtils.isEmpty(mime)) {
            Logger.w("mime is null or empty");
            // Fallback path to detect media type.
            type = fromPath(sourcePath);
        } else {
            // Lowercased before the lookup and prefix tests, e.g. "Audio/MPEG" becomes
            // "audio/mpeg".
            String convMime = mime.toLowerCase(Locale.US);
            // A MIME type unknown to MimeTypeMap falls back to the path, even when it starts with
            // audio/ or video/.
            if (MimeTypeMap.getSingleton().hasMimeType(convMime)) {
                if (isVideoType(convMime)) {
                    type = MediaType.VIDEO;
                } else if (isAudioType(convMime)) {
                    type = MediaType.AUDIO;
                } else {
                    type = fromPath(sourcePath);
                }
            } else {
                // this path is fallback due to no MIME-type cannot be detected
                type = fromPath(sourcePath);
            }
        }
        return type;
    }

    /**
     * Gets media type from class string.
     *
     * @param cls type of media
     * @return type of media
     */
    public static MediaType fromClass(final String cls) {
        if (TextUtils.isEmpty(cls)) {
            throw new IllegalArgumentException("class can not be null or empty");
        }
        // Exact, case-sensitive match, so "Video" gives OTHER. Empty input throws.
        return cls.equals("video") ? VIDEO : (cls.equals("audio") ? AUDIO : OTHER);
    }

    /**
     * Converts type to class string.
     *
     * @return class string
     */
    public String toClass() {
        // Inverse of fromClass: "other" reads back as OTHER.
        return this == VIDEO ? "video" : (this == AUDIO ? "audio" : "other");
    }

    // This is fallback path.
    private static MediaType fromPath(final String path) {
        MediaType type = null;
        if (TextUtils.isEmpty(path)) {
            Logger.w("path is null or empty");
            type = MediaType.OTHER;
        } else {
            // Guesses from the file name's extension. An unknown extension gives null, which maps
            // to OTHER.
            final String mime = URLConnection.guessContentTypeFromName(path);
            if (TextUtils.isEmpty(mime)) {
                Logger.w("converted mime is null or empty");
                type = MediaType.OTHER;
            } else {
                if (isVideoType(mime)) {
                    type = MediaType.VIDEO;
                } else if (isAudioType(mime)) {
                    type = MediaType.AUDIO;
                } else {
                    type = MediaType.OTHER;
                }
            }
        }
        return type;
    }

    private static boolean isVideoType(final String mime) {
        return mime.startsWith("video/");
    }

    private static boolean isAudioType(final String mime) {
        return mime.startsWith("audio/");
    }


}
