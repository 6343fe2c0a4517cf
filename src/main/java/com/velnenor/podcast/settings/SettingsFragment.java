/*
 * Shows the podcast preference screen and keeps its rows in step with the values stored by
 * PodcastSettings. onCreate inflates the screen, and initialize copies each stored value into its
 * list row. It also removes the data-usage category or the mobile-download row when they do not
 * apply. While the fragment is resumed, it listens for shared-preference changes, refreshes the
 * matching row, and sends PodcastUpdateService the SET_SCHEDULER action when the update setting or
 * data usage changes. Clicks on known rows are reported to PodcastTracker, and the final setting
 * values are reported once when the fragment is destroyed.
 */
package com.velnenor.podcast.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.velnenor.podcast.R;
import com.velnenor.podcast.device.ConnectivityChecker;
import com.velnenor.podcast.feed.PodcastUpdateService;
import com.velnenor.podcast.settings.PodcastSettings.AutoDownload;
import com.velnenor.podcast.settings.dialog.DataUsageDialog;
import com.velnenor.podcast.tracker.PodcastTracker;

/**
 * Podcast settings fragment.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String CAT_KEY_APP_ACCESS_SETTING = "app_access_settings";
    private static final String CAT_KEY_AUTO_DOWNLOAD_SETTING = "auto_download_settings";
    /**
     * Key of the data-usage checkbox row; the change listener watches the separate key data_usage
     * and copies that stored flag into this box.
     */
    private static final String KEY_DATA_USAGE_TENTATIVE = "data_usage_tentative";

    /**
     * Stays null when the device has no mobile network, because the row is removed; enableSettings
     * and the click handler must tolerate that.
     */
    private Preference mMobileUsageAutoDownload;
    private PodcastSettings mSettings;
    private KeepEpisodesPreference mKeepEpisodes;
    private AutoUpdatePreference mAutoUpdate;
    private AutoDownloadPreference mAutoDownload;
    /**
     * Stays null when the configuration hides data usage; every use is guarded or compared with
     * equals, which is false against null.
     */
    private CheckBoxPreference mDataUsageTentative;
    private Preference mAppVersion;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_settings);
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so preference changes reach this
        // fragment only while it is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reports the values as they stand when the screen goes away, once per fragment instance.
        trackSettingValues();
    }

    private void initialize() {
        mSettings = new PodcastSettings(getActivity());

        final boolean dataUsageEnabled = mSettings.isDataUsageEnabled();

        // When hidden, the row is removed from its category and the whole category from the
        // screen, so no empty header remains.
        if (mSettings.getCustomizeConfig().getShowDataUsage(getActivity())) {
            mDataUsageTentative = (CheckBoxPreference) findPreference(KEY_DATA_USAGE_TENTATIVE);
            mDataUsageTentative.setChecked(dataUsageEnabled);
        } else {
            PreferenceCategory cat =
                    (PreferenceCategory) findPreference(CAT_KEY_APP_ACCESS_SETTING);
            Preference dataUsage = findPreference(KEY_DATA_USAGE_TENTATIVE);
            cat.removePreference(dataUsage);
            getPreferenceScreen().removePreference(cat);
            mDataUsageTentative = null;
        }

        mAutoUpdate = (AutoUpdatePreference) findPreference("auto_update");
        // The stored enum's id() is used directly as the list index, so enum ids must follow the
        // order of the row's entries.
        mAutoUpdate.setValueIndex(mSettings.getAutoUpdate().id());

        mAutoDownload = (AutoDownloadPreference) findPreference(
                "auto_download");
        mAutoDownload.setValueIndex(mSettings.getAutoDownload().id());

        mMobileUsageAutoDownload = findPreference("mobile_usage_auto_download");
        if (!ConnectivityChecker.isMobileNetworkSupported(getActivity())) {
            PreferenceCategory cat =
                    (PreferenceCategory) findPreference(CAT_KEY_AUTO_DOWNLOAD_SETTING);
            cat.removePreference(mMobileUsageAutoDownload);
            mMobileUsageAutoDownload = null;
        }

        mKeepEpisodes = (KeepEpisodesPreference) findPreference("keep_episodes");
        mKeepEpisodes.setValueIndex(mSettings.getKeepEpisodes().id());

        mAppVersion = findPreference("app_version");
        mAppVersion.setSummary(mSettings.getAppVersion());

        // The download and update rows start greyed out unless data usage is already enabled.
        enableSettings(dataUsageEnabled);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, 
            final String key) {
        if (key.equals("auto_update")) {
            mAutoUpdate.notifyStatusChanged();
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(context, PodcastUpdateService.class);
                intent.setAction("com.velnenor.podcast.action.SET_SCHEDULER");
                context.startService(intent);
            }
        } else if (key.equals("auto_download")) {
            mAutoDownload.notifyStatusChanged();
        } else if (key.equals("keep_episodes")) {
            mKeepEpisodes.notifyStatusChanged();
        } else if (key.equals("data_usage")) {
            // Mirrors the stored flag into the checkbox when it exists, then enables or disables
            // the dependent rows to match.
            final boolean enabled = sharedPreferences.getBoolean(key, false);
            if (mDataUsageTentative != null) {
                mDataUsageTentative.setChecked(enabled);
            }
            enableSettings(enabled);
            Context context = getActivity();
            if (context != null) {
                Intent intent = new Intent(context, PodcastUpdateService.class);
                intent.setAction("com.velnenor.podcast.action.SET_SCHEDULER");
                context.startService(intent);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        boolean ret = false;

        if (preference != null) {
            String gaAction = null;

            // Rows removed in initialize leave null fields, and equals against null is false, so
            // those branches never run for them.
            if (preference.equals(mAutoUpdate)) {
                gaAction = "auto_update";
            } else if (preference.equals(mAutoDownload)) {
                gaAction = "auto_download";
            } else if (preference.equals(mMobileUsageAutoDownload)) {
                gaAction = "mobile_usage_auto_download";
            } else if (preference.equals(mKeepEpisodes)) {
                gaAction = "keep_episodes";
            } else if (preference.equals(mDataUsageTentative)) {
                gaAction = "data_usage";

                // The box has already toggled when this runs. If it is now checked, it is
                // unchecked again and the dialog decides. It is re-checked only when
                // onSharedPreferenceChanged sees data_usage become true. Unchecking turns tracking
                // and data usage off at once, with no dialog.
                if (mDataUsageTentative.isChecked()) {
                    mDataUsageTentative.setChecked(false);
                    displayDataUsageDialog();
                } else {
                    PodcastTracker.getInstance().enableTracker(null /* context */, false);
                    mSettings.enableDataUsage(false);
                }
            }

            if (gaAction != null) {
                PodcastTracker.getInstance().trackEvent("setting_item",
                        gaAction);
            }

            // Every non-null click is reported as handled, whether or not it matched a known row.
            ret = true;
        }

        return ret;
    }

    private void trackSettingValues() {
        // Skipped when initialize never ran or the fragment is already detached, since each value
        // needs the activity to be rendered.
        if (mSettings != null && getActivity() != null) {
            PodcastTracker tracker = PodcastTracker.getInstance();
            final String category = "setting_value";
            tracker.trackEvent(category, "auto_update",
                    mSettings.getAutoUpdate().toValue(getActivity()), 0L);
            final AutoDownload autoDownload = mSettings.getAutoDownload();
            tracker.trackEvent(category, "auto_download",
                    autoDownload.toValue(getActivity()), 0L);
            // Mobile usage and episode retention are reported only when auto download is on,
            // because they matter only then.
            if (autoDownload != AutoDownload.NONE) {
                tracker.trackEvent(category, "mobile_usage_auto_download",
                        String.valueOf(mSettings.getMobileUsageForAutoDownload()), 0L);
                tracker.trackEvent(category, "keep_episodes",
                        mSettings.getKeepEpisodes().toValue(getActivity()), 0L);
            }
            tracker.trackEvent(category, "data_usage",
                    String.valueOf(mSettings.isDataUsageEnabled()), 0L);
        }
    }

    /**
     * Toggles only the rows that depend on data usage; the data-usage box itself stays enabled so
     * the user can turn it back on.
     */
    private void enableSettings(final boolean enable) {
        mAutoUpdate.setEnabled(enable);
        mAutoDownload.setEnabled(enable);
        if (mMobileUsageAutoDownload != null) {
            mMobileUsageAutoDownload.setEnabled(enable);
        }
        mKeepEpisodes.setEnabled(enable);
    }

    private void displayDataUsageDialog() {
        // Shows nothing if the fragment has no manager, for example after it has been detached.
        if (getFragmentManager() != null) {
            final DataUsageDialog dialog = DataUsageDialog.newInstance();
            dialog.show(getFragmentManager(), DataUsageDialog.TAG);
        }
    }
}
