/*
 * Shows a yes/no dialog asking whether to import OPML files and reports the answer through an
 * OnClickListener set with setListener. The positive button reports YES, the negative button
 * reports NEVER, and closing the dialog by any means reports DISMISS from onDismiss.
 */
package com.velnenor.podcast.opml;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.podcast.R;

public class ImportConfirmDialog extends DialogFragment {

    public static final String TAG = "OpmlImportConfirmDialog";

    public enum CLICKED {
        YES,
        NEVER,
        DISMISS
    }

    public interface OnClickListener {
        void onClick(CLICKED clicked);
    }

    /**
     * Held only in this field, not in the fragment's arguments, so an instance the system rebuilds
     * has no listener and its events are dropped by the null checks.
     */
    private OnClickListener mListener;

    public static ImportConfirmDialog newInstance() {
        return new ImportConfirmDialog();
    }

    public void setListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.podcast_dialog_title_import_confirm_txt)
                .setMessage(R.string.podcast_dialog_body_import_confirm_txt)
                .setPositiveButton(R.string.podcast_dialog_button_yes_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        callbackEvent(CLICKED.YES);
                    }})
                .setNegativeButton(R.string.podcast_dialog_button_no_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        callbackEvent(CLICKED.NEVER);
                    }})
                .create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Button clicks also close the dialog, so a listener can get DISMISS right after YES or
        // NEVER and must tell the two apart.
        if (mListener != null) {
            mListener.onClick(CLICKED.DISMISS);
        }
    }

    private void callbackEvent(CLICKED clicked) {
        if (mListener != null) {
            mListener.onClick(clicked);
        }
    }
}
