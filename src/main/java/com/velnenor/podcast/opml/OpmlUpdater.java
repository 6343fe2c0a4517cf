/*
 * Reads and changes the OPML table behind PodcastProvider.getOpmlUri, keyed by file path in the
 * _data column with the modified time in date. importStatus compares a found file against the
 * stored rows; ObserverService drops IMPORTED files, and for UPDATED ones calls deleteFileByUri so
 * that a later insertFile adds a fresh row. Every method goes through the ContentResolver of the
 * Context given to the constructor.
 */
package com.velnenor.podcast.opml;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.provider.PodcastProvider;

/**
 * The class is used to update the Opml table.
 */
public class OpmlUpdater {
    public enum STATUS {
        IMPORTED,
        UPDATED,
        NEW
    }

    Context mContext;

    public OpmlUpdater(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mContext = context;
    }

    /**
     * Check the status of import.
     * @param file The file need to be checked.
     * @return STATUS
     */
    public STATUS importStatus(OpmlFile file) {
        Cursor cursor = null;
        if (file == null || file.getPath() == null) {
            throw new IllegalArgumentException("Invalid arguments.");
        }
        // NEW is the answer when no row has this path, and also when the query or a parse fails,
        // since the catch below leaves it unchanged.
        STATUS status = STATUS.NEW;
        try {
            cursor = queryFiles();
            if (cursor.moveToFirst()) {
                do {
                    String path =
                            cursor.getString(cursor
                            .getColumnIndex("_data"));
                    long date = cursor.getLong(cursor
                            .getColumnIndex("date"));
                    // Paths must match exactly, case included. A stored date of 5000 against a
                    // file time of 6000 gives UPDATED; 6000 against 6000, or a newer stored date,
                    // gives IMPORTED.
                    if (path.equals(file.getPath())) {
                        if (date < Long.parseLong(file.getModifiedTime())) {
                            status = STATUS.UPDATED;
                        } else {
                            status = STATUS.IMPORTED;
                        }
                        // The first matching row decides; later rows with the same path are not
                        // read.
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName() + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }


    /**
     * Insert the file into the table.
     * @param file The file to be inserted.
     * @return int
     */
    public int insertFile(OpmlFile file) {
        int uriIntValue = -1;

        if (file == null || file.getPath() == null) {
            throw new IllegalArgumentException("Invalid arguments.");
        }

        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        // The time goes in as text; importStatus later reads the column back with getLong.
        values.put("date", file.getModifiedTime());
        values.put("mimetype", "other");
        try {
            ContentResolver resolver = mContext.getContentResolver();
            Uri podcastUri = PodcastProvider.getOpmlUri();
            Uri stationIdUri = resolver.insert(podcastUri, values);
            // The row id comes from the last segment of the returned URI; a non-numeric segment
            // leaves -1. Only NumberFormatException is caught, so other failures reach the caller.
            uriIntValue = Integer.parseInt(stationIdUri.getLastPathSegment());
        } catch (NumberFormatException e) {
            Logger.e(this.getClass().getName() + e.getMessage());
        }
        return uriIntValue;
    }

    /**
     * Delete the files by the path.
     * @param filePath The path of the file to be deleted.
     * @return int
     */
    public int deleteFileByUri(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("Invalid arguments.");
        }

        String selection = "_data=?";
        String[] selectionArgs = {filePath.toString()};
        ContentResolver resolver = mContext.getContentResolver();
        // Removes every row whose _data equals the path and returns how many were removed.
        return resolver.delete(PodcastProvider.getOpmlUri(),
                selection, selectionArgs);
    }

    /**
     * Query all the files.
     * @return Cursor
     */
    public Cursor queryFiles() {
        ContentResolver resolver = mContext.getContentResolver();
        // All rows and columns, unordered; the caller owns the cursor and must close it, as
        // importStatus does.
        return resolver.query(PodcastProvider.getOpmlUri(),
                null, null, null, null);
    }

}
