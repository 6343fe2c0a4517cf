package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.MediaFileUtil;
import com.velnenor.picnic.util.ThreadUtil;

import java.io.File;

/**
 * Implements cleaning of files in a directory.
 */
class FileCleaner implements Runnable {
    /** The underlying clean target. */
    private final CleanTarget mCleanTarget;
    /** The directory to clean. */
    private final File mDirectory;

    /**
     * Creates a new cleaner.
     * @param ct the cleaner target.
     * @param directory the directory to clean.
     */
    public FileCleaner(CleanTarget ct, File directory) {
        mCleanTarget = ct;
        mDirectory = directory;
    }

	@Override
    public void run() {
        ThreadUtil.setAsBackgroundThread();

        // listFiles returns null for a missing or unreadable directory; then beginClean is never
        // called.
        final File[] files = mDirectory.listFiles();

	    // endClean is called only after a successful beginClean, and the finally block guarantees
	    // it even if a deletion throws.
	    if (files != null && mCleanTarget.beginClean()) {
	        try {
	            clean(files);
	        } finally {
		        mCleanTarget.endClean();
	        }
	    }

        // Undoes the background setting made at the start of run.
        ThreadUtil.setAsForegroundThread();
	}

	/**
	 * Clean all files in the clean folder.
	 * Leaves the nomedia file.
	 * @param files the files to clean.
	 */
	private void clean(File[] files) {
	    for (File f : files) {
	        // The nomedia file is always kept. Every other file is deleted only if the target
	        // allows it.
	        if (!MediaFileUtil.isNoMediaFile(f) && mCleanTarget.canClean(f)) {
	            PicnicIO.deleteFile(f.getAbsolutePath());
	        }
	    }
    }

    /**
     * Interface describing a clean target.
     */
    public interface CleanTarget {
        /**
         * Queries the clean target for permission to clean.
         * @return true if cleaning is allowed at this time, false otherwise.
         */
        boolean beginClean();

        /**
         * Called when the clean target is finished cleaning.
         */
        void endClean();

        /**
         * Queries if the provided file may be cleaned,
         * @param f the file to query.
         * @return true if the file may be cleaned, false otherwise.
         */
        boolean canClean(File f);
    }
}
