package com.velnenor.podcast.feed.rss;

import android.text.TextUtils;

import com.velnenor.podcast.Logger;

import java.util.regex.PatternSyntaxException;

class RssSpec {

    static final char ELLIPSIS = '\u2026';

    /**
     * Tried in this order by Item.Builder.getPubDate; all use English names parsed with Locale.US.
     */
    static final String[] DATE_PATTERN = {"EEE, dd MMM yyyy HH:mm:ss", "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm zzz", "dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm zzz"};

    /**
     * Lengths are in UTF-16 chars; a cut string is one longer: 300 chars become 256 plus the
     * ellipsis.
     */
    static final int TITLE_MAX_CHARS = 256;
    static final int AUTHOR_MAX_CHARS = 256;
    static final int DESCRIPTION_MAX_CHARS = 340;
    static final int DESCRIPTION_MAX_CHARS_CHANNEL = 680;

    static final String EXP_OBJ = "\uFFFC"; // UNICODE OBJECT_REPLACEMENT_CHARACTERS
                                            // (OBJ, 65532)
    static final String EXP_TAB = "\t+";
    /**
     * Used as a regex in replaceAll, not as a literal.
     */
    static final String EXP_LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Cuts the passed string at the number defined and appends the ellipsis string at the end of
     * the string.
     *
     * @param source String traget to be cut.
     * @param maxChars Maximum number of characters.
     * @return Fitted string.
     */
    static String fitString(String source, final int maxChars) {
        // Stays "" if the cut fails.
        String ret = "";
        try {
            if (source.length() > maxChars) {
                ret = TextUtils.substring(source, 0, maxChars) + ELLIPSIS;
            } else {
                ret = source;
            }
        } catch (IndexOutOfBoundsException e) {
            Logger.e("fitString", e);
        }
        return ret;
    }

    /**
     * Removes object replacement characters and tabs from the passed string and replaces line
     * separators with spaces.
     *
     * @param original String(from Html.fromHtml()) to filter the unneeded characters in global RSS
     *            description.
     * @return Filtered String.
     */
    static String adjustSpannedDescription(final String original) {
        // Null input gives "".
        String replaced = "";
        if (original == null) {
            return replaced;
        }

        try {
            // Order: object characters and tabs are removed, then line separators become spaces:
            // "a\tb\nc" gives "ab c".
            replaced = original.replaceAll(EXP_OBJ, "");
            replaced = replaced.replaceAll(EXP_TAB, "");
            replaced = replaced.replaceAll(EXP_LINE_SEPARATOR, " ");
        } catch (PatternSyntaxException e) {
            Logger.e("adjustSpannedDescription", e);
        }

        return replaced;
    }
}
