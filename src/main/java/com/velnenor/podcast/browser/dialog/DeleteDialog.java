/*
 * Asks the user to confirm deleting one file and, once they confirm, deletes it off the main
 * thread and reports the outcome in a toast. The path goes from newInstance into the fragment
 * arguments, and onCreateDialog captures it for the positive button. That button passes the path
 * to a DeleteAsyncTask built on the hosting activity. The task deletes the file in doInBackground,
 * then shows a short toast on success or a long one on failure in onPostExecute.
 */
package com.velnenor.podcast.browser.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.velnenor.podcast.R;
import com.velnenor.podcast.device.FileUtils;

/**
 * The DeleteDialog is a dialog that enables the user to confirm deletion
 * of the selected item.
 */
public class DeleteDialog extends DialogFragment {
    private static final String KEY_PATH = "path";

    /**
     * Tag that is used to represent an DeleteDialog dialog.
     */
    public static final String TAG = "DeleteDialog";

    /**
     * Call this method to instantiate a new DeleteDialog.
     *
     * @param path file path
     * @return a new instance of the {@link DeleteDialog}.
     */
    public static DeleteDialog newInstance(String path) {
        DeleteDialog fragment = new DeleteDialog();

        // The path is kept in the arguments rather than in a field so that it survives the
        // fragment being recreated, because onCreateDialog reads it back from there.
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String path = getArguments().getString(KEY_PATH);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.podcast_dialog_body_delete_item_txt)
                .setPositiveButton(R.string.podcast_delete_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {

                                // The task is built when the button is pressed, so it gets the
                                // activity hosting the dialog at that moment; a null activity
                                // makes the constructor throw IllegalArgumentException.
                                AsyncTask<Object, Void, Boolean> deleteAsyncTask =
                                        new DeleteAsyncTask(getActivity());

                                // The path is the task's only parameter, and doInBackground reads
                                // it back as values[0] cast to String.
                                deleteAsyncTask.execute(path);
                            }
                        }
                )
                .setNegativeButton(R.string.podcast_cancel_txt, null)
                .create();

        return dialog;
    }

    private static class DeleteAsyncTask extends AsyncTask<Object, Void, Boolean> {
        private final Context mContext;

        public DeleteAsyncTask(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Object... values) {
            String path = (String) values[0];

            FileUtils fileUtils = new FileUtils(mContext);

            // The result of deleteFile is handed to onPostExecute on the main thread, where it
            // picks which toast to show.
            return fileUtils.deleteFile(path);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // A null result throws instead of being read as a failure.
            if (isSuccess == null) {
                throw new IllegalArgumentException("isSuccess = null");
            }

            if (isSuccess) {
                Toast.makeText(mContext, R.string.podcast_toast_deletion_completion_txt,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.podcast_toast_deletion_fail_txt,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
