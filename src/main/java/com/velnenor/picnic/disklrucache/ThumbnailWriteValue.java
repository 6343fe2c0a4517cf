/*
 * Mutable holder for one thumbnail write. It carries the source URI and key, the bitmap Config and
 * thumbnail size, and the source image's metadata, size and MIME type. The no-argument constructor
 * leaves every field null or zero until reset fills it. Because reset exists, one instance can be
 * reused for successive writes.
 */
package com.velnenor.picnic.disklrucache;

import android.graphics.Bitmap.Config;

import java.util.Map;

public class ThumbnailWriteValue {

    private String mUri;

    private String mKey;

    private Config mQuality;

    private int mWidth;

    private int mHeight;

    private Map<String, String> mSourceMetadata;

    /**
     * Size of the source image, kept apart from the thumbnail's own width and height.
     */
    private int mSourceWidth;

    private int mSourceHeight;

    private String mSourceMimeType;

    public ThumbnailWriteValue() {
    }

    public ThumbnailWriteValue(String uri, String key, Config quality, int width, int height,
            Map<String, String> sourceMetadata, int sourceWidth, int sourceHeight,
            String sourceMimeType) {
        super();
        reset(uri, key, quality, width, height, sourceMetadata, sourceWidth, sourceHeight,
                sourceMimeType);
    }

    /**
     * Overwrites every field, so nothing from a previous write survives. The metadata map is
     * stored by reference here, not copied.
     */
    public void reset(String uri, String key, Config quality, int width, int height,
            Map<String, String> sourceMetadata, int sourceWidth, int sourceHeight,
            String sourceMimeType) {
        this.mUri = uri;
        this.mKey = key;
        this.mWidth = width;
        this.mHeight = height;
        this.mSourceMetadata = sourceMetadata;
        this.mSourceWidth = sourceWidth;
        this.mSourceHeight = sourceHeight;
        this.mSourceMimeType = sourceMimeType;
        this.mQuality = quality;
    }

    public String getUri() {
        return mUri;
    }

    public String getKey() {
        return mKey;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getSourceWidth() {
        return mSourceWidth;
    }

    public int getSourceHeight() {
        return mSourceHeight;
    }

    public Map<String, String> getSourceMetadata() {
        return mSourceMetadata;
    }

    public String getSourceMimeType() {
        return mSourceMimeType;
    }

    public Config getQuality() {
        return mQuality;
    }
}
