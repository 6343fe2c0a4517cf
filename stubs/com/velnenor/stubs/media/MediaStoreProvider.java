/*
 * Stand-in for the device's media provider (android.provider.MediaStore, authority "media"), which Robolectric lacks.
 * One SQLite table of files on the "external" volume, reached through MediaStore.Files, MediaStore.Audio.Media and
 * MediaStore.Video.Media URIs, with the columns the app reads. Like the real provider it gives each inserted path the
 * id of its folder's row as parent (adding rows for the folders), and notifies its URIs on change. It scans nothing:
 * the host inserts what the media scanner would. Register it with Robolectric.setupContentProvider(..., "media").
 */
package com.velnenor.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    private static final String VOLUME = "external";
    private static final String TABLE = "files";
    private static final Uri FILES_URI = MediaStore.Files.getContentUri(VOLUME);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] PATHS = {"file", "audio/media", "video/media"};
    private static final int[] MEDIA_TYPES = {-1, FileColumns.MEDIA_TYPE_AUDIO, FileColumns.MEDIA_TYPE_VIDEO};

    static {
        // Match code: index into PATHS * 2, plus 1 for an item URI.
        for (int i = 0; i < PATHS.length; i++) {
            URI_MATCHER.addURI(MediaStore.AUTHORITY, VOLUME + "/" + PATHS[i], i * 2);
            URI_MATCHER.addURI(MediaStore.AUTHORITY, VOLUME + "/" + PATHS[i] + "/#", i * 2 + 1);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // An in-memory database: the media index lives as long as the provider.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + FileColumns.DATA + " TEXT, " + FileColumns.TITLE + " TEXT, "
                        + FileColumns.PARENT + " INTEGER, " + FileColumns.DATE_ADDED + " INTEGER, "
                        + FileColumns.DATE_MODIFIED + " INTEGER, " + FileColumns.MEDIA_TYPE + " INTEGER, "
                        + FileColumns.MIME_TYPE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Turns the URI into a where clause: the media type of the Audio/Video URIs, the id of an item URI, then the
     * caller's selection.
     */
    private String where(Uri uri, String selection) {
        final int match = URI_MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = selection;
        if (MEDIA_TYPES[match / 2] >= 0) {
            where = DatabaseUtils.concatenateWhere(where, FileColumns.MEDIA_TYPE + "=" + MEDIA_TYPES[match / 2]);
        }
        if (match % 2 == 1) {
            where = DatabaseUtils.concatenateWhere(where, FileColumns._ID + "=" + ContentUris.parseId(uri));
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = URI_MATCHER.match(uri);
        if (match < 0 || match % 2 == 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final ContentValues row = new ContentValues(values);
        if (MEDIA_TYPES[match / 2] >= 0) {
            row.put(FileColumns.MEDIA_TYPE, MEDIA_TYPES[match / 2]);
        }
        final long id = insertFile(mHelper.getWritableDatabase(), row);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts the row with its parent folder's id, adding rows for folders the index lacks.
     */
    private long insertFile(SQLiteDatabase db, ContentValues row) {
        final String path = row.getAsString(FileColumns.DATA);
        final String parentPath = path == null ? null : new File(path).getParent();
        if (!row.containsKey(FileColumns.PARENT) && parentPath != null) {
            long parent;
            try (Cursor c = db.query(TABLE, new String[] {FileColumns._ID}, FileColumns.DATA + "=?",
                    new String[] {parentPath}, null, null, null)) {
                parent = c.moveToFirst() ? c.getLong(0) : -1;
            }
            if (parent < 0) {
                final ContentValues folder = new ContentValues();
                folder.put(FileColumns.DATA, parentPath);
                parent = insertFile(db, folder);
            }
            row.put(FileColumns.PARENT, parent);
        }
        return db.insert(TABLE, null, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Every URI here is a view of the one files table, so a change is told on the Files URI too.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (!uri.equals(FILES_URI)) {
            getContext().getContentResolver().notifyChange(FILES_URI, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
