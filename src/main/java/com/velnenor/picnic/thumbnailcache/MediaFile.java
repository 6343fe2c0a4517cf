package com.velnenor.picnic.thumbnailcache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of image and video files by file name extension, for when the platform's own
 * table cannot be reached.
 */
class MediaFile {

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/x-ms-bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("heic", "image/heif");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4v", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("3g2", "video/3gpp2");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("ts", "video/mp2ts");
        MIME_TYPES.put("mov", "video/quicktime");
    }

    private MediaFile() {
    }

    /**
     * @param name a file name, path or URI.
     * @return the MIME type, or null if the extension is unknown.
     */
    static String getMimeTypeForFile(String name) {
        if (name == null) {
            return null;
        }
        // A query or fragment of a URI is not part of the file name.
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String path = name.substring(0, end);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MIME_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
    }
}
