package com.velnenor.podcast.feed;

import com.velnenor.podcast.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Sends the HTTP requests of the feed updater.
 */
class HttpHelper {

    /** Connect and read timeout, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 30000;

    /** Redirects followed at most for one request. */
    private static final int MAX_REDIRECTS = 5;

    /**
     * The answer to a request: the HTTP status code and the connection, still open, so the caller
     * reads the body from it.
     */
    static class Result {

        private final int mResponse;
        private final HttpURLConnection mConnection;

        Result(int response, HttpURLConnection connection) {
            mResponse = response;
            mConnection = connection;
        }

        /**
         * @return the HTTP status code.
         */
        int getResponse() {
            return mResponse;
        }

        /**
         * @return the open connection.
         */
        HttpURLConnection getConnection() {
            return mConnection;
        }
    }

    /**
     * Sends a GET request. Redirects are followed here, also between http and https, which
     * HttpURLConnection does not follow by itself.
     *
     * @param url the URL to get.
     * @param headers request headers to add, or null.
     * @return the result, or null if the URL is not an http(s) URL or the request failed.
     */
    Result httpRequestGet(String url, Map<String, String> headers) {
        try {
            URL target = new URL(url);
            HttpURLConnection connection = open(target, headers);
            int response = connection.getResponseCode();
            for (int i = 0; i < MAX_REDIRECTS && isRedirect(response); i++) {
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    break;
                }
                connection.disconnect();
                // A relative location is resolved against the URL that answered.
                target = new URL(target, location);
                connection = open(target, headers);
                response = connection.getResponseCode();
            }
            return new Result(response, connection);
        } catch (IOException e) {
            // MalformedURLException is an IOException too.
            Logger.e("httpRequestGet: " + url, e);
            return null;
        }
    }

    private static HttpURLConnection open(URL url, Map<String, String> headers)
            throws IOException {
        URLConnection c = url.openConnection();
        if (!(c instanceof HttpURLConnection)) {
            throw new IOException("not an http(s) URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) c;
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(false);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static boolean isRedirect(int response) {
        return response == HttpURLConnection.HTTP_MOVED_PERM
                || response == HttpURLConnection.HTTP_MOVED_TEMP
                || response == HttpURLConnection.HTTP_SEE_OTHER
                || response == 307 || response == 308;
    }
}
