package com.velnenor.podcast.feed.rss;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.velnenor.podcast.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Channel is a channel entity which has Item objects parsed from a rss feed.
 */
public class Channel {

    private final String mUrl;
    private final String mTitle;
    private final String mLink;
    private final String mDescription;
    private final String mAuthor;
    private final long mPubDate;
    private final String mImageUrl;
    private final List<Item> mItems;

    /**
     * All fallback choices, HTML stripping, length limits and date parsing happen here, once, when
     * build() is called.
     */
    private Channel(Builder channelBuilder) {
        mUrl = channelBuilder.getUrl();
        mTitle = channelBuilder.getTitle();
        mLink = channelBuilder.getLink();
        mDescription = channelBuilder.getDescription();
        mAuthor = channelBuilder.getAuthor();
        mPubDate = channelBuilder.getPubDate();
        mImageUrl = channelBuilder.getImageUrl();
        mItems = channelBuilder.getItems();
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLink() {
        return mLink;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public long getPubDate() {
        return mPubDate;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public List<Item> getItems() {
        return mItems;
    }

    /**
     * Channel builder.
     */
    public static class Builder {

        /**
         * Unset fields default to empty strings, so each fallback chain treats a missing tag as
         * absent. Because the chains use TextUtils.isEmpty, a null passed to a setter is also
         * skipped.
         */
        private String mUrl = "";
        private String mTitle = "";
        private String mLink = "";
        private String mDescription = "";
        private String mAuthor = "";
        private String mPubDate = "";
        private String mImageUrl = "";

        private String mITunesAuthor = "";
        private String mITunesSummary = "";
        private String mITunesImageUrl = "";

        private String mMediaTitle = "";
        private String mMediaDescription = "";
        private String mMediaThumbnailUrl = "";

        /**
         * This same list instance is handed to the built Channel, so a Channel shares its item
         * list with the builder that made it.
         */
        private List<Item> mItems = new ArrayList<Item>();

        /**
         * Sets a specific url to the builder.
         *
         * @param url a url
         */
        public void setUrl(String url) {
            mUrl = url;
        }

        /**
         * Sets a specific title to the builder.
         *
         * @param title a title
         */
        public void setTitle(String title) {
            mTitle = title;
        }

        /**
         * Sets a specific link to the builder.
         *
         * @param link a link
         */
        public void setLink(String link) {
            mLink = link;
        }

        /**
         * Sets a specific description to the builder.
         *
         * @param description a description
         */
        public void setDescription(String description) {
            mDescription = description;
        }

        /**
         * Sets a specific author name to the builder.
         *
         * @param author an author name
         */
        public void setAuthor(String author) {
            mAuthor = author;
        }

        /**
         * Sets a specific pub date to the builder.
         *
         * @param pubdate a pub date
         */
        public void setPubDate(String pubdate) {
            mPubDate = pubdate;
        }

        /**
         * Sets a specific image url to the builder.
         *
         * @param imageurl an image url
         */
        public void setImageUrl(String imageurl) {
            mImageUrl = imageurl;
        }

        /**
         * Sets a specific itunes author name to the builder.
         *
         * @param iTunesAuthor an itunes author name
         */
        public void setITunesAuthor(String iTunesAuthor) {
            mITunesAuthor = iTunesAuthor;
        }

        /**
         * Sets a specific itunes summary to the builder.
         *
         * @param iTunesSummary an itunes summary
         */
        public void setITunesSummary(String iTunesSummary) {
            mITunesSummary = iTunesSummary;
        }

        /**
         * Sets a specific itunes image url to the builder.
         *
         * @param iTunesImageUrl an itunes image url
         */
        public void setITunesImageUrl(String iTunesImageUrl) {
            mITunesImageUrl = iTunesImageUrl;
        }

        /**
         * Sets a specific media title to the builder.
         *
         * @param mediaTitle a media title
         */
        public void setMediaTitle(String mediaTitle) {
            mMediaTitle = mediaTitle;
        }

        /**
         * Sets a specific media description to the builder.
         *
         * @param mediaDescription a media description
         */
        public void setMediaDescription(String mediaDescription) {
            mMediaDescription = mediaDescription;
        }

        /**
         * Sets a specific media thumbnail url to the builder.
         *
         * @param mediaThumbnailUrl a media thumbnail url
         */
        public void setMediaThumbnailUrl(String mediaThumbnailUrl) {
            mMediaThumbnailUrl = mediaThumbnailUrl;
        }

        /**
         * Adds the supplied item to the channel.
         *
         * @param item the item
         */
        public void addItem(Item item) {
            mItems.add(item);
        }

        /**
         * Build a channel instance based on the builder.
         *
         * @return a channel instance
         */
        public Channel build() {
            return new Channel(this);
        }

        /**
         * Returns the channel url.
         *
         * @return a channel url
         */
        private String getUrl() {
            return mUrl;
        }

        /**
         * Returns the channel title. The priority order for title is as follows:
         * - media:title
         * - title
         * The title cannot exceed the defined maximum length.
         *
         * @return a channel title
         */
        private String getTitle() {
            String title = "";

            // An empty media:title falls back to title. The chosen value is passed to
            // RssSpec.fitString with a limit of 256.
            if (!TextUtils.isEmpty(mMediaTitle)) {
                title = mMediaTitle;
            } else {
                title = mTitle;
            }
            return RssSpec.fitString(title, RssSpec.TITLE_MAX_CHARS);
        }

        /**
         * Returns the channel link.
         *
         * @return a channel link
         */
        private String getLink() {
            return mLink;
        }

        /**
         * Returns the channel description. The priority order for description is as follows:
         * - itunes:summary
         * - media:description
         * - description
         * The description cannot exceed the defined maximum length.
         *
         * @return a channel description
         */
        private String getDescription() {
            String description = "";

            // Order is itunes:summary, then media:description, then description. The first
            // non-empty one wins even if a later one is longer.
            if (!TextUtils.isEmpty(mITunesSummary)) {
                description = mITunesSummary;
            } else if (!TextUtils.isEmpty(mMediaDescription)) {
                description = mMediaDescription;
            } else {
                description = mDescription;
            }
            // HTML is converted to plain text before the 680 limit is applied, so markup does not
            // count toward the length and the cut cannot split a tag.
            Spanned spanned = Html.fromHtml(description);
            return RssSpec.fitString(RssSpec.adjustSpannedDescription(spanned.toString()),
                    RssSpec.DESCRIPTION_MAX_CHARS_CHANNEL);
        }

        /**
         * Returns the channel author. The priority order for author is as follows:
         * - itunes:author
         * - author
         * The author cannot exceed the defined maximum length.
         *
         * @return a channel author
         */
        private String getAuthor() {
            String author = "";

            if (!TextUtils.isEmpty(mITunesAuthor)) {
                author = mITunesAuthor;
            } else {
                author = mAuthor;
            }
            return RssSpec.fitString(author, RssSpec.AUTHOR_MAX_CHARS);
        }

        /**
         * Returns the channel publish date.
         *
         * @return a channel publish date
         */
        private long getPubDate() {
            long ret = 0;
            if (!TextUtils.isEmpty(mPubDate)) {
                // Patterns are tried in order and the first that parses wins. parse() only needs a
                // leading part of the text to match, so an earlier pattern can win over a longer,
                // more exact one.
                for (String format : RssSpec.DATE_PATTERN) {
                    try {
                        // Locale.US keeps English day and month names parsing regardless of the
                        // device locale. A fresh formatter per attempt avoids sharing
                        // SimpleDateFormat, which is not thread-safe.
                        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                        Date date = sdf.parse(mPubDate);
                        ret = date.getTime();
                        break;
                    } catch (ParseException e) {
                        Logger.d("caught ParseException. format: " + format);
                    }
                }
            }
            // Zero means the date was empty or no pattern matched.
            return ret;
        }

        /**
         * Returns the channel image url. The priority order for image url is as follows:
         * - itunes:image
         * - media:thumbnail
         * - image
         *
         * @return a channel image url
         */
        private String getImageUrl() {
            // Order is itunes:image, then media:thumbnail, then image. Unlike the text fields, the
            // image URL has no length limit.
            return (!TextUtils.isEmpty(mITunesImageUrl)) ? mITunesImageUrl
                    : (!TextUtils.isEmpty(mMediaThumbnailUrl)) ? mMediaThumbnailUrl : mImageUrl;
        }

        /**
         * Returns the items contained in the channel.
         *
         * @return channel item list
         */
        private List<Item> getItems() {
            return mItems; // return as is
        }
    }
}
