/*
 * Lets the user pick how many downloaded episodes to keep, in a dialog with no buttons whose rows
 * are greyed out when they clash with the current auto-download setting. Stored values come from
 * the XML entryValues attribute and labels from ENTRY_STR_IDS, linked only by position. The
 * superclass inflates the dialog view, then the list inside it gets a message header, a divider
 * header and an adapter with a single-choice row layout; a row click persists the value and closes
 * the dialog. PodcastSettings supplies the auto-download value for the enable check and adjusts
 * the keep setting when the dependency becomes enabled.
 */
package com.velnenor.podcast.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.podcast.R;
import com.velnenor.podcast.utils.SystemResources;

import java.util.Arrays;
import java.util.List;

class KeepEpisodesPreference extends DialogPreference {

    /**
     * Labels in row order; the label at index i stands for the stored value at index i of
     * mEntryValues.
     */
    static final int[] ENTRY_STR_IDS = {
        R.string.podcast_settings_autodl_all_txt,
        R.string.podcast_mypodcast_divider_dl_complete_notwatched_txt,
        R.string.podcast_settings_autodl_one_txt,
        R.string.podcast_settings_autodl_two_txt,
        R.string.podcast_settings_autodl_three_txt,
        R.string.podcast_settings_autodl_five_txt,
        R.string.podcast_settings_autodl_ten_txt
    };

    /**
     * Per-row auto-download ids that disable the row: with TWO selected, row 2 (one episode) is
     * disabled; with THREE, rows 2 and 3 are. Rows past the end, such as row 6, are always
     * enabled, and null items are skipped.
     */
    static final Integer[][] DISABLE_ENTRIES = {
        { null },
        { null },
        { Integer.valueOf(PodcastSettings.AutoDownload.TWO.id()),
          Integer.valueOf(PodcastSettings.AutoDownload.THREE.id()) },
        { Integer.valueOf(PodcastSettings.AutoDownload.THREE.id()) },
        { null },
        { null }
    };

    private CharSequence[] mEntryValues;
    private PodcastSettings mSetting;

    public KeepEpisodesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        int[] attrsArray = {
                android.R.attr.entryValues
        };

        // Reads only android:entryValues from the XML attributes, and the typed array is recycled
        // right after the text array is copied out.
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        mEntryValues = ta.getTextArray(0);
        ta.recycle();

        mSetting = new PodcastSettings(context);
    }

    /**
     * Persists the entry value at the given index.
     *
     * @param index index into the entry values
     */
    public void setValueIndex(int index) {
        // Throws if index falls outside mEntryValues; setValue then skips an empty or unchanged
        // value.
        setValue(mEntryValues[index].toString());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Hides buttons
        builder.setPositiveButton(null, null);
        // With both buttons gone, the item click listener is the only way to choose, and it
        // dismisses the dialog itself.
        builder.setNegativeButton(null, null);
    }

    @Override
    protected View onCreateDialogView() {
        View ret = super.onCreateDialogView();
        // The inflated layout must contain the keep-episodes list view, or buildCustomView leaves
        // the view untouched.
        buildCustomView(ret);
        return ret;
    }

    @Override
    protected void onBindView(View view) {
        CharSequence[] entries = getEntries();
        String key = getPersistedString(null);

        for (int i = 0; i < entries.length; i++) {
            // Matches the persisted value against the XML values and shows the label at the same
            // index; no match leaves the summary unchanged.
            if (getEntryValues()[i].equals(key)) {
                setSummary(entries[i]);
                break;
            }
        }
        super.onBindView(view);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        // Nothing is adjusted when the dependency disables this preference, so the stored value is
        // kept as is.
        if (!disableDependent) {
            /* Adjust keep episode setting according to auto-download setting. */
            mSetting.adjustKeepEpisodes();
        }
    }

    void notifyStatusChanged() {
        notifyChanged();
        notifyDependencyChange(shouldDisableDependents());
    }

    private void buildCustomView(View view) {
        ListView list = (ListView)view.findViewById(R.id.settings_dialog_keep_episodes_listview);
        if (list == null) {
            return;
        }
        final Context context = getContext();
        // The list's own padding is saved and then moved: rows take the start and end padding and
        // the list keeps only top and bottom, so headers span the full width while row text stays
        // inset.
        final int pl = list.getPaddingStart();
        final int pr = list.getPaddingEnd();
        final int pt = list.getPaddingTop();
        final int pb = list.getPaddingBottom();

        TextView message = new TextView(context, null, android.R.attr.textAppearance);
        ImageView headerDivider = new ImageView(context);
        int padding = context.getResources()
                .getDimensionPixelSize(R.dimen.podcast_settings_dialog_padding_vertical);
        int messagePadding = context.getResources()
                .getDimensionPixelSize(R.dimen.podcast_settings_dialog_message_padding_horizontal);
        message.setText(R.string.podcast_dialog_body_manual_download_txt);
        message.setPaddingRelative(pl + messagePadding, padding, pr + messagePadding, padding);
        headerDivider.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable divider = list.getDivider();
        if (divider != null) {
            // A new drawable from the constant state gives the header its own instance instead of
            // sharing the list's divider.
            headerDivider.setImageDrawable(divider.getConstantState().newDrawable());
        }

        // Both headers are added as non-selectable, so they take list positions 0 and 1 but cannot
        // be clicked.
        list.addHeaderView(message, null, false);
        list.addHeaderView(headerDivider, null, false);

        final int pos = getValueIndex();
        final int headerCount = list.getHeaderViewsCount();

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
                SystemResources.getSelectDialogSingleChoiceLayout(getContext().getResources()),
                getEntries()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view != null) {
                    view.setPaddingRelative(pl, view.getPaddingTop(),
                            pr, view.getPaddingBottom());

                    // Disabled rows are greyed out here and made unclickable by isEnabled below.
                    boolean enable = isEntryEnabled(position);
                    view.setEnabled(enable);
                }
                return view;
            }

            @Override
            public boolean isEnabled(final int position) {
                return isEntryEnabled(position);
            }
        };
        list.setAdapter(adapter);
        // List positions count headers, so with two headers a stored value at index 3 is checked
        // at position 5.
        list.setItemChecked(pos + headerCount, true);
        list.setSelection(pos + headerCount);
        list.setItemsCanFocus(true);
        list.setOnItemClickListener(createItemClickListener());
        list.setPaddingRelative(0, pt, 0, pb);
        list.setHeaderDividersEnabled(false);
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        final AdapterView.OnItemClickListener ret = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (parent != null && parent instanceof ListView) {
                    ListView list = (ListView) parent;
                    // Subtracting the header count turns a list position back into an index into
                    // mEntryValues; findValue returns null for anything out of range.
                    int index = pos - list.getHeaderViewsCount();
                    final String val = findValue(index);
                    if (val != null && !TextUtils.isEmpty(val)) {
                        setValue(val);
                    }
                }

                // The dialog is dismissed after every click, even when no value was stored.
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        return ret;
    }

    private CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    private CharSequence[] getEntries() {
        // Labels are rebuilt from resources on each call rather than cached.
        Resources res = getContext().getResources();
        String[] entries = new String[ENTRY_STR_IDS.length];

        for (int i = 0; i < ENTRY_STR_IDS.length; i++) {
            entries[i] = res.getString(ENTRY_STR_IDS[i]);
        }
        return entries;
    }

    private boolean isEntryEnabled(int pos) {
        final Integer[][] disableEntries = DISABLE_ENTRIES;
        if (pos >= 0 && pos < disableEntries.length) {
            PodcastSettings.AutoDownload download = mSetting.getAutoDownload();
            final Integer[] disables = disableEntries[pos];
            // Compares each listed id with the current auto-download id, and a single match
            // disables the row.
            for (Integer disable: disables) {
                if (disable == null) {
                    continue;
                }

                if (disable.intValue() == download.id()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private void setValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        String current = getValue();
        // Persists only a changed value, then notifyChanged makes the row rebind and refresh its
        // summary.
        if (!value.equals(current)) {
            persistString(value);
            notifyChanged();
        }
    }

    private String getValue() {
        return getPersistedString(null);
    }

    private int getValueIndex() {
        String value = getValue();
        final List<CharSequence> valueList = Arrays.asList(getEntryValues());
        // A missing or null persisted value falls back to index 0, so the first row is checked.
        return valueList.contains(value) ? valueList.indexOf(value) : 0;
    }

    private String findValue(int index) {
        if (mEntryValues == null || mEntryValues.length == 0
                || (index < 0) || (index >= mEntryValues.length)) {
            return null;
        }
        return mEntryValues[index].toString();
    }

}
