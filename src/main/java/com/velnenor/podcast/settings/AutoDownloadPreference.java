/*
 * Shows the auto-download choice as a list preference whose labels come from the Index enum and
 * whose stored values come from the XML entry values, matched only by position. Each bind rebuilds
 * the summary from the persisted value, and dependents are disabled only while the value at the
 * OFF position is selected.
 */
package com.velnenor.podcast.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.podcast.R;

class AutoDownloadPreference extends ListPreference {

    public AutoDownloadPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries(context);
    }

    public AutoDownloadPreference(Context context) {
        super(context);
        initEntries(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Hides dialog button
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onBindView(View view) {
        String key = getPersistedString(null);
        CharSequence[] values = getEntryValues();
        int i = 0;
        // Positions map straight to Index ordinals, so the entry values must be in the same order
        // as the enum; the loop keeps scanning after a match.
        while (i < getEntries().length) {

            if (values[i].equals(key)) {
                switch (Index.values()[i]) {
                    case LATEST_EPISODE:
                        setSummary(view.getResources().getString(
                                R.string.podcast_settings_auto_download_sub_singular_txt));
                        break;
                    case LATEST_TWO_EPISODES:
                    case LATEST_THREE_EPISODES:
                        // Two and three episodes share one plural string formatted with i + 1, so
                        // index 1 shows 2 and index 2 shows 3.
                        setSummary(view.getResources().getString(
                                R.string.podcast_settings_auto_download_sub_plural_txt,
                                i + 1));
                        break;
                    case OFF:
                        setSummary(getEntries()[i]);
                        break;
                    default:
                        break;
                }
            }
            i++;
        }

        super.onBindView(view);
    }

    /*
     * Disables the dependent preferences when auto download is "OFF",
     * without changing their values.
     */
    @Override
    public boolean shouldDisableDependents() {
        // A value missing from the entry values gives -1, which never equals OFF's ordinal 3, so
        // dependents stay enabled.
        return findIndexOfValue(getValue()) == Index.OFF.ordinal();
    }

    void notifyStatusChanged() {
        // Refreshes this row, then pushes the current disable state to every preference that
        // depends on this one.
        notifyChanged();
        notifyDependencyChange(shouldDisableDependents());
    }

    private void initEntries(Context context) {
        Resources res = context.getResources();
        String[] entries = new String[Index.values().length];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = res.getString(Index.values()[i].mRscId);
        }
        setEntries(entries);
    }

    /**
     * Ordinal order doubles as the entry index, so reordering constants changes which stored value
     * each label and summary belongs to.
     */
    private enum Index {
        LATEST_EPISODE(R.string.podcast_settings_autodl_one_txt),
        LATEST_TWO_EPISODES(R.string.podcast_settings_autodl_two_txt),
        LATEST_THREE_EPISODES(R.string.podcast_settings_autodl_three_txt),
        OFF(R.string.podcast_settings_auto_download_sub_2_txt);

        private int mRscId;

        private Index(int rsc) {
            mRscId = rsc;
        }
    }

}
