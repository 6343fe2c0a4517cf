package com.velnenor.podcast.browser.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.podcast.R;
import com.velnenor.podcast.feed.PodcastService;

/**
 * The CancelDownloadDialog is a dialog that enables the user to confirm whether to cancel or not
 * cancel the downloading of the selected item(s).
 */
public class CancelDownloadDialog extends DialogFragment {

    /**
     * Present only for multi-item dialogs; its presence is what selects the multi-item message and
     * the cancel-all action.
     */
    private static final String KEY_DOWNLOAD_IDS = "download_ids";
    private static final String KEY_ITEM_ID = "item_id";

    /**
     * Tag that is used to represent an CancelDownloadDialog.
     */
    public static final String TAG = "CancelDownloadDialog";

    /**
     * Kept only in this field, not in the arguments. After the fragment is recreated it stays null
     * until setListener is called again, and events are then dropped.
     */
    private OnSelectListener mListener;

    /**
     * Set once a result has been delivered for the current showing of the dialog.
     */
    private boolean mResultSent;

    /**
     * Call this method to instantiate a new CancelDownloadDialog.
     *
     * @param itemId item id
     * @return a new instance of the {@link CancelDownloadDialog}.
     */
    public static CancelDownloadDialog newInstance(int itemId) {
        CancelDownloadDialog fragment = new CancelDownloadDialog();

        Bundle args = new Bundle();
        args.putInt(KEY_ITEM_ID, itemId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Call this method to instantiate a new CancelDownloadDialog.
     *
     * @param downloadIds download ids
     * @return a new instance of the {@link CancelDownloadDialog}.
     */
    public static CancelDownloadDialog newInstance(long[] downloadIds) {
        CancelDownloadDialog fragment = new CancelDownloadDialog();

        Bundle args = new Bundle();
        args.putLongArray(KEY_DOWNLOAD_IDS, downloadIds);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(OnSelectListener onSelectListener) {
        mListener = onSelectListener;
    }

    /**
     * Call this method to update download Ids that used by this object
     *
     * @param downloadIds download Ids
     */
    public void updateArgument(long[] downloadIds) {
        // Only works on instances from newInstance, which always set arguments. Passing ids
        // switches a single-item dialog to the cancel-all path. The new message shows only in a
        // dialog created after this call.
        getArguments().putLongArray(KEY_DOWNLOAD_IDS, downloadIds);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mResultSent = false;
        final long[] downloadIds = getArguments().getLongArray(KEY_DOWNLOAD_IDS);

        int message;
        // Any non-null array, even an empty one, counts as several items.
        if (downloadIds != null) {
            message = R.string.podcast_dialog_body_cancel_downloading_item_several_txt;
        } else {
            message = R.string.podcast_dialog_body_cancel_downloading_item_txt;
        }

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                notifyEvent(true);
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.podcast_yes_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The arguments are read when Yes is pressed, so ids that updateArgument
                        // added while the dialog showed are cancelled too.
                        doAction(getArguments().getInt(KEY_ITEM_ID),
                                getArguments().getLongArray(KEY_DOWNLOAD_IDS));
                    }
                })
                .setNegativeButton(R.string.podcast_no_txt, cancel)
                .create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every close, including after a button click. Only the first result of
        // each showing reaches the listener, so a button click is not followed by a second call.
        notifyEvent(true);
    }

    private void doAction(int itemId, long[] downloadIds) {
        if (downloadIds == null) {
            Intent intent = new Intent(getActivity(), PodcastService.class);
            intent.setAction("com.velnenor.podcast.action.CANCEL_DOWNLOAD");

            intent.putExtra("com.velnenor.podcast.extra.ID", itemId);

            getActivity().startService(intent);
        } else {
            Intent intent = new Intent(getActivity(), PodcastService.class);
            intent.setAction("com.velnenor.podcast.action.CANCEL_ALL_DOWNLOADS");
            intent.putExtra("com.velnenor.podcast.extra.IDS", downloadIds);

            getActivity().startService(intent);
        }

        // Sent after the service has been asked to cancel. The onDismiss call follows it.
        notifyEvent(false);
    }

    private void notifyEvent(boolean canceled) {
        if (mResultSent) {
            return;
        }
        mResultSent = true;
        if (mListener != null) {
            mListener.onResult(canceled);
        }
    }

    /**
     * Callback interface for selected actions of the CancelDownloadDialog.
     */
    public interface OnSelectListener {
        /**
         * Callback to notify the cancel download action result.
         *
         * @param canceled true if the dialog was dismissed without cancelling the download,
         *                 otherwise false.
         */
        void onResult(boolean canceled);
    }
}
