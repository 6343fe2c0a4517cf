package com.velnenor.podcast.browser.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.podcast.R;
import com.velnenor.podcast.settings.PodcastSettings;

/**
 * The SortDialog is a dialog that enables the user to select sort type
 */
public class SortDialog extends DialogFragment {

    /**
     * Key that is used for recognizing the SortTypeId.
     */
    public static final String KEY_SORT_TYPE_ID = "sort_type_id";

    /**
     * Tag that is used to represent an SortDialog.
     */
    public static final String TAG = "sort_dialog";
    /**
     * Not kept in the arguments, so after recreation selections are saved to settings but not
     * reported until setListener is called.
     */
    private OnSelectListener mListener = null;

    /**
     * Call this method to instantiate a new SortDialog.
     *
     * @param type     sort type
     * @param listener a {@link SortDialog.OnSelectListener} to get the result.
     * @return a new instance of the {@link SortDialog}.
     */
    public static SortDialog newInstance(SortType type, OnSelectListener listener) {
        SortDialog fragment = new SortDialog();

        fragment.setListener(listener);

        Bundle args = new Bundle();
        args.putInt(KEY_SORT_TYPE_ID, type.id());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Call this method to set the listener
     *
     * @param listener a {@link SortDialog.OnSelectListener} to get the result.
     */
    public void setListener(OnSelectListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key reads 0, which maps to CHANNEL. An out-of-range id throws in fromId.
        final SortType type = SortType.fromId(getArguments().getInt(KEY_SORT_TYPE_ID));

        PodcastSettings setting = new PodcastSettings(getActivity());
        PodcastSettings.ChannelSortOrder chSort = setting.getChannelSortOrder();
        PodcastSettings.EpisodeSortOrder epSort = setting.getEpisodeSortOrder();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A click can arrive after the fragment has detached. Without an activity,
                // settings cannot be opened, so the click is ignored.
                if (getActivity() == null) {
                    return;
                }
                if (dialog instanceof AlertDialog) {
                    // whichButton is the list position. It is passed straight to fromId, so each
                    // list below must have its entries in the same order as the enum ids.
                    int len = 0;
                    if (type == SortType.CHANNEL) {
                        len = PodcastSettings.ChannelSortOrder.values().length;
                    } else {
                        len = PodcastSettings.EpisodeSortOrder.values().length;
                    }
                    // Rejects positions the enum cannot map. For example, position 3 in the
                    // episode list is dropped if EpisodeSortOrder has only 3 values.
                    if (whichButton < 0 || whichButton >= len) {
                        return;
                    }

                    PodcastSettings settings = new PodcastSettings(getActivity());
                    String sortOrder;
                    if (type == SortType.CHANNEL) {
                        PodcastSettings.ChannelSortOrder newOrder =
                                PodcastSettings.ChannelSortOrder.fromId(whichButton);
                        settings.setChannelSortOrder(newOrder);
                        sortOrder = newOrder.toSortOrderString();
                    } else {
                        PodcastSettings.EpisodeSortOrder newOrder =
                                PodcastSettings.EpisodeSortOrder.fromId(whichButton);
                        settings.setEpisodeSortOrder(newOrder);
                        sortOrder = newOrder.toSortOrderString();
                    }

                    if (mListener != null) {
                        mListener.onSelected(sortOrder);
                    }
                    // Single-choice item clicks do not close the dialog by themselves.
                    dismiss();
                }
            }
        };

        int titleId;
        int itemDefPos;
        String[] itemStrAry;

        if (type == SortType.CHANNEL) {
            titleId = R.string.podcast_option_menu_sort_channel_txt;
            itemStrAry = new String[]{
                    getActivity().getString(
                            R.string.podcast_sortmenu_date_subscribe_newest_txt),
                    getActivity().getString(
                            R.string.podcast_sortmenu_date_subscribe_oldest_txt),
                    getActivity().getString(
                            R.string.podcast_sortmenu_date_update_newest_txt),
                    getActivity().getString(
                            R.string.podcast_sortmenu_date_update_oldest_txt),
                    getActivity().getString(R.string.podcast_sortmenu_name_atoz_txt),
                    getActivity().getString(R.string.podcast_sortmenu_name_ztoa_txt)};
            // The stored order's id is used as the checked position, so it must index into
            // itemStrAry.
            itemDefPos = chSort.id();
        } else {
            titleId = R.string.podcast_option_menu_sort_episode_txt;
            itemStrAry = new String[]{
                    getActivity().getString(
                            R.string.podcast_sortmenu_date_pubrish_newest_txt),
                    getActivity().getString(
                            R.string.podcast_sortmenu_date_pubrish_oldest_txt),
                    getActivity().getString(R.string.podcast_sortmenu_episode_status_txt)};
            itemDefPos = epSort.id();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setSingleChoiceItems(itemStrAry, itemDefPos, listener);
        return builder.create();
    }

    /**
     * Interface for a callback when the selection is made.
     */
    public interface OnSelectListener {

        /**
         * Called when the selection is made in the sort dialog.
         *
         * @param sortOrder a sorting order.
         */
        void onSelected(String sortOrder);
    }

    /**
     * Type of the sorting.
     */
    public enum SortType {

        /**
         * Type to sort the channel contents.
         */
        CHANNEL,

        /**
         * Type to sort the episode contents.
         */
        EPISODE;

        /**
         * Returns the identification number of the current instance of the enum.
         */
        int id() {
            // The ordinal is the id, so reordering the constants changes which type an existing id
            // means.
            return ordinal();
        }

        /**
         * Converts the given identification number into the corresponding instance of the enum.
         *
         * @param id the identification number to be converted
         */
        static SortType fromId(int id) {
            // Throws ArrayIndexOutOfBoundsException for ids outside 0 to values().length - 1.
            return values()[id];
        }
    }
}
