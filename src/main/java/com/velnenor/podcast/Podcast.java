package com.velnenor.podcast;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Podcast API definitions.
 */
public final class Podcast {

    /**
     * The authority used by {@link android.content.ContentProvider}
     */
    public static final String AUTHORITY = "com.velnenor.podcast.provider";

    /**
     * The permission for accessing the provider
     */
    public static final String PERMISSION = Manifest.permission.PODCAST_ACCESS;

    /** Contains podcast channels */
    public static final class Channels {

        /** Column definitions */
        public static final class Columns extends BaseColumns {

            /** integer */
            public static final String NUM_OF_EPISODES = "num_of_episodes";

            /**
             * Constants only; the private constructor prevents instances.
             */
            private Columns() {
                // Empty
            }
        }

        /** URI Matcher */
        public static final String MATCHER = "channels";

        /** Path part for the URI */
        private static final String PATH = "channels";

        /**
         * @return content URI for this table
         */
        public static Uri getUri() {
            return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendEncodedPath(PATH)
                .build();
        }

        private Channels() {
            // Empty
        }
    }

    /** Base columns for podcast table */
    public static class BaseColumns {

        /** text */
        public static final String _ID = "_id";

        /** text */
        public static final String TITLE = "title";

        /** text */
        public static final String DATA = "_data";

        /** text */
        public static final String DATE = "date";

        /** text */
        public static final String THUMBNAIL = "thumbnail";
    }

    /** Contains video and audio podcasts episodes */
    public static final class Episodes {

        /** Column definitions */
        public static final class Columns extends BaseColumns {

            /** text */
            public static final String MIME = "mimetype";

            /** integer */
            public static final String IS_PLAYED = "is_played";

            /** integer */
            public static final String SIZE = "size";

            /** integer */
            public static final String DURATION = "duration";

            /** text, index: {@link Class} */
            public static final String CLASS = "class";

            private Columns() {
                // Empty
            }
        }

        /** Constants for {@link Columns#CLASS} */
        public static final class Class {

            /** Podcast audio. */
            public static final String AUDIO = "audio";

            /** Podcast video. */
            public static final String VIDEO = "video";

            /** Other episode */
            public static final String OTHER = "other";

            /**
             * Inside Episodes the name Class refers to this holder, not java.lang.Class, so write
             * java.lang.Class in full if it is ever needed here.
             */
            private Class() {
                // Empty
            }
        }

        /** URI Matcher */
        public static final String MATCHER = "episodes";

        /** URI Matcher for channel uris */
        public static final String MATCHER_CHANNELS_EPISODES = "channels/#/episodes";

        /** Path part for the URI */
        private static final String PATH = "episodes";

        /**
         * @return content URI for this table
         */
        public static Uri getUri() {
            return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendEncodedPath(PATH)
                .build();
        }

        /**
         * @return content URI for the episodes of a channel
         */
        public static Uri getUri(final int channelId) {
            return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendEncodedPath(Channels.PATH)
                .appendEncodedPath(String.valueOf(channelId))
                .appendEncodedPath(PATH)
                .build();
        }

        private Episodes() {
            // Empty
        }
    }

    /**
     * Holder for API constants only; it is never instantiated.
     */
    private Podcast() {
        // Empty
    }
}
