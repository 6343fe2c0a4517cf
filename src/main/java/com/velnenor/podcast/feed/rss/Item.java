package com.velnenor.podcast.feed.rss;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.device.MediaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents an RSS item.
 */
public class Item {
    /**
     * All fields are final and set once, in the constructor, from the Builder's resolved getters,
     * so an Item never changes after build().
     */
    private final String mGuid;
    private final String mTitle;
    private final String mLink;
    private final String mDescription;
    private final String mAuthor;
    private final String mUrl;
    private final String mType;
    private final long mLength;
    private final long mDuration;
    private final long mPubDate;
    private final String mImageUrl;

    /**
     * Creates an item from the values collected by the builder.
     */
    private Item(final Builder builder) {
        // Each builder getter picks between competing RSS, iTunes and media: values, so the stored
        // fields are already resolved and trimmed.
        mGuid = builder.getGuid();
        mTitle = builder.getTitle();
        mLink = builder.getLink();
        mDescription = builder.getDescription();
        mAuthor = builder.getAuthor();
        mUrl = builder.getUrl();
        mType = builder.getType();
        mLength = builder.getLength();
        mDuration = builder.getDuration();
        mPubDate = builder.getPubDate();
        mImageUrl = builder.getImageUrl();
    }

    /**
     * Returns the GUID string.
     *
     * @return String of the GUID element.
     */
    public String getGuid() {
        return mGuid;
    }

    /**
     * Returns the title string.
     *
     * @return String of the title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the link string.
     *
     * @return String of the link element.
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Returns the description string.
     *
     * @return String of the description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the author string.
     *
     * @return String of the author.
     */
    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Returns URL string.
     *
     * @return String of the content url.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns extracted file name from the URL string.
     *
     * @return String of the last path segment of the url.
     */
    public String getFileName() {
        return Uri.parse(mUrl).getLastPathSegment();
    }

    /**
     * Returns the content type string.
     *
     * @return String of the content type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns the file size of the content.
     *
     * @return Length.
     */
    public long getLength() {
        // In bytes, as given by fileSize or length; 0 when neither parses.
        return mLength;
    }

    /**
     * Returns duration of the content.
     *
     * @return Duration.
     */
    public long getDuration() {
        // In milliseconds; 0 when no duration could be parsed.
        return mDuration;
    }

    /**
     * Returns published time of the item.
     *
     * @return Publish date in UNIX time.
     */
    public long getPubDate() {
        // Milliseconds since the epoch from Date.getTime(); 0 when pubDate is missing or matches
        // no pattern.
        return mPubDate;
    }

    /**
     * Returns image URL string which can be used to get thumbnail.
     *
     * @return String of the image URL.
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * The helper class to build an item. All the elements have the names equivalent to the
     * required ones in RSS (if they are defined for RSS) except for mMedia* which stands for
     * media: elements. The build process goes as follows. First, all the elements are filled in.
     * Then build() checks if there are any filled elements with similar purpose and determines
     * which one to use. For example, media:content has higher priority than enclosure element for
     * its URL, and itunes:duration has higher priority over media:content for the duration attribute.
     * For building an item, only the url attribute of enclosure or media:content must exist
     * and others are optional.
     */
    public static class Builder {
        /**
         * Every field starts as "", so TextUtils.isEmpty() treats an element that never appeared
         * as missing.
         */
        private String mGuid = "";
        private String mTitle = "";
        private String mLink = "";
        private String mDescription = "";
        private String mAuthor = "";

        private String mEnclosureUrl = "";
        private String mEnclosureType = "";
        private String mEnclosureLength  = "";

        private String mPubDate = "";
        private String mImageUrl = "";

        private String mITunesAuthor = "";
        private String mITunesSummary = "";
        private String mITunesImageUrl = "";
        private String mITunesDuration = "";

        private String mMediaTitle = "";
        private String mMediaDescription = "";
        private String mMediaContentUrl = "";
        private String mMediaContentType = "";
        private String mMediaContentFileSize = "";
        private String mMediaContentDuration = "";
        private String mMediaThumbnailUrl = "";

        public void setGuid(final String guid) {
            mGuid = guid;
        }

        public void setTitle(final String title) {
            mTitle = title;
        }

        public void setLink(final String link) {
            mLink = link;
        }

        public void setDescription(final String description) {
            mDescription = description;
        }

        public void setAuthor(final String author) {
            mAuthor = author;
        }

        /**
         * Setting values of the enclosure.
         *
         * If there are several enclosure elements, only the supported content type is set.
         *
         * @param enclosureUrl url
         * @param enclosureType content type
         * @param enclosureLength file length
         */
        public void setEnclosure(final String enclosureUrl,
                                 final String enclosureType,
                                 final String enclosureLength) {
            // An empty stored type means nothing usable is kept yet, so the new enclosure is
            // taken. Otherwise the stored one is replaced only if it is OTHER and the new one is
            // not: OTHER then audio keeps audio, audio then video keeps audio.
            if (!TextUtils.isEmpty(mEnclosureType)) {
                MediaType oldMediaType = MediaType.fromMime(mEnclosureType, mEnclosureUrl);
                MediaType newMediaType = MediaType.fromMime(enclosureType, enclosureUrl);
                if (oldMediaType != MediaType.OTHER || newMediaType == MediaType.OTHER) {
                    return;
                }
            }
            mEnclosureUrl = enclosureUrl;
            mEnclosureType = enclosureType;
            mEnclosureLength = enclosureLength;
        }

        public void setPubDate(final String pubdate) {
            mPubDate = pubdate;
        }

        public void setImageUrl(final String imageurl) {
            mImageUrl = imageurl;
        }

        /**
         * Setting the iTunes:author element string.
         *
         * @param author element string.
         */
        public void setITunesAuthor(final String author) {
            mITunesAuthor = author;
        }

        /**
         * Setting the iTunes:summary element string.
         *
         * @param iTunesSummary element string.
         */
        public void setITunesSummary(final String iTunesSummary) {
            mITunesSummary = iTunesSummary;
        }

        public void setITunesImageUrl(final String iTunesImageUrl) {
            mITunesImageUrl = iTunesImageUrl;
        }

        /**
         * Setting the duration element of iTunes:duration.
         *
         * @param iTunesDuration element string.
         */
        public void setITunesDuration(final String iTunesDuration) {
            mITunesDuration = iTunesDuration;
        }

        public void setMediaTitle(final String mediaTitle) {
            mMediaTitle = mediaTitle;
        }

        public void setMediaDescription(final String mediaDescription) {
            mMediaDescription = mediaDescription;
        }

        /**
         * Setting values of the media:content.
         *
         * @param mediaContentUrl url
         * @param mediaContentType content type
         * @param mediaContentFileSize file length
         * @param mediaContentDuration duration
         */
        public void setMediaContent(final String mediaContentUrl,
                                    final String mediaContentType,
                                    final String mediaContentFileSize,
                                    final String mediaContentDuration) {
            // Same rule as setEnclosure: the first media:content that is not OTHER wins.
            if (!TextUtils.isEmpty(mMediaContentType)) {
                MediaType oldMediaType = MediaType.fromMime(mMediaContentType, mMediaContentUrl);
                MediaType newMediaType = MediaType.fromMime(mediaContentType, mediaContentUrl);
                if (oldMediaType != MediaType.OTHER || newMediaType == MediaType.OTHER) {
                    return;
                }
            }
            mMediaContentUrl = mediaContentUrl;
            mMediaContentType = mediaContentType;
            mMediaContentFileSize = mediaContentFileSize;
            mMediaContentDuration = mediaContentDuration;
        }

        public void setMediaThumbnailUrl(final String mediaThumbnailUrl) {
            mMediaThumbnailUrl = mediaThumbnailUrl;
        }

        /**
         * Creates and returns an Item instance if the item has an enclosure or media:content
         * element, which means instantiation of Item class is valid. Otherwise, the caller
         * of this class should discard this item.
         *
         * @return Item instance if an enclosure element exists. null if not.
         */
        public Item build() {
            Item item;
            // getUrl() is the only requirement; a null return tells the parser to drop the item.
            if (!TextUtils.isEmpty(getUrl())) {
                item = new Item(this);
            } else {
                Logger.w("build: No enclosure or media:content element! Discarded.");
                item = null;
            }
            return item;
        }

        private String getGuid() {
            // Because build() only succeeds with a URL, a built item always has a non-empty GUID.
            return !TextUtils.isEmpty(mGuid) ? mGuid : getUrl();
        }

        private String getTitle() {
            String title;
            // media:title wins over title; the result is cut to 256 chars plus an ellipsis.
            if (!TextUtils.isEmpty(mMediaTitle)) {
                title = mMediaTitle;
            } else {
                title = mTitle;
            }
            return RssSpec.fitString(title, RssSpec.TITLE_MAX_CHARS);
        }

        private String getLink() {
            return mLink;
        }

        private String getDescription() {
            String description;
            // Priority is itunes:summary, then media:description, then description. HTML is
            // converted to plain text before cleaning and cutting to 340 chars, so markup never
            // counts against the limit.
            if (!TextUtils.isEmpty(mITunesSummary)) {
                description = mITunesSummary;
            } else if (!TextUtils.isEmpty(mMediaDescription)) {
                description = mMediaDescription;
            } else {
                description = mDescription;
            }
            Spanned spanned = Html.fromHtml(description);
            return RssSpec.fitString(RssSpec.adjustSpannedDescription(spanned.toString()),
                    RssSpec.DESCRIPTION_MAX_CHARS);
        }

        private String getAuthor() {
            String author;
            if (!TextUtils.isEmpty(mITunesAuthor)) {
                author = mITunesAuthor;
            } else {
                author = mAuthor;
            }
            return RssSpec.fitString(author, RssSpec.AUTHOR_MAX_CHARS);
        }

        private String getUrl() {
            // media:content URL wins over the enclosure URL; the same order is used for the type
            // and length.
            return !TextUtils.isEmpty(mMediaContentUrl) ? mMediaContentUrl : mEnclosureUrl;
        }

        private String getType() {
            // Locale.US keeps lower-casing independent of the device locale, which could otherwise
            // change letters such as "I".
            return !TextUtils.isEmpty(mMediaContentType) ? mMediaContentType.toLowerCase(Locale.US)
                    : mEnclosureType.toLowerCase(Locale.US);
        }

        private long getLength() {

            /*
             * The file size of media:content is preferred; the length of the enclosure is
             * used as a fallback.
             */
            long ret = 0;
            // Long.parseLong throws NumberFormatException for null or "", so a missing fileSize
            // falls through to the enclosure length.
            try {
                ret = Long.parseLong(mMediaContentFileSize);
            } catch (NumberFormatException e) {
                try {
                    ret = Long.parseLong(mEnclosureLength);
                } catch (NumberFormatException ex) {
                    // Leave it 0
                }
            }
            return ret;
        }

        private long getDuration() {
            long ret = 0;
            if (!TextUtils.isEmpty(mITunesDuration)) {
                try {
                    // Accepts "SS", "MM:SS" or "HH:MM:SS" and converts to ms: "45:30" gives
                    // 2,730,000 and "1:02:03" gives 3,723,000. With more than three parts only the
                    // first three count; an empty or non-numeric part gives 0.
                    String[] times = mITunesDuration.split(":");
                    if (times.length == 1) {
                        ret = Long.parseLong(times[0]) * 1000;
                    } else if (times.length == 2) {
                        ret = Long.parseLong(times[0]) * 60 * 1000
                                + Long.parseLong(times[1]) * 1000;
                    } else if (times.length > 2) {
                        ret = Long.parseLong(times[0]) * 60 * 60 * 1000
                                + Long.parseLong(times[1]) * 60 * 1000 + Long.parseLong(times[2])
                                * 1000;
                    }
                } catch (NumberFormatException ex) {
                    // Leave it 0
                }
            }
            // Also reached when itunes:duration parsed to 0. media:content's duration is in
            // seconds, so "90" gives 90,000.
            if (ret == 0) {
                // If itunes:duration wasn't set try media:content's duration
                try {
                    ret = Long.parseLong(mMediaContentDuration) * 1000;
                } catch (NumberFormatException ex) {
                    // Leave it 0
                }
            }
            return ret;
        }

        private long getPubDate() {
            long ret = 0;
            if (!TextUtils.isEmpty(mPubDate)) {
                // Patterns are tried in order and the first success wins. DateFormat.parse(String)
                // need not consume the whole input, so a pattern matching a prefix ends the
                // search. Locale.US lets English day and month names parse on any device.
                for (String pattern : RssSpec.DATE_PATTERN) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                        Date date = sdf.parse(mPubDate);
                        ret = date.getTime();
                        break;
                    } catch (ParseException ex) {
                        Logger.d("caught ParseException. format: " + pattern);
                    }
                }
            }
            return ret;
        }

        /**
         * Image URL that can be used to get thumbnail. If itunes:image and media:thumbnail
         * coexisted, itunes:image will be prior.
         */
        private String getImageUrl() {
            // Priority is itunes:image, then media:thumbnail, then image/url.
            return !TextUtils.isEmpty(mITunesImageUrl) ? mITunesImageUrl
                    : (!TextUtils.isEmpty(mMediaThumbnailUrl) ? mMediaThumbnailUrl : mImageUrl);
        }
    }
}
