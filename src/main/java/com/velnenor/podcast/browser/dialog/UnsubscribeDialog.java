/*
 * Confirms unsubscribing from one channel and offers a checkbox to also remove that channel's
 * downloaded episodes. newInstance stores the channel id in the arguments and can set a target
 * fragment, which must be an EpisodesFragment because onCreateDialog casts it. onCreateDialog
 * builds the checkbox, restoring its state from saved state. Pressing OK starts PodcastService
 * with a REMOVE_FEED action that carries the channel id and the checkbox state, then calls
 * onUnsubscribe on the target. onSaveInstanceState writes the checkbox state so it survives
 * recreation.
 */
package com.velnenor.podcast.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.EpisodesFragment;
import com.velnenor.podcast.feed.PodcastService;

/**
 * The UnsubscribeDialog is a dialog that enables the user to confirm unsubscribing
 * from a channel and optionally delete its downloaded episodes.
 */
public class UnsubscribeDialog extends DialogFragment {
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_DEL_DOWNLOAD = "delete_download";

    /**
     * Tag that is used to represent an UnsubscribeDialog dialog.
     */
    public static final String TAG = "UnsubscribeDialog";
    private CheckBox mDelDownload = null;

    /**
     * Call this method to instantiate a new UnsubscribeDialog.
     *
     * @param channelId channelId
     * @return a new instance of the {@link UnsubscribeDialog}.
     */
    public static UnsubscribeDialog newInstance(int channelId) {
        // With a null fragment no target is set, so pressing OK only starts the service and
        // notifies no fragment.
        return newInstance(channelId, null);
    }

    /**
     * Call this method to instantiate a new UnsubscribeDialog.
     *
     * @param channelId to unsubscribe
     * @param fragment to notify for unsubscribe
     * @return a new instance of the {@link UnsubscribeDialog}.
     */
    public static UnsubscribeDialog newInstance(int channelId, Fragment fragment) {
        UnsubscribeDialog dialogFragment = new UnsubscribeDialog();

        Bundle args = new Bundle();
        args.putInt(KEY_CHANNEL_ID, channelId);
        dialogFragment.setArguments(args);

        if (fragment != null) {
            // The request code 0 is never read back in this class; the target is only used to call
            // onUnsubscribe.
            dialogFragment.setTargetFragment(fragment, 0);
        }
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int channelId = getArguments().getInt(KEY_CHANNEL_ID);
        // The cast runs when the dialog is built, so a target that is not an EpisodesFragment
        // throws ClassCastException here, not when OK is pressed; a missing target casts to null.
        final EpisodesFragment fragment = (EpisodesFragment) getTargetFragment();
        boolean delDownload = false;

        // On first show the checkbox starts unchecked. After recreation it takes the value
        // onSaveInstanceState stored, so a box left checked before a rotation is still checked.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DEL_DOWNLOAD)) {
            delDownload = savedInstanceState.getBoolean(KEY_DEL_DOWNLOAD);
        }

        final Activity activity = getActivity();
        LinearLayout delDownloadLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams delDownloadLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int chkPadding = activity.getResources().getDimensionPixelSize(
                R.dimen.podcast_settings_dialog_padding_vertical);

        // The checkbox is kept in a field because the OK listener and onSaveInstanceState both
        // read it after this method returns.
        mDelDownload = new CheckBox(activity);
        mDelDownload.setChecked(delDownload);
        mDelDownload.setText(R.string.podcast_dialog_body_delete_dled_episodes_txt);
        // The same dimension is used for the start and end margins, so the checkbox is inset
        // equally on both sides.
        delDownloadLayoutParams.setMarginStart(chkPadding);
        delDownloadLayoutParams.setMarginEnd(chkPadding);
        delDownloadLayout.addView(mDelDownload, delDownloadLayoutParams);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.podcast_dialog_body_unsubscribe_channel_txt)
                .setView(delDownloadLayout)
                .setPositiveButton(R.string.podcast_ok_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(activity,
                                        PodcastService.class);
                                intent.setAction(
                                        "com.velnenor.podcast.action.REMOVE_FEED");
                                intent.putExtra(
                                        "com.velnenor.podcast.extra.ID",
                                        channelId);
                                // The checkbox is read at click time, so the service gets whatever
                                // state the user left it in.
                                intent.putExtra(
                                        "com.velnenor.podcast.extra.REMOVE_DOWNLOADS",
                                        mDelDownload.isChecked());

                                // The service request is sent before the fragment is notified, so
                                // onUnsubscribe runs after the removal has been requested.
                                activity.startService(intent);
                                if (fragment != null) {
                                    fragment.onUnsubscribe();
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.podcast_cancel_txt, null)
                .create();
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This writes under the same key that onCreateDialog reads from savedInstanceState to
        // restore the checkbox.
        outState.putBoolean(KEY_DEL_DOWNLOAD, mDelDownload.isChecked());
    }
}
