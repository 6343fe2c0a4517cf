package com.velnenor.podcast.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Wrapper class of ContentResolver for MediaStore.Files.
 *
 */
public class MediaStoreQueryFactory {

    /**
     * The path match ignores case, so paths differing only in case select the same rows.
     */
    private static final String SELECTION_FILE_PATH = MediaStore.Files.FileColumns.DATA
            + " =? COLLATE nocase";
    private static final String SELECTION_PARENT = MediaStore.Files.FileColumns.PARENT
            + " =?";
    private static final String SORT_ORDER =
            MediaStore.Files.FileColumns.DATA + " COLLATE NOCASE";
    /**
     * The same "external" volume that FileUtils deletes from.
     */
    public static final Uri URI_MEDIASTORE = MediaStore.Files.getContentUri("external");

    /**
     * The wrapper's getters read only _ID, DATA and PARENT from these columns.
     */
    private static final String[] PROJECTION = new String[] {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.PARENT,
    };

    /**
     * Queries file by path.
     *
     * @param context
     * @param path of the file
     * @return selected media item table of path
     */
    public static MediaStoreCursorWrapper queryFileByPath(final Context context, final String path) {
        // The path is a bind argument, so no SQL escaping is needed.
        final String[] selectionArgs = new String[] {
            path
        };

        // The query returns null if it fails.
        final Cursor cursor = context.getContentResolver().query(URI_MEDIASTORE, PROJECTION,
                SELECTION_FILE_PATH, selectionArgs, SORT_ORDER);
        return (cursor != null) ? new MediaStoreCursorWrapper(cursor) : null;
    }

    /**
     * Queries file in directory.
     *
     * @param context
     * @param id of the directory
     * @return selected media item table of path
     */
    public static MediaStoreCursorWrapper queryFilesInDirectory(final Context context, final int id) {
        // Matches direct children by parent id only, not deeper levels.
        final String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        final Cursor cursor = context.getContentResolver().query(URI_MEDIASTORE, PROJECTION,
                SELECTION_PARENT, selectionArgs, SORT_ORDER);
        return (cursor != null) ? new MediaStoreCursorWrapper(cursor) : null;
    }
}
