/*
 * Hosts the cancel-download dialog for the episode ids in EXTRA_IDS and finishes as soon as the
 * dialog reports a result. The dialog is created only on a fresh start; after recreation it is
 * looked up by tag. Its listener is attached in onResume and removed in onPause, so results are
 * delivered only while the activity is in front. New intents update the ids in the shown dialog.
 */
package com.velnenor.podcast.browser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.browser.dialog.CancelDownloadDialog;

/**
 * This activity is dedicated to showing a dialog to the user.
 */
public class DialogActivity extends Activity {

    /**
     * Show 'cancel download' dialog.
     */
    public static final String ACTION_SHOW_CANCEL_DOWNLOADS =
            "com.velnenor.podcast.action.SHOW_CANCEL_DOWNLOADS";

    /**
     * IDs of episode.
     */
    public static final String EXTRA_IDS = "com.velnenor.podcast.extra.IDS";

    /**
     * Set by createDialog or restored by tag in onCreate. It stays null when the start intent had
     * another action.
     */
    private CancelDownloadDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            createDialog();
        } else {
            mDialog = (CancelDownloadDialog) getFragmentManager()
                    .findFragmentByTag("CancelDownloadDialog");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableListener(true);
    }

    /**
     * With no dialog, the new ids are logged as an error and dropped instead of opening a second
     * dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (mDialog == null) {
            Logger.e("The dialog has not been shown yet??");
            return;
        }
        long[] ids = intent.getLongArrayExtra(EXTRA_IDS);
        mDialog.updateArgument(ids);
    }

    @Override
    protected void onPause() {
        super.onPause();
        enableListener(false);
    }

    /**
     * Only the show-cancel-downloads action creates a dialog; under any other action the activity
     * shows nothing.
     */
    private void createDialog() {
        Intent intent = getIntent();
        if (intent.getAction().equals(ACTION_SHOW_CANCEL_DOWNLOADS)) {
            long[] ids = intent.getLongArrayExtra(EXTRA_IDS);

            mDialog = CancelDownloadDialog.newInstance(ids);
            mDialog.show(getFragmentManager(), "CancelDownloadDialog");
        }
    }

    private CancelDownloadDialog.OnSelectListener createDownloadCancelListener() {
        CancelDownloadDialog.OnSelectListener  listener =
                new CancelDownloadDialog.OnSelectListener() {

            // Accepting and declining both close the activity.
            @Override
            public void onResult(boolean accept) {
                finishActivity();
            }
        };
        return listener;
    }

    /**
     * The dialog is looked up by tag rather than through mDialog, so a dialog the framework
     * restored also gets the listener.
     */
    private void enableListener(boolean enable) {
        Fragment fragment = getFragmentManager().findFragmentByTag("CancelDownloadDialog");
        if (fragment != null) {
            CancelDownloadDialog dialog = (CancelDownloadDialog) fragment;
            if (enable) {
                dialog.setListener(createDownloadCancelListener());
            } else {
                dialog.setListener(null);
            }
        }
    }

    private void finishActivity() {
        finish();
    }
}
