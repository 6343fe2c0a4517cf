package com.velnenor.podcast.settings.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.podcast.R;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;

/**
 * DialogFragment for data usage.
 */
public class DataUsageDialog extends DialogFragment {

    public static final String TAG = "data_usage_dialog";

    private static final String KEY_DISPLAY_SUB_MSG = "display_sub_msg";

    /**
     * Held only in this field, not in the arguments, so a dialog the system recreates has no
     * listener until setListener is called again.
     */
    private OnSelectListener mListener;

    /**
     * Interface definition for a callback listener DataUsageDialog.
     */
    public interface OnSelectListener {
        /**
         * Called when DataUsageDialog is closed.
         * @param accepted If tracking has been accepted.
         */
        void onResult(boolean accepted);
    }

    /**
     * Instantiate a new DataUsageDialog instance.
     * @return DataUsageDialog.
     */
    public static DataUsageDialog newInstance() {
        // 0 is never a valid resource id, so it marks "no sub message".
        return instanciate(0);
    }

    /**
     * Instantiate a new DataUsageDialog instance.
     * @param subTextResId Resource string to append
     * @return DataUsageDialog.
     */
    public static DataUsageDialog newInstance(final int subTextResId) {
        return instanciate(subTextResId);
    }

    /**
     * Set listener for DataUsageDialog.
     * @param listener Listener object for Dialog.
     */
    public void setListener(final OnSelectListener listener) {
        mListener = listener;
    }

    /**
     * Instantiates a new DataUsageDialog instance.
     * @return DataUsageDialog.
     */
    private static DataUsageDialog instanciate(final int resId) {
        final DataUsageDialog dialog = new DataUsageDialog();
        final Bundle args = new Bundle();

        // Kept in the arguments so the sub message survives the fragment being recreated.
        args.putInt(KEY_DISPLAY_SUB_MSG, resId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        final int subMsgResId = getArguments().getInt(KEY_DISPLAY_SUB_MSG);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.podcast_dialog_title_data_usage_txt);
        StringBuilder str = new StringBuilder();
        str.append(context.getString(R.string.podcast_dialog_body_data_usage_txt));
        if (subMsgResId != 0) {
            // Two separators leave a blank line between the body and the sub message.
            str.append(System.getProperty("line.separator"));
            str.append(System.getProperty("line.separator"));
            str.append(context.getString(subMsgResId));
        }
        builder.setMessage(str.toString());
        builder.setPositiveButton(R.string.podcast_accept_txt,
                createClickListener(context, true /*enableDataUsage*/));
        builder.setNegativeButton(R.string.podcast_decline_txt,
                createClickListener(context, false /*enableDataUsage*/));
        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        Context context = getActivity();
        if (context != null) {
            // Cancelling is handled like declining: tracking and data usage are both turned off,
            // and the listener gets false.
            PodcastTracker.getInstance().enableTracker(context.getApplicationContext(),
                    false /* enableDataUsage */);
            final PodcastSettings setting = new PodcastSettings(context);
            setting.enableDataUsage(false /* enableDataUsage */);
            notifyEvent(false);
        }
    }

    /**
     * Listener object for the DataUsageDialog.
     * @param context Context object.
     * @param enableDataUsage If the tracking will be enabled or not.
     */
    private DialogInterface.OnClickListener createClickListener(final Context context,
            final boolean enableDataUsage) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Uses the context captured in onCreateDialog, not getActivity() at click time.
                PodcastTracker.getInstance().enableTracker(context.getApplicationContext(),
                        enableDataUsage);
                final PodcastSettings setting = new PodcastSettings(context);
                setting.enableDataUsage(enableDataUsage);

                notifyEvent(enableDataUsage);
            }
        };
        return listener;
    }

    /**
     * Notifies the listener of the user's choice.
     * @param accepted If tracking has been accepted.
     */
    private void notifyEvent(final boolean accepted) {
        if (mListener != null) {
            mListener.onResult(accepted);
        }
    }
}
