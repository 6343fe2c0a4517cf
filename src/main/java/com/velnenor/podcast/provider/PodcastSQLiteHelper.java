/*
 * Defines the SQLite schema behind the podcast provider: three tables (channel, episode, opml)
 * whose column names come from the provider's constants, plus the steps that create, upgrade and
 * downgrade them. SQLiteOpenHelper runs onCreate for a new database file, onUpgrade when the
 * stored version is below DB_VERSION and onDowngrade when it is above. The provider names tables
 * only through the nested TABLE_NAME constants, so those strings must match the CREATE statements.
 */
package com.velnenor.podcast.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.podcast.Logger;

/**
 * Helper to create tables.
 */

class PodcastSQLiteHelper extends SQLiteOpenHelper {

    /**
     * The name of the database.
     */
    private static final String DB_NAME = "podcast.db";

    /**
     * The database version.
     */
    private static final int DB_VERSION = 3;

    /**
     * Constructor.
     */
    public PodcastSQLiteHelper(Context context) {
        // Passing null for the cursor factory gives default cursors; the stored schema version is
        // compared with DB_VERSION to choose which callback runs on first open.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The channel table.
     */
    static class Channel {
        /**
         * The channel table's name, used in the SQL creation.
         */
        static final String TABLE_NAME = "channel";
    }

    /**
     * The episode table.
     */
    static class Episode {
        /**
         * The episode table's name, used in the SQL creation.
         */
        static final String TABLE_NAME = "episode";
    }

    /**
     * The Opml table.
     */
    static class Opml{
        /**
         * The Opml table's name, used in the SQL creation.
         */
        static final String TABLE_NAME = "opml";
    }

    /**
     * The _id column is AUTOINCREMENT, so an id freed by a delete is not reused, and the
     * provider's "/#" URIs address rows by this value.
     */
    private static final String CREATE_CHANNEL_TABLE = "CREATE TABLE IF NOT EXISTS "
            + PodcastSQLiteHelper.Channel.TABLE_NAME + " ("
            + PodcastProvider.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PodcastProvider.COLUMN_TITLE + " TEXT, " + PodcastProvider.COLUMN_DATA + " TEXT, "
            + PodcastProvider.COLUMN_THUMBNAIL + " TEXT, " + PodcastProvider.COLUMN_DATE
            + " INTEGER, " + PodcastProvider.COLUMN_DESCRIPTION + " TEXT, "
            + PodcastProvider.COLUMN_LINK + " TEXT, " + PodcastProvider.COLUMN_AUTHOR + " TEXT, "
            + PodcastProvider.COLUMN_NUM_OF_EPISODES + " INTEGER, "
            + PodcastProvider.COLUMN_NUM_OF_NEW_EPISODES + " INTEGER, "
            + PodcastProvider.COLUMN_STORAGE + " INTEGER);";
    /**
     * channel_id holds the owning channel's _id with no foreign key declared, so deleting a
     * channel row leaves its episodes in place; status holds the STATUS_ strings and is_played
     * holds TRUE or FALSE.
     */
    private static final String CREATE_EPISODE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + PodcastSQLiteHelper.Episode.TABLE_NAME + " ("
            + PodcastProvider.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PodcastProvider.COLUMN_CLASS + " TEXT, "
            + PodcastProvider.COLUMN_TITLE + " TEXT, " + PodcastProvider.COLUMN_DATA + " TEXT, "
            + PodcastProvider.COLUMN_MIME + " TEXT, " + PodcastProvider.COLUMN_THUMBNAIL + " TEXT, "
            + PodcastProvider.COLUMN_DATE + " INTEGER, " + PodcastProvider.COLUMN_SIZE + " INTEGER, "
            + PodcastProvider.COLUMN_DURATION + " INTEGER, "
            + PodcastProvider.COLUMN_DESCRIPTION + " TEXT, "
            + PodcastProvider.COLUMN_LINK + " TEXT, " + PodcastProvider.COLUMN_AUTHOR + " TEXT, "
            + PodcastProvider.COLUMN_STATUS + " TEXT, "
            + PodcastProvider.COLUMN_IS_PLAYED + " INTEGER, "
            + PodcastProvider.COLUMN_STORAGE + " INTEGER, "
            + PodcastProvider.COLUMN_CHANNEL_ID + " INTEGER, "
            + PodcastProvider.COLUMN_GUID + " TEXT, "
            + PodcastProvider.COLUMN_URL + " TEXT, "
            + PodcastProvider.COLUMN_FILE_NAME + " TEXT, "
            + PodcastProvider.COLUMN_AUTO_DOWNLOADED + " INTEGER);";

    /**
     * Also run by onUpgrade, because databases below version 3 have no opml table.
     */
    private static final String CREATE_OPMLFILE_TABLE  = "CREATE TABLE IF NOT EXISTS "
            + PodcastSQLiteHelper.Opml.TABLE_NAME + " ("
            + PodcastProvider.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PodcastProvider.COLUMN_DATA + " TEXT, "
            + PodcastProvider.COLUMN_DATE + " INTEGER, "
            + PodcastProvider.COLUMN_MIME + " TEXT);";
    /**
     * {@inheritDoc}
     *
     * @see #SQLiteOpenHelper(android.content.Context, String,
     *      android.database.sqlite.SQLiteDatabase.CursorFactory, int)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS in each statement lets onUpgrade and onDowngrade reuse them without
        // failing on tables that already exist.
        if (db != null) {
            try {
                db.execSQL(CREATE_CHANNEL_TABLE);
                db.execSQL(CREATE_EPISODE_TABLE);
                db.execSQL(CREATE_OPMLFILE_TABLE);
            } catch (SQLException e) {
                // A failure is only logged, so tables created by earlier statements remain and the
                // later ones are missing.
                Logger.e("onCreate", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see #SQLiteOpenHelper(android.content.Context, String,
     *      android.database.sqlite.SQLiteDatabase.CursorFactory, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            // The migration steps below only know how to reach version 3, so any other target is
            // refused before anything changes.
            if (newVersion != DB_VERSION) {
                throw new IllegalArgumentException("Cannot upgrade database to version "
                        + newVersion + ", DB_VERSION is " + DB_VERSION);
            }
            if (oldVersion < 2) {
                try {
                    // Existing rows get the default 0, which matches FALSE for the auto_downloaded
                    // flag.
                    db.execSQL("ALTER TABLE episode ADD auto_downloaded INTEGER  DEFAULT 0");
                } catch (SQLException e) {
                    Logger.e("onUpgrade", e);
                }
            }
            // The steps are cumulative: a version 1 database runs both blocks in order, first
            // adding the column and then creating the opml table.
            if (oldVersion < 3) {
                try {
                    db.execSQL(CREATE_OPMLFILE_TABLE);
                } catch (SQLException e) {
                    Logger.e("onUpgrade", e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see #SQLiteOpenHelper(android.content.Context, String,
     *      android.database.sqlite.SQLiteDatabase.CursorFactory, int)
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade does not migrate anything: every table is dropped, so all channels, episodes
        // and opml rows are lost.
        if (db != null) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + Channel.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + Episode.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + Opml.TABLE_NAME);
            } catch (SQLException e) {
                Logger.e("onDowngrade", e);
            }
            // Rebuilds the three tables empty with the current schema.
            onCreate(db);
        }
    }
}
