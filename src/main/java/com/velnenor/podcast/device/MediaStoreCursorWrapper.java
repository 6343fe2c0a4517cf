package com.velnenor.podcast.device;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Wrapper class of Cursor for MediaStore. A Cursor is an MediaStore item table.
 *
 */
public class MediaStoreCursorWrapper {
    /**
     * Owns the cursor. Callers must call close.
     */
    private final Cursor mCursor;

    /**
     *  Constructor.
     *
     * @param c Cursor
     */
    MediaStoreCursorWrapper(final Cursor c) {
        // Null is rejected here so the methods below need no checks.
        if (c == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }
        mCursor = c;
    }

    /**
     * Moves the cursor to the first item.
     *
     * @return true if cursor could move, false otherwise
     */
    public boolean moveToFirst() {
        return mCursor.moveToFirst();
    }

    /**
     * Moves the cursor to the next item.
     *
     * @return true if cursor could move, false otherwise
     */
    public boolean moveToNext() {
        return mCursor.moveToNext();
    }

    /**
     * Closes the cursor.
     */
    public void close() {
        mCursor.close();
    }

    /**
     * Gets the Id number (_ID) of the selected file/folder.
     *
     * @return the Id number of the selected item.
     */
    public int getId() {
        // The cursor must be on a row, e.g. after moveToFirst. getColumnIndex gives -1 for a
        // column missing from the projection. The query factory's projection includes _ID, DATA
        // and PARENT.
        return mCursor.getInt(mCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
    }

    /**
     * Retrieves the selected File item.
     *
     * @return the selected File, or null if the path is null.
     */
    public File getFile() {
        final String path = getFilePath();
        // DATA can be null, which makes this and getFileName return null.
        return path != null ? new File(path) : null;
    }

    /**
     * Retrieves the path String of the selected item.
     *
     * @return the path String.
     */
    public String getFilePath() {
        return mCursor.getString(mCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
    }

    /**
     * Retrieves the name String of the selected item.
     *
     * @return the name String.
     */
    public String getFileName() {
        final File file = getFile();
        return file != null ? file.getName() : null;
    }

    /**
     * Retrieves Id number of the parent folder which contains the selected item.
     *
     * @return the Id number of the parent folder.
     */
    public int getParentId() {
        return mCursor.getInt(mCursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
    }

    /**
     * Retrieves the number of the item in the cursor.
     *
     * @return the number of the item.
     */
    public int getCount() {
        return mCursor.getCount();
    }
}
