package com.velnenor.picnic.downloader.http;

/**
 * An HTTP request header sent with the download of a source.
 */
public class HttpHeaderRequestParameter {

    private final String mKey;
    private final String mValue;

    public HttpHeaderRequestParameter(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
