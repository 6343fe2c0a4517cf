/*
 * Stores and reads cache-validation values (a file date, an HTTP entity tag, a last-modified
 * header string and an expiry time) as string entries in a caller-supplied metadata map. Numeric
 * values are written with Long.toString and read back through getLong, which turns a null map, a
 * missing entry or an unparsable entry into null. Each put method removes its key when given null,
 * so a null value never gets stored under these keys.
 */
package com.velnenor.picnic.metadata;

import java.util.HashMap;
import java.util.Map;

public class ValidationKey {

    private static final String FILE_DATE = "FileDate";
    private static final String HTTP_ETAG = "HTTP_ETAG";
    private static final String HTTP_LAST_MODIFIED = "HTTP_LAST_MODIFIED";
    private static final String HTTP_EXPIRES_AT = "HTTP_EXPIRES_AT";

    public static Long getFileDate(Map<String, String> metadata) {
        return getLong(metadata, FILE_DATE);
    }

    /**
     * A null date removes the entry rather than storing null, so getFileDate afterwards returns
     * null.
     */
    public static void putFileDate(Map<String, String> metadata, Long date) {
        if (date != null) {
            String strDate = Long.toString(date.longValue());
            metadata.put(FILE_DATE, strDate);
        } else {
            metadata.remove(FILE_DATE);
        }
    }

    /**
     * Builds a fresh map holding only the file date; with a null date the map comes back empty.
     */
    public static Map<String, String> createFileDate(Long date) {
        Map<String, String> metadata = new HashMap<String, String>();
        putFileDate(metadata, date);
        return metadata;
    }

    public static void putEtag(Map<String, String> metaData, String tag) {
        if (tag == null) {
            metaData.remove(HTTP_ETAG);
        } else {
            metaData.put(HTTP_ETAG, tag);
        }
    }

    public static void putLastModified(Map<String, String> metaData, String lastModHeader) {
        if (lastModHeader == null) {
            metaData.remove(HTTP_LAST_MODIFIED);
        } else {
            metaData.put(HTTP_LAST_MODIFIED, lastModHeader);
        }
    }

    public static void putExpiryTime(Map<String, String> metaData, Long time) {
        if (time == null) {
            metaData.remove(HTTP_EXPIRES_AT);
        } else {
            metaData.put(HTTP_EXPIRES_AT, Long.toString(time.longValue()));
        }
    }

    public static Long getExpiryTime(Map<String, String> metaData) {
        return getLong(metaData, HTTP_EXPIRES_AT);
    }

    /**
     * Unlike the put methods, the getters accept a null map and return null for it.
     */
    public static String getEtag(Map<String, String> metadata) {
        String ret = null;

        if (metadata != null) {
            ret = metadata.get(HTTP_ETAG);
        }
        return ret;
    }

    public static String getLastModified(Map<String, String> metadata) {
        String ret = null;

        if (metadata != null) {
            ret = metadata.get(HTTP_LAST_MODIFIED);
        }
        return ret;
    }

    /**
     * Parses the stored decimal string: "1500" gives 1500, while "15x" makes parseLong throw and
     * yields null, the same as an absent key.
     */
    private static Long getLong(Map<String, String> metadata, String key) {
        if (metadata != null) {
            String value = metadata.get(key);
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException e) {
                    // Unparsable values are treated as missing.
                }
            }
        }
        return null;
    }

    /**
     * Private constructor, so the class cannot be instantiated from outside; only the static
     * helpers are used.
     */
    private ValidationKey() {
    }
}
