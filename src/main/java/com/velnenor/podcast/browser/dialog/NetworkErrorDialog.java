package com.velnenor.podcast.browser.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.podcast.R;

/**
 * The NetworkErrorDialog is a dialog that enables the user to retry networking.
 */
public class NetworkErrorDialog extends DialogFragment {

    /**
     * Tag that is used to represent an NetworkErrorDialog.
     */
    public static final String TAG = "network_error_dialog";

    /**
     * Set only through newInstance or setListener and never stored in arguments, so it is null
     * after recreation until set again.
     */
    private IListener mListener;

    /**
     * Called by client who wants to know the user's choice mainly for giving a
     * second try because of network error.
     */
    public interface IListener {

        /**
         * Called when the dialog is canceled.
         */
        void onCancel();

        /**
         * Called when the button of the dialog is clicked.
         *
         * @param retried true if user chooses to give a second try, false otherwise
         */
        void onClick(boolean retried);
    }

    /**
     * Call this method to instantiate a new NetworkErrorDialog.
     *
     * @param listener {@link NetworkErrorDialog.IListener} for callback, can be null
     * @return a new instance of the {@link NetworkErrorDialog}.
     */
    public static NetworkErrorDialog newInstance(IListener listener) {
        NetworkErrorDialog fragment = new NetworkErrorDialog();
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Call this method to set a listener to receive callback.
     *
     * @param listener the call back.
     */
    public void setListener(IListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.podcast_dialog_title_network_unavailable_txt)
                .setMessage(R.string.podcast_dialog_body_network_unavailable_txt)
                .setPositiveButton(R.string.podcast_retry_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                notifyResult(true);
                            }
                        })
                .setNegativeButton(R.string.podcast_cancel_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                notifyResult(false);
                            }
                        })
                .create();
        return dialog;
    }

    /**
     * Fires only for back presses or touches outside the dialog. The Cancel button reports
     * onClick(false) instead, so the two paths never overlap.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    /**
     * A null listener is allowed, as documented on newInstance. Clicks are then ignored.
     */
    private void notifyResult(boolean retried) {
        if (mListener != null) {
            mListener.onClick(retried);
        }
    }
}
