package com.velnenor.podcast.opml;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.device.FileUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Finds the opml files in the external storage and reports
 * the ones that are new or updated.
 */
public class ObserverService extends Service {

    public static final String EXTRA_OPML_RESULT_RECEIVER = "extra_opml_result_receiver";

    private OpmlUpdater mUpdater;

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        public ObserverService getService() {
            return ObserverService.this;
        }
    }

    public ObserverService() {
        // The service is handed over as the context; OpmlUpdater only stores it and asks for the
        // content resolver later.
        mUpdater = new OpmlUpdater(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start requests do no work; the scan runs only from onBind().
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Any later insertFiles() call fails inside its own catch.
        mUpdater = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The scan runs synchronously on the main thread, and the system calls onBind() only once
        // for equal intents, so later binds reuse the binder without scanning.
        startObserve(intent);
        return mBinder;
    }

    /**
     * This insert the file into content provider one by one.
     * @param list (List<OpmlFile>)
     */
    public void insertFiles(List<OpmlFile> list) {
        // One failed insert stops the remaining ones; rows already inserted stay.
        try {
            for (OpmlFile file : list) {
                mUpdater.insertFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bundle parcelResult(FindResult result) {
        Bundle b = new Bundle();
        b.putParcelable(FindResult.EXTRA_OPML_FIND_RESULT, result);
        return b;
    }

    /**
     * This starts to check if there're any new or modified opml files.
     * @param intent
     */
    private void startObserve(Intent intent) {
        ResultReceiver receiver =
                (ResultReceiver) intent
                .getParcelableExtra(EXTRA_OPML_RESULT_RECEIVER);
        // Without a receiver nothing is scanned and nothing is sent.
        if (receiver != null) {
            FileFinder finder = new FileFinder(getApplicationContext(),
                    FileUtils.getExternalStorageDirectory());
            FindResult result = finder.queryFiles();
            if (result.getStatus() == FindResult.STATUS.SUCCEED) {
                List<OpmlFile> files = result.getFiles();
                /*
                 * update the list by:
                 * 1.  delete the file that hasn't been changed.
                 * 2.  the file has been updated - need import again.
                 */
                for (Iterator<OpmlFile> iterator = files.iterator();
                        iterator.hasNext();) {
                    OpmlFile file = iterator.next();
                    // Each importStatus() call reads the whole opml table, so a file that is not
                    // IMPORTED costs two full reads.
                    if (mUpdater.importStatus(file) == OpmlUpdater.STATUS.IMPORTED) {
                        Logger.d(this.getClass().getName()
                                + file.getPath() + " is existing");
                        iterator.remove();
                    } else if (mUpdater.importStatus(file) == OpmlUpdater.STATUS.UPDATED) {
                        // The old row is removed and the file stays in the list, so a later insert
                        // leaves a single row for that path.
                        mUpdater.deleteFileByUri(file.getPath());
                        Logger.d(this.getClass().getName()
                                + file.getPath() + " is updated");
                    }
                }

                if (files.isEmpty()) {
                    // When every file is already imported, callers get NOT_FOUND instead of an
                    // empty SUCCEED.
                    result.updateStatus(FindResult.STATUS.NOT_FOUND);
                }
            }
            receiver.send(result.getStatus().getValue(), parcelResult(result));
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
}
