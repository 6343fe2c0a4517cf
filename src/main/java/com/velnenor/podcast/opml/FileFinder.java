package com.velnenor.podcast.opml;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velnenor.podcast.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 *  The class is used to traverse the storage and
 *  find the opml files.
 */
public class FileFinder {
    /**
     * This is used to generate query.
     */
    private final String[] QUERY_PROJECTION =
            new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.TITLE
            };

    /**
     * The where clause, for filter out the non opml files.
     */
    private final String QUERY_SELECTION =
            MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL"
                    + " AND "
                    + MediaStore.Files.FileColumns.DATA + " LIKE ?"
                    + " COLLATE nocase";

    /**
     * The selection argument of the query.
     */
    private final String QUERY_SELECTION_ARG_LIKE = "%.opml";

    /**
     * The query is sorted by path name
     */
    private final String QUERY_SELECTION_ORDER = MediaStore.Files.FileColumns.DATA + " ASC";

    /**
     * The file extension.
     */
    private final String OPML_FILE_EXTENSION = ".opml";

    /**
     * The volume name.
     */
    private static final String EXTERNAL_CONTENT_URI = "external";

    // presist the opml files.
    private ArrayList<File> fileList = new ArrayList<File>();
    // the base path of the file traversal.
    private File mPath;

    private Context mContext;

    /**
     * The path is used only by findFiles(); queryFiles() searches the whole external volume
     * through the media store and ignores it.
     */
    public FileFinder(Context context, File path) {
        mPath = path;
        mContext = context;
    }

    /**
     * Check if the file is an opml file by traversing it.
     * If it's an opml file, add it to the list, otherwise traverse the folder
     * until all the folders are checked.
     * @param file (File) The file needs to be inspected.
     */
    private void addFile(File file) {
        // there is something wrong of the file, can't reach to the root.
        if (file == null) {
            // A null path ends the walk with nothing added, so findFiles() then reports NOT_FOUND.
            Logger.d(this.getClass().getName() + " Reached to the root!");
            return;
        }

        // if it's a folder, find its childen.
        if (file.isDirectory()) {
            // This local array hides the field of the same name inside this branch, so matches
            // found in the else branch below still go into the field.
            File fileList[] = file.listFiles();
            // an unreadable folder gives no children.
            if (fileList == null) {
                return;
            }
            for (File f : fileList) {
                // Recursion depth follows folder depth; each child is either walked or checked for
                // the extension.
                addFile(f);
            }
        } else {
            // if it's not a folder, check the file extension.
            String fileName = file.getName().toLowerCase();
            // The name is lower-cased first, so "A.OPML" matches too; OPML_FILE_EXTENSION must
            // stay lower case for this to work.
            if (fileName.endsWith(OPML_FILE_EXTENSION)) {
                fileList.add(file);
            }
        }
    }

    /**
     * This method queries the db to get all of the opml files.
     *
     * @return FindResult
     */
    public FindResult queryFiles() {
        Cursor cursor = null;
        FindResult.STATUS status = FindResult.STATUS.SUCCEED;
        ArrayList<OpmlFile> opmlFileList = new ArrayList<OpmlFile>();
        try {
            ContentResolver cr = mContext.getContentResolver();
            // The LIKE argument ends in ".opml" and COLLATE nocase makes it case-insensitive, the
            // same rule addFile() applies.
            cursor = cr.query(
                    MediaStore.Files.getContentUri(EXTERNAL_CONTENT_URI),
                    QUERY_PROJECTION,
                    QUERY_SELECTION,
                    new String[] {QUERY_SELECTION_ARG_LIKE},
                    QUERY_SELECTION_ORDER);
            // A null cursor throws here and ends as UNKNOWN through the catch below.
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File queryFile = new File(path);
                    // it's possible that we got a path which doesn't refer to
                    // an existed file.
                    if (queryFile.exists()) {
                        // The modified time is kept as text in milliseconds, as File.lastModified()
                        // gives it elsewhere; MediaStore has it in seconds.
                        OpmlFile file = new OpmlFile(path, String.valueOf(1000 * cursor.getLong(cursor.getColumnIndex(
                                                                              MediaStore.Files.FileColumns.DATE_MODIFIED))));
                        opmlFileList.add(file);
                    }
                } while (cursor.moveToNext());
            } else {
                status = FindResult.STATUS.NOT_FOUND;
            }
        } catch (Exception e) {
            // Files added before the failure stay in the list, but the status says UNKNOWN.
            status = FindResult.STATUS.UNKNOWN;
            Logger.e(this.getClass().getName() + e.getMessage());
        } finally {
            // it's possible that all of the files in query result are not existed or not valid.
            if (opmlFileList.isEmpty() && status == FindResult.STATUS.SUCCEED) {
                // Only SUCCEED is changed here, so an UNKNOWN from the catch is never replaced by
                // NOT_FOUND.
                status = FindResult.STATUS.NOT_FOUND;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return new FindResult(opmlFileList, status);
    }

    /**
     * This method finds all the opml files in the given path.
     *
     * @return FindResult
     */
    public FindResult findFiles() {
        ArrayList<OpmlFile> opmlFileList = new ArrayList<OpmlFile>();
        FindResult.STATUS status = FindResult.STATUS.SUCCEED;
        try {
            // Cleared so that repeated calls on the same finder do not collect the same files
            // twice.
            fileList.clear();

            // find the opml files in the path.
            addFile(mPath);

            if (fileList.isEmpty()) {
                status = FindResult.STATUS.NOT_FOUND;
            } else {
                // generate the opml file array.
                for (File f : fileList) {
                    // valid the file
                    File validFile = new File(f.getPath());
                    // A file can vanish between the walk and this check; such files are left out.
                    if (validFile.exists()) {
                        OpmlFile opmlFile = new OpmlFile(f.getPath(),
                                                         String.valueOf(f.lastModified()));
                        opmlFileList.add(opmlFile);
                    }
                }
                if (opmlFileList.isEmpty()) {
                    status = FindResult.STATUS.NOT_FOUND;
                }
            }
        } catch (Exception e) {
            // Any failure in the walk keeps the files gathered so far but marks the result
            // UNKNOWN.
            status = FindResult.STATUS.UNKNOWN;
            Logger.e(FileFinder.class.getName() + " " + e.getMessage());
        }
        return new FindResult(opmlFileList, status);
    }
}
