/*
 * Shows the auto-refresh interval as a list preference with four labels fixed in code, paired by
 * position with the stored values from the XML entry values. Each bind sets the summary to the
 * label of the persisted value.
 */
package com.velnenor.podcast.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.podcast.R;

class AutoUpdatePreference extends ListPreference {

    public AutoUpdatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries(context);
    }

    public AutoUpdatePreference(Context context) {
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
        // Stops at the first match; a missing or null persisted value leaves the summary as it
        // was.
        for (int i = 0; i < getEntries().length; i++) {
            if (values[i].equals(key)) {
                setSummary(getEntries()[i]);
                break;
            }
        }
        super.onBindView(view);
    }

    void notifyStatusChanged() {
        notifyChanged();
        // Dependents follow the inherited shouldDisableDependents rule, since this class does not
        // override it.
        notifyDependencyChange(shouldDisableDependents());
    }

    private void initEntries(Context context) {
        Resources res = context.getResources();
        // The order of these labels must match the order of the XML entry values, since only
        // position links them.
        String[] entries = {
                res.getString(R.string.podcast_settings_autorefresh_daily_txt),
                res.getString(R.string.podcast_settings_autorefresh_every3days_txt),
                res.getString(R.string.podcast_settings_autorefresh_weeky_txt),
                res.getString(R.string.podcast_settings_autorefresh_manual_txt), };
        setEntries(entries);
    }

}
