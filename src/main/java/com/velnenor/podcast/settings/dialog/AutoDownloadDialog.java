/*
 * Lets the user choose how many episodes to download automatically (one, two, three or off) and
 * whether mobile data may be used. The choice is shown as a single-choice list wrapped in header
 * and footer rows. The starting choice comes from PodcastSettings, or from saved instance state
 * after re-creation. A list position becomes an AutoDownload value through ListItem once the
 * header count is subtracted. OK stores the choice, clears the init-required flag and starts
 * PodcastUpdateService with START_AUTO_DOWNLOAD; cancelling does the same without storing a
 * choice.
 */
package com.velnenor.podcast.settings.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.podcast.R;
import com.velnenor.podcast.device.ConnectivityChecker;
import com.velnenor.podcast.feed.PodcastUpdateService;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.settings.PodcastSettings.AutoDownload;
import com.velnenor.podcast.utils.SystemResources;

/**
 * Auto download setting dialog.
 */
public class AutoDownloadDialog extends DialogFragment {

    private static final String KEY_AUTO_DOWNLOAD_TYPE = "auto_download_type";
    private static final String KEY_USE_MOBILE = "use_mobile";
    public static final String TAG = "auto_download_dialog";

    /**
     * Set in buildCustomView during onCreateDialog; onSaveInstanceState and
     * updateMobileUsageEnableState read it without a null check, so they rely on the dialog having
     * been built.
     */
    private ListView mList = null;
    /**
     * Null on devices without mobile networking, in which case the mobile flag is neither saved
     * nor stored.
     */
    private CheckBox mUseMobile = null;

    /**
     * Auto download setting dialog builder.
     * @return AutoDownloadDialog Auto download setting dialog.
     */
    public static AutoDownloadDialog newInstance() {
        return new AutoDownloadDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.podcast_dialog_title_download_settings_txt);
        builder.setView(buildCustomView(savedInstanceState));
        builder.setPositiveButton(R.string.podcast_ok_txt, createClickListener());
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Turns the ListView position into a row index. With two headers, position 4 gives index
        // 2, which is THREE.
        final int checkedPos = mList.getCheckedItemPosition() - mList.getHeaderViewsCount();
        // Saves the AutoDownload id rather than the row index, and buildCustomView maps it back
        // through ListItem.getType(int).
        outState.putInt(KEY_AUTO_DOWNLOAD_TYPE, ListItem.getTypeFromPos(checkedPos).id());
        if (mUseMobile != null) {
            outState.putBoolean(KEY_USE_MOBILE, mUseMobile.isChecked());
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        Context context = getActivity();
        if (context != null) {
            PodcastSettings setting = new PodcastSettings(context);
            // Cancelling still clears the init flag and starts the download service, leaving the
            // stored choice unchanged.
            setting.setInitAutoDownloadRequired(false);

            Intent intent = new Intent(context, PodcastUpdateService.class);
            intent.setAction("com.velnenor.podcast.action.START_AUTO_DOWNLOAD");
            context.startService(intent);
        }
    }

    /**
     * Builds custom dialog view.
     * @param savedInstanceState If the fragment is being re-created from a previous
     *                           saved state, this is the state.
     * @return The custom view.
     */
    @SuppressLint("InflateParams")
    private View buildCustomView(final Bundle savedInstanceState) {
        final Context context = getActivity();

        PodcastSettings setting = new PodcastSettings(context);
        // Row index of the stored type; ListItem.getType falls back to ONE when no row matches.
        int defPos = ListItem.getType(setting.getAutoDownload()).id();
        boolean defUseMobile = setting.getMobileUsageForAutoDownload();

        if (savedInstanceState != null) {
            // Values from a re-created dialog take priority over the stored settings, so an
            // unconfirmed choice survives rotation.
            if (savedInstanceState.containsKey(KEY_AUTO_DOWNLOAD_TYPE)) {
                defPos = ListItem
                        .getType(savedInstanceState.getInt(KEY_AUTO_DOWNLOAD_TYPE)).id();
            }
            if (savedInstanceState.containsKey(KEY_USE_MOBILE)) {
                defUseMobile = savedInstanceState.getBoolean(KEY_USE_MOBILE);
            }
        }

        final View view = getActivity().getLayoutInflater()
                .inflate(R.layout.podcast_settings_dialog_auto_download, null);
        final String[] items = ListItem.getStrAry(context.getResources());

        mList = (ListView) view.findViewById(R.id.settings_dialog_auto_download_listview);

        final TextView message =
                new TextView(context, null, android.R.attr.textAppearance);
        final ImageView headerDivider = new ImageView(context);
        final ImageView footerDivider = new ImageView(context);
        final LinearLayout useMobileLayout = new LinearLayout(context);
        final TextView label = new TextView(context, null,
                android.R.attr.textAppearance);

        // The list's own padding is captured before the list is reset to zero side padding below.
        // It is then reapplied to the message, the label and each item row, so they line up while
        // the dividers span the full width.
        final int pl = mList.getPaddingStart();
        final int pr = mList.getPaddingEnd();
        final int pt = mList.getPaddingTop();
        final int pb = mList.getPaddingBottom();
        final int pv = context.getResources().getDimensionPixelSize(
                R.dimen.podcast_settings_dialog_padding_vertical);
        final int chkPadding = context.getResources().getDimensionPixelSize(
                R.dimen.podcast_settings_dialog_checkbox_padding_horizontal);
        final int messagePadding = context.getResources().getDimensionPixelSize(
                R.dimen.podcast_settings_dialog_message_padding_horizontal);

        // Message
        message.setText(R.string.podcast_dialog_body_download_settings_txt);
        message.setPaddingRelative(pl + messagePadding, pv, pr + messagePadding, pv);

        // Divider of header
        headerDivider.setScaleType(ImageView.ScaleType.FIT_XY);
        // Each divider gets its own drawable built from the list divider's constant state instead
        // of sharing the list's instance.
        headerDivider.setImageDrawable(mList.getDivider().getConstantState().newDrawable());

        // Divider of footer
        footerDivider.setScaleType(ImageView.ScaleType.FIT_XY);
        footerDivider.setImageDrawable(mList.getDivider().getConstantState().newDrawable());

        // Use mobile network check box
        if (ConnectivityChecker.isMobileNetworkSupported(context)) {
            mUseMobile = new CheckBox(context);
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            useMobileLayout.addView(mUseMobile, layoutParams /*params*/);
            mUseMobile.setText(R.string.podcast_settings_mobile_network_usage_sub_txt);
            mUseMobile.setFocusable(true);
            mUseMobile.setChecked(defUseMobile);
            mUseMobile.setPaddingRelative(0, pv, 0, pv);
            // The same params object was passed to addView, so margins set afterwards still take
            // effect at layout.
            layoutParams.setMarginStart(chkPadding);
            layoutParams.setMarginEnd(chkPadding);
        }

        // Note setting later.
        label.setText(R.string.podcast_note_setting_later_txt);
        label.setPaddingRelative(pl + messagePadding, label.getPaddingTop(),
                pr + messagePadding, pv);

        // Two headers are added, message then divider, and every position conversion in this class
        // subtracts getHeaderViewsCount to skip them.
        mList.addHeaderView(message, null /*data*/, false);
        mList.addHeaderView(headerDivider, null, false);
        mList.addFooterView(footerDivider, null, false);
        // No header or footer is selectable, so only the item rows can become the checked row.
        mList.addFooterView(useMobileLayout, null, false);
        mList.addFooterView(label, null, false);

        // Uses the system single-choice row layout, overriding only its horizontal padding with
        // the list's original padding.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                SystemResources.getSelectDialogSingleChoiceLayout(getResources()),
                items) {

            @Override
            public View getView(final int position, final View convertView,
                    final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                if (view != null) {
                    view.setPaddingRelative(pl, view.getPaddingTop(), pr,
                            view.getPaddingBottom());
                }
                return view;
            }
        };

        mList.setAdapter(adapter);
        // The item is checked after headers and adapter are set, so the index must be offset by
        // the header count, for example 2 + 3 = 5 for OFF.
        mList.setItemChecked(mList.getHeaderViewsCount() + defPos, true);
        mList.setItemsCanFocus(true);
        mList.setOnItemClickListener(createItemClickListener());
        // Removes side padding from the list itself; the rows get it back from getView and the
        // explicit paddings above.
        mList.setPaddingRelative(0, pt, 0, pb);
        mList.setHeaderDividersEnabled(false);
        mList.setFooterDividersEnabled(false);

        // Sets the checkbox's initial enabled state from the row just checked.
        updateMobileUsageEnableState();
        return view;
    }

    /**
     * Listener for the positive button; stores the selected settings.
     */
    private DialogInterface.OnClickListener createClickListener() {
        DialogInterface.OnClickListener ret = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Context context = getActivity();
                if (context != null && mList != null) {
                    // If no row is checked, the position is -1, so with two headers pos is -3, and
                    // getTypeFromPos maps any negative value to NONE.
                    final int pos = mList.getCheckedItemPosition() - mList.getHeaderViewsCount();
                    final AutoDownload type = ListItem.getTypeFromPos(pos);

                    PodcastSettings setting = new PodcastSettings(context);
                    setting.setInitAutoDownloadRequired(false);
                    setting.setAutoDownload(type);
                    setting.adjustKeepEpisodes();

                    // The checkbox state is stored whenever it exists, even when it is disabled
                    // because off is selected.
                    if (mUseMobile != null) {
                        setting.setMobileUsageForAutoDownload(mUseMobile.isChecked());
                    }

                    Intent intent = new Intent(context, PodcastUpdateService.class);
                    intent.setAction("com.velnenor.podcast.action.START_AUTO_DOWNLOAD");
                    context.startService(intent);
                }
            }
        };
        return ret;
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        AdapterView.OnItemClickListener ret = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int pos, final long id) {
                // ListView updates its checked row before calling this listener, so the refresh
                // sees the new choice.
                updateMobileUsageEnableState();
            }
        };
        return ret;
    }

    /**
     * Disables the mobile checkbox while off is checked and enables it for any download count; it
     * does nothing when the checkbox was never created.
     */
    private void updateMobileUsageEnableState() {
        if (mUseMobile != null) {
            final int checkedPos = mList.getCheckedItemPosition() - mList.getHeaderViewsCount();
            final AutoDownload type = ListItem.getTypeFromPos(checkedPos);
            if (type == AutoDownload.NONE) {
                mUseMobile.setEnabled(false);
            } else {
                mUseMobile.setEnabled(true);
            }
        }
    }

    /**
     * Auto download ListView items.
     */
    enum ListItem {
        /**
         * Declaration order is the row order: ordinal, getStrAry and getTypeFromPos all assume row
         * index equals ordinal, with OFF last.
         */
        ONE(AutoDownload.ONE, R.string.podcast_settings_autodl_one_txt),
        TWO(AutoDownload.TWO, R.string.podcast_settings_autodl_two_txt),
        THREE(AutoDownload.THREE, R.string.podcast_settings_autodl_three_txt),
        OFF(AutoDownload.NONE, R.string.podcast_settings_autorefresh_off_txt);

        // ListView item data.
        private AutoDownload mType; // Setting value.
        private int mStrRes; // String resource of ListView.

        /**
         * Constructor.
         * @param type Setting value.
         * @param strRes String resource of ListView.
         */
        ListItem(final AutoDownload type, final int strRes) {
            this.mType = type;
            this.mStrRes = strRes;
        }

        /**
         * Gets ID.
         * @return ID.
         */
        int id() {
            // Returns the row index, which is not the AutoDownload id held in mType.
            return ordinal();
        }

        /**
         * Gets AutoDownload.
         * @return AutoDownload
         */
        AutoDownload getType() {
            return mType;
        }

        /**
         * Gets ListItem from AutoDownload.
         * @param auto AutoDownload
         * @return ListItem
         */
        static ListItem getType(final AutoDownload auto) {
            return getType(auto.id());
        }

        /**
         * Gets ListItem.
         * @param autoDownloadId autoDownload ID.
         * @return ListItem
         */
        static ListItem getType(final int autoDownloadId) {
            // Searches by AutoDownload id and returns the first match, or ONE when none matches.
            ListItem ret = ONE;
            for (ListItem item : ListItem.values()) {
                if (item.mType.id() == autoDownloadId) {
                    ret = item;
                    break;
                }
            }
            return ret;
        }

        /**
         * Gets text array of ListView items.
         * @param res resource.
         * @return text array.
         */
        static String[] getStrAry(final Resources res) {
            // Listed in declaration order so that text index and ordinal agree.
            String[] ret = {
                res.getString(ONE.mStrRes), res.getString(TWO.mStrRes),
                res.getString(THREE.mStrRes), res.getString(OFF.mStrRes)
            };
            return ret;
        }

        /**
         * Gets AutoDownload.
         * @param pos ListItem pos.
         * @return AutoDownload.
         */
        static AutoDownload getTypeFromPos(final int pos) {
            // Any negative index means off; a non-negative index must be below the number of
            // values.
            return (pos < 0) ? ListItem.OFF.mType : ListItem.values()[pos].mType;
        }
    }
}
