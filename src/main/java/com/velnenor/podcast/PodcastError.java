package com.velnenor.podcast;

import android.app.DownloadManager;

import java.net.HttpURLConnection;

/**
 * Error definitions
 */
public enum PodcastError {
    /** No error. */
    SUCCESS,
    /** Unknown error. */
    ERROR_UNKNOWN,
    /** Network error, 404, timeout, unknown host, disconnected etc. */
    ERROR_NETWORK,
    /** The RSS feed is invalid. */
    ERROR_INVALID_RSS,
    /** Already subscribed. */
    ERROR_ALREADY_SUBSCRIBED,
    /** The RSS destination was not found. */
    ERROR_RSS_NOT_FOUND,
    /** The content could not be found. */
    ERROR_CONTENT_NOT_FOUND,
    /** No storage. */
    ERROR_NO_STORAGE,
    /** Storage is full. */
    ERROR_STORAGE_FULL,
    /** Already exists */
    ERROR_ALREADY_EXISTS,
    /** Operation cancelled */
    ERROR_CANCELED,
    /** Channel was not found */
    ERROR_CHANNEL_NOT_FOUND;

    /**
     * @return integer representation, or ordinal
     */
    public int code() {
        // The code is the ordinal. Reordering or inserting constants changes every code already
        // stored or sent, so new errors belong at the end.
        return this.ordinal();
    }

    /**
     * @return the error represented by the integer, or {@link #ERROR_UNKNOWN}
     */
    public static PodcastError fromCode(int code) {
        // Any code with no matching constant, negative or past the last ordinal, maps to
        // ERROR_UNKNOWN instead of throwing.
        PodcastError ret = PodcastError.ERROR_UNKNOWN;

        for (PodcastError error : PodcastError.values()) {
            if (code == error.code()) {
                ret = error;
                break;
            }
        }

        return ret;
    }

    /**
     * Maps a {@link DownloadManager} failure reason to an error.
     */
    public static PodcastError fromDownloadManagerError(int reason) {
        // Cases that do not return fall through and only add a log line. HTTP data, redirect,
        // unhandled-code and 404 reasons all give ERROR_NETWORK. File, resume and unknown reasons
        // give ERROR_UNKNOWN.
        switch (reason) {
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                Logger.w("fromDownloadManagerError: ERROR_DEVICE_NOT_FOUND");
                return PodcastError.ERROR_NO_STORAGE;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                Logger.w("fromDownloadManagerError: ERROR_INSUFFICIENT_SPACE");
                return PodcastError.ERROR_STORAGE_FULL;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                Logger.w("fromDownloadManagerError: ERROR_FILE_ALREADY_EXISTS");
                return PodcastError.ERROR_ALREADY_EXISTS;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                Logger.w("fromDownloadManagerError: ERROR_HTTP_DATA_ERROR");
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                Logger.w("fromDownloadManagerError: ERROR_TOO_MANY_REDIRECTS");
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                Logger.w("fromDownloadManagerError: ERROR_UNHANDLED_HTTP_CODE");
            // For a failed download the reason can be a raw HTTP status instead of a
            // DownloadManager ERROR_ constant, so 404 is listed alongside them.
            case HttpURLConnection.HTTP_NOT_FOUND:
                Logger.w("fromDownloadManagerError: HTTP_NOT_FOUND");
                return PodcastError.ERROR_NETWORK;
            case DownloadManager.ERROR_FILE_ERROR:
                Logger.w("fromDownloadManagerError: ERROR_FILE_ERROR");
            case DownloadManager.ERROR_CANNOT_RESUME:
                Logger.w("fromDownloadManagerError: ERROR_CANNOT_RESUME");
            case DownloadManager.ERROR_UNKNOWN:
                Logger.w("fromDownloadManagerError: ERROR_UNKNOWN");
                return PodcastError.ERROR_UNKNOWN;
            // Every other reason, including other HTTP statuses, is logged and reported as
            // ERROR_NETWORK below.
            default:
                Logger.w("fromDownloadManagerError: " + reason);
                break;
        }

        return PodcastError.ERROR_NETWORK;
    }
}
