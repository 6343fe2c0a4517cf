/*
 * Resolves podcast folders on device storage, deletes podcast files and empty folders through
 * MediaStore, and checks whether a file is being accessed. getPath joins a storage root with the
 * per-type directory from CapabilityGetter, which reads its capability file from the INTERNAL
 * root. getRoot takes that root from StorageUtil, or from the external storage directory when
 * StorageManager lacks getVolumeType. Deletion removes the MediaStore row first and only then the
 * file on disk. A folder is deleted only after MediaStore shows no entries with it as parent.
 * Static helpers check for mounted external storage and for app-specific external folders.
 */
package com.velnenor.podcast.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnenor.podcast.Logger;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileUtils {
    private static final String EXTERNAL = "external";
    /**
     * Compared with the child count in isFolderEmpty and with the deleted-row count in
     * deleteFromMediaStore.
     */
    private static final int EMPTY = 0;
    private static final int SUCCESS = 1;

    /*Constants for isPlaying*/
    private long WAIT_MILLIS_FILE_OPERATION = 330;

    /**
     * Null when StorageManager has no getVolumeType; getRoot then falls back to the external
     * storage directory.
     */
    private final StorageUtil mStorageUtil;
    private final Context mContext;
    /**
     * Caches the capability map for the life of this instance.
     */
    private final CapabilityGetter mCapability;

    /**
     * Creates the instance for file related operation.
     *
     * @param context
     */
    public FileUtils(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mContext = context;

        mCapability = new CapabilityGetter();

        if (PlatformApi.isGetVolumeTypeSupport()) {
            mStorageUtil = new StorageUtil(mContext);
        } else {
            Logger.w("StorageManager is not supported.");
            mStorageUtil = null;
        }
    }

    /**
     * Returns full path of Podcast folder.
     *
     * @param type media type of media
     * @param location to store file
     * @return full path of podcast folder
     */
    public String getPath(final Storage.StorageType location, final MediaType type) {
        String ret = null;
        if (type != null) {
            String root = getRoot(location);
            String capDir = getCapabilityDir(type);
            if (root != null && capDir != null) {
                // Example: root "/storage/emulated/0" and capDir "/music/podcast/" join to
                // "/storage/emulated/0//music/podcast/". File normalizes this to
                // "/storage/emulated/0/music/podcast", and "/" is then appended.
                root = removeDupSeparator(root + File.separator + capDir);
                if (root != null) {
                    ret = root + File.separator;
                }
            }
        }
        return ret;
    }

    /**
     * Returns root path of the storage.
     *
     * @param location to store file
     * @return root of the path for the storage
     */
    public String getRoot(final Storage.StorageType location) {
        String ret = null;
        if (mStorageUtil == null) {
            // Without StorageUtil, only INTERNAL resolves; every other location returns null.
            if (location == Storage.StorageType.INTERNAL) {
                ret = Environment.getExternalStorageDirectory().getPath();
            }
        } else {
            Storage storage = mStorageUtil.getStorage(location);
            if (storage != null) {
                ret = storage.getStoragePath();
                // An empty storage path counts as unavailable, so getPath returns null for it.
                if (ret.isEmpty()) {
                    ret = null;
                }
            }
        }
        return ret;
    }

    /**
     * Deletes folder.
     *
     * @param folderPath full path of folder.
     * @return true if deletion is succeeded.
     */
    public boolean deleteFolder(final String folderPath) {
        boolean ret = false;
        // If the folder is not in MediaStore or still has children, nothing is deleted and false
        // is returned.
        if (isFolderEmpty(folderPath)) {
            if (deleteFromMediaStore(folderPath)) {
                ret = true;
            } else {
                Logger.w("Failed to delete folder: " + folderPath);
            }
        }
        return ret;
    }

    /**
     * Deletes file.
     *
     * @param filePath full path of file
     * @return true if deletion is succeeded .
     */
    public boolean deleteFile(final String filePath) {
        boolean ret = false;
        if (deleteFromMediaStore(filePath)) {
            ret = true;
        } else {
            Logger.w("Failed to delete file: " + filePath);
        }
        return ret;
    }

    /**
     * Returns true only if the file raises a non-close event within WAIT_MILLIS_FILE_OPERATION ms
     * (330). It returns false on an empty path, on timeout or on interrupt.
     */
    public boolean isPlaying(String filePath) {
        boolean ret = true;

        if (TextUtils.isEmpty(filePath)) {
            ret = false;
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            FileObserver observer = createFileObserver(filePath, latch);
            if (observer == null) {
                ret = false;
            } else {
                try {
                    observer.startWatching();
                    // Blocks the calling thread for up to the wait time; await returns true only
                    // if onEvent counted the latch down.
                    ret = latch.await(WAIT_MILLIS_FILE_OPERATION,
                            TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    ret = false;
                } finally {
                    // Stopping in finally ends the watch whether the wait succeeded, timed out or
                    // was interrupted.
                    observer.stopWatching();
                }
            }
        }

        return ret;
    }

    private FileObserver createFileObserver(String filePath, final CountDownLatch latch) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        return new FileObserver(filePath, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int event, String path) {
                // Close events alone do not count as use; open, access, modify and other events
                // release the latch.
                if (event != FileObserver.CLOSE_NOWRITE
                        && event != FileObserver.CLOSE_WRITE
                        && event != (FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE)) {
                    latch.countDown();
                }
            }
        };
    }

    /**
     * Succeeds only when exactly one MediaStore row is removed; zero or several rows return false
     * and the file stays on disk. After the row is gone, a failed disk delete is only logged and
     * true is still returned.
     */
    private boolean deleteFromMediaStore(final String path) {
        boolean ret = false;
        final ContentResolver contentResolver = mContext.getContentResolver();

        // sqlEscapeString quotes the path, so a quote inside it cannot break the selection.
        final int affectedRows = contentResolver
                .delete(MediaStore.Files.getContentUri(EXTERNAL),
                        MediaStore.Files.FileColumns.DATA
                                + "="
                                + DatabaseUtils.sqlEscapeString(path), null);

        if (affectedRows == SUCCESS) {
            final File media = new File(path);
            if (media.exists()) {
                final boolean deleted = media.delete();
                if (!deleted) {
                    Logger.w("fail to delete file");
                }
            }
            ret = true;
        }
        return ret;
    }

    private boolean isFolderEmpty(final String folderPath) {
        boolean ret = false;
        // Looks up the folder by path (case-insensitive), takes the _ID of its first row, then
        // counts the rows whose parent is that ID.
        final MediaStoreCursorWrapper mcp = MediaStoreQueryFactory.queryFileByPath(mContext,
                folderPath);
        if (mcp != null) {
            if (mcp.moveToFirst()) {
                final MediaStoreCursorWrapper mcf = MediaStoreQueryFactory.queryFilesInDirectory(
                        mContext, mcp.getId());
                if (mcf != null) {
                    if (mcf.getCount() == EMPTY) {
                        ret = true;
                    }
                    mcf.close();
                }
            }
            mcp.close();
        }
        return ret;
    }

    /**
     * Synchronized so that concurrent callers do not build the capability map at the same time.
     */
    private synchronized String getCapabilityDir(MediaType type) {
        String rootPath = getRoot(Storage.StorageType.INTERNAL);
        return mCapability.getPath(rootPath, type);
    }

    private String removeDupSeparator(final String target) {
        return TextUtils.isEmpty(target) ? null : new File(target).getPath();
    }

    private static boolean isExternalStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getExternalStorageDirectory() {
        return !isExternalStorageAvailable() ? null : Environment.getExternalStorageDirectory();
    }

    public static File[] getExternalFilesDirs(Context context) {
       return !isExternalStorageAvailable() ?
               null : context.getExternalFilesDirs(null);
    }

    public static boolean isApplicationExternalDir(Context context, String path) {
        if (!isExternalStorageAvailable()) {
            return false;
        }
        boolean isPath = false;
        try {
            for (File file: getExternalFilesDirs(context)) {
                // The parent of the files dir is the application's external directory.
                String existsPath = file.getParent();
                // Matches by substring: any path containing an app external folder such as
                // ".../Android/data/<package>" counts. An exception stops the loop and returns
                // what was found so far.
                if (path.contains(existsPath)) {
                   isPath = true;
                   break;
                }
            }
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
        return isPath;
    }
}
