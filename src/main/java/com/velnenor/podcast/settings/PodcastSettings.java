package com.velnenor.podcast.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.device.Storage;

import java.util.Arrays;

/**
 * Access to the podcast preferences.
 */
public class PodcastSettings {

    /**
     * These strings are the persisted preference names, so renaming one drops the values already
     * stored under it.
     */
    static final String KEY_AUTO_UPDATE = "auto_update";
    static final String KEY_STORAGE_LOCATION = "storage_location";
    static final String KEY_AUTO_DOWNLOAD = "auto_download";
    static final String KEY_INIT_AUTO_DOWNLOAD = "init_auto_download";
    static final String KEY_MOBILE_USAGE_AUTO_DOWNLOAD = "mobile_usage_auto_download";
    static final String KEY_KEEP_EPISODES = "keep_episodes";
    static final String KEY_SHOW_WELCOME = "show_welcome";
    static final String KEY_SHOW_TIPS = "show_tips";
    static final String KEY_DATA_USAGE = "data_usage";
    static final String KEY_SHOW_DATA_USAGE = "show_data_usage";
    static final String KEY_CHANNEL_SORT_ORDER = "channel_sort_order";
    static final String KEY_EPISODE_SORT_ORDER = "episode_sort_order";

    static final String KEY_APP_VERSION = "app_version";

    private static final AutoUpdate DEFAULT_AUTO_UPDATE = AutoUpdate.DAILY;
    private static final AutoDownload DEFAULT_AUTO_DOWNLOAD = AutoDownload.ONE;
    private static final boolean DEFAULT_INIT_AUTO_DOWNLOAD = true;
    private static final boolean DEFAULT_MOBILE_USAGE_AUTO_DOWNLOAD = false;
    private static final KeepEpisodes DEFAULT_KEEP_EPISODES = KeepEpisodes.ALL;
    private static final StorageLocation DEFAULT_STORAGE_LOCATION = StorageLocation.INTERNAL;
    private static final boolean DEFAULT_SHOW_WELCOME = true;
    private static final boolean DEFAULT_SHOW_TIPS = true;
    private static final boolean DEFAULT_DATA_USAGE = false;
    private static final boolean DEFAULT_SHOW_DATA_USAGE = true;
    private static final ChannelSortOrder DEFAULT_CHANNEL_SORT_ORDER = ChannelSortOrder.SUBSCRIBE_DESC;
    private static final EpisodeSortOrder DEFAULT_EPISODE_SORT_ORDER = EpisodeSortOrder.PUBLISH_DESC;

    /**
     * CustomizeConfig reads feature configuration from resources.
     */
    public static class CustomizeConfig {
        /**
         * Read from resources on every call, so the result follows the current resource
         * configuration.
         */
        public boolean  getShowDataUsage(Context context) {
            return context.getResources().getBoolean(R.bool.config_showDataUsageWarning);
        }
    }
    /**
     * Shared by all PodcastSettings instances.
     */
    private static CustomizeConfig mConfig = new CustomizeConfig();

    /**
     * PodcastSettings references the given context.
     */
    public PodcastSettings(Context context) {
        // The context is kept for the instance's lifetime and used for every preference and
        // resource lookup, so null is rejected up front.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        mContext = context;
    }

    /**
     * Returns auto update setting.
     * @return auto update setting
     */
    public AutoUpdate getAutoUpdate() {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            return DEFAULT_AUTO_UPDATE;
        }

        // A missing key reads as null, which fromValue maps to DEFAULT_AUTO_UPDATE.
        String val = pref.getString(KEY_AUTO_UPDATE, null);
        return AutoUpdate.fromValue(mContext, val);
    }

    /**
     * Sets auto update.
     * @param update auto update setting
     * @return true if the auto update is set, otherwise false
     */
    public boolean setAutoUpdate(AutoUpdate update) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set auto update");
            return false;
        }

        // apply() writes asynchronously, so true means the edit was queued, not that it reached
        // disk. A null update throws NullPointerException at toValue.
        SharedPreferences.Editor editor = pref.edit();
        // If toValue returns null, putString(null) removes the key, and the next read falls back
        // to the default.
        editor.putString(KEY_AUTO_UPDATE, update.toValue(mContext));
        editor.apply();
        return true;
    }

    /**
     * Returns whether initializing auto download is required.
     * @return true if initializing auto download is required, otherwise false
     */
    public boolean initAutoDownloadeRequired() {
        SharedPreferences pref = getPreference();
        // Stays true until setInitAutoDownloadRequired(false) is stored.
        if (pref != null) {
            return pref.getBoolean(KEY_INIT_AUTO_DOWNLOAD, DEFAULT_INIT_AUTO_DOWNLOAD);
        } else {
            return DEFAULT_INIT_AUTO_DOWNLOAD;
        }
    }

    /**
     * Sets initial auto download requirement.
     * @param required initial auto download requirement
     * @return true if requirement is set, otherwise false
     */
    public boolean setInitAutoDownloadRequired(boolean required) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set auto download init requirement");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_INIT_AUTO_DOWNLOAD, required);
        editor.apply();
        return true;
    }

    /**
     * Returns auto download setting.
     * @return auto download setting
     */
    public AutoDownload getAutoDownload() {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            return DEFAULT_AUTO_DOWNLOAD;
        }

        // A missing key reads as null, which fromValue maps to DEFAULT_AUTO_DOWNLOAD.
        String val = pref.getString(KEY_AUTO_DOWNLOAD, null);
        return AutoDownload.fromValue(mContext, val);
    }

    /**
     * Sets auto download.
     * @param download auto download setting
     * @return true if the auto download is set, otherwise false
     */
    public boolean setAutoDownload(AutoDownload download) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set auto download");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_AUTO_DOWNLOAD, download.toValue(mContext));
        editor.apply();
        return true;
    }

    /**
     * Returns the value of if using mobile usage for auto download.
     * @return value of if using mobile usage for auto download
     */
    public boolean getMobileUsageForAutoDownload() {
        SharedPreferences pref = getPreference();
        if (pref != null) {
            return pref.getBoolean(KEY_MOBILE_USAGE_AUTO_DOWNLOAD,
                    DEFAULT_MOBILE_USAGE_AUTO_DOWNLOAD);
        } else {
            return DEFAULT_MOBILE_USAGE_AUTO_DOWNLOAD;
        }
    }

    /**
     * Sets if using mobile usage for auto download.
     * @param useMobile if using mobile usage for auto download
     * @return true if is set, otherwise false
     */
    public boolean setMobileUsageForAutoDownload(boolean useMobile) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set mobile usage for auto download");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_MOBILE_USAGE_AUTO_DOWNLOAD, useMobile);
        editor.apply();
        return true;
    }

    /**
     * Returns the number of keeping episodes setting.
     * @return the number of keeping episodes setting
     */
    public KeepEpisodes getKeepEpisodes() {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            return DEFAULT_KEEP_EPISODES;
        }

        // A missing key reads as null, which fromValue maps to DEFAULT_KEEP_EPISODES.
        String val = pref.getString(KEY_KEEP_EPISODES, null);
        return KeepEpisodes.fromValue(mContext, val);
    }

    /**
     * Sets the number of keeping episodes.
     * @return true if the number of keeping episodes is set, otherwise false
     */
    public boolean setKeepEpisodes(KeepEpisodes value) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set keep episodes");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_KEEP_EPISODES, value.toValue(mContext));
        editor.apply();
        return true;
    }

    /**
     * Adjusts keep episodes based on auto download.
     * The values of keep episodes are depending on auto download.
     * So if user changes the auto download then
     * we also need to change the keep episodes.
     *
     * @return true if adjusting is done successfully, otherwise false
     */
    public boolean adjustKeepEpisodes() {

        AutoDownload [] autoDownloadEntries = {
                AutoDownload.ONE,
                AutoDownload.TWO,
                AutoDownload.THREE,
                AutoDownload.NONE
        };

        // null is used to indicate invalid values
        KeepEpisodes[][] adjustEntries = {
                {null},
                {KeepEpisodes.ONE},
                {KeepEpisodes.ONE,KeepEpisodes.TWO},
                {null}
        };

        // null is used to indicate invalid values
        KeepEpisodes[][] commitValues = {
                {null},
                {KeepEpisodes.TWO},
                {KeepEpisodes.THREE, KeepEpisodes.THREE},
                {null}
        };

        AutoDownload autoDownload = getAutoDownload();
        // Only ONE, TWO, THREE and NONE are listed, so the position found here indexes the two
        // tables below row by row.
        int pos = Arrays.asList(autoDownloadEntries).indexOf(autoDownload);
        if (pos == -1) {
            return false;
        }

        // Worked example: auto download TWO gives row 1, so a stored KeepEpisodes.ONE becomes TWO.
        // With THREE, both ONE and TWO become THREE. Rows for ONE and NONE hold only null, never
        // match, and leave the setting alone. Any other keep value is kept as it is.
        KeepEpisodes keepEpisodes = getKeepEpisodes();
        KeepEpisodes[] adjust = adjustEntries[pos];
        KeepEpisodes[] value = commitValues[pos];
        // adjust and value are parallel arrays, so the replacement is value[i] for the matched
        // adjust[i]. The first match writes once and stops.
        for (int i=0; i < adjust.length; i++) {
            if (adjust[i] != null) {
                if (adjust[i] == keepEpisodes) {
                    setKeepEpisodes(value[i]);
                    break;
                }
            }
        }
        // true means a valid auto download row was found, whether or not the keep setting changed.
        return true;
    }

    /**
     * Returns the storage location setting.
     * @return the storage location setting
     */
    public StorageLocation getStorageLocation() {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            return DEFAULT_STORAGE_LOCATION;
        }

        // The stored int is used straight as an index into values(), so a stored number outside
        // 0..1 throws ArrayIndexOutOfBoundsException.
        int val = pref.getInt(KEY_STORAGE_LOCATION, StorageLocation.INTERNAL.id());
        return StorageLocation.values()[val];
    }

    /**
     * Returns the flag to show welcome message.
     * @return the flag to show welcome message
     */
    public boolean getShowWelcome() {
        SharedPreferences pref = getPreference();
        if (pref != null) {
            return pref.getBoolean(KEY_SHOW_WELCOME, DEFAULT_SHOW_WELCOME);
        } else {
            return DEFAULT_SHOW_WELCOME;
        }
    }

    /**
     * Sets the flag to show welcome message.
     * @param show true if welcome message will show, otherwise false
     * @return true if the flag is set, otherwise false
     */
    public boolean setShowWelcome(boolean show) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set show welcome");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_SHOW_WELCOME, show);
        editor.apply();
        return true;
    }

    /**
     * Returns the flag to show tips message.
     * @return the flag to show tips message
     */
    public boolean getShowTips() {
        SharedPreferences pref = getPreference();
        if (pref != null) {
            return pref.getBoolean(KEY_SHOW_TIPS, DEFAULT_SHOW_TIPS);
        } else {
            return DEFAULT_SHOW_TIPS;
        }
    }

    /**
     * Sets the flag to show tips message.
     * @param tips true if tips message will show, otherwise false
     * @return true if the flag is set, otherwise false
     */
    public boolean setShowTips(boolean tips) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set show tips");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_SHOW_TIPS, tips);
        editor.apply();
        return true;
    }

    /**
     * Returns the flag to user have used Podcast application with data usage connection.
     * @return the flag to user have used with data usage connection
     */
    public boolean isDataUsageEnabled() {
        // When the resource config turns the data usage warning off, data usage counts as always
        // enabled and the stored flag is ignored.
        if (!getCustomShowDataUsage()) {
            return true;
        }

        SharedPreferences pref = getPreference();
        if (pref != null) {
            return pref.getBoolean(KEY_DATA_USAGE, DEFAULT_DATA_USAGE);
        } else {
            return DEFAULT_DATA_USAGE;
        }
    }

    /**
     * Sets the flag to allow user use Podcast application with data usage connection.
     * @param enable true if data usage will be enabled, otherwise false
     * @return true if the flag is set, otherwise false
     */
    public boolean enableDataUsage(boolean enable) {
        // With the warning configured off this is a no-op that still reports success, so callers
        // cannot tell that nothing was written.
        if (!getCustomShowDataUsage()) {
            return true;
        }

        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to enable data usage");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_DATA_USAGE, enable);
        editor.apply();
        return true;
    }

    /**
     * Returns the flag to show data usage popup.
     * @return the flag to show data usage popup
     */
    public boolean getShowDataUsage() {
        // With the warning configured off the popup is never shown, whatever was stored.
        if (!getCustomShowDataUsage()) {
            return false;
        }

        SharedPreferences pref = getPreference();
        if (pref != null) {
            return pref.getBoolean(KEY_SHOW_DATA_USAGE, DEFAULT_SHOW_DATA_USAGE);
        } else {
            return DEFAULT_SHOW_DATA_USAGE;
        }
    }

    /**
     * Sets the flag to show data usage popup.
     * @param show true if the popup will show, otherwise false
     * @return true if the flag is set, otherwise false
     */
    public boolean setShowDataUsage(boolean show) {
        // No-op reporting success when the warning is configured off. This mirrors
        // enableDataUsage.
        if (!getCustomShowDataUsage()) {
            return true;
        }

        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set show data usage");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_SHOW_DATA_USAGE, show);
        editor.apply();
        return true;
    }

    /**
     * Returns the app version.
     * @return the app version
     */
    String getAppVersion() {
        // An empty string is returned when the package lookup fails.
        String ret = "";
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            // versionName is passed through unchanged, so it can be null.
            ret = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("getAppVersion", e);
        }

        return ret;
    }

    /**
     * Returns the channel sort order setting.
     * @return the channel sort order setting
     */
    public ChannelSortOrder getChannelSortOrder() {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            return DEFAULT_CHANNEL_SORT_ORDER;
        }

        // A missing key reads as null, which fromValue maps to DEFAULT_CHANNEL_SORT_ORDER.
        String val = pref.getString(KEY_CHANNEL_SORT_ORDER, null);
        return ChannelSortOrder.fromValue(mContext, val);
    }

    /**
     * Sets the channel sort order.
     * @param sort channel sort order
     * @return true if the sort order is set, otherwise false
     */
    public boolean setChannelSortOrder(ChannelSortOrder sort) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set channel sort order");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_CHANNEL_SORT_ORDER, sort.toValue(mContext));
        editor.apply();
        return true;
    }

    /**
     * Returns the episode sort order. A missing or unknown stored value gives PUBLISH_DESC.
     */
    public EpisodeSortOrder getEpisodeSortOrder() {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            return DEFAULT_EPISODE_SORT_ORDER;
        }

        String val = pref.getString(KEY_EPISODE_SORT_ORDER, null);
        return EpisodeSortOrder.fromValue(mContext, val);
    }

    /**
     * Stores the episode sort order and returns false only when preferences are unavailable. A
     * null sort throws NullPointerException.
     */
    public boolean setEpisodeSortOrder(EpisodeSortOrder sort) {
        SharedPreferences pref = getPreference();
        if (pref == null) {
            Logger.e("fail to set channel sort order");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EPISODE_SORT_ORDER, sort.toValue(mContext));
        editor.apply();
        return true;
    }

    /**
     * Get customization config of PodcastSettings.
     * @return the customization configuration
     */
    public CustomizeConfig getCustomizeConfig() {
        return mConfig;
    }

    /**
     * Fetched on each call rather than cached. Every caller handles a null result by falling back
     * to defaults or returning false.
     */
    private SharedPreferences getPreference() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private boolean getCustomShowDataUsage() {
        return mConfig.getShowDataUsage(mContext);
    }

    /**
     * Auto update setting.
     */
    public static enum AutoUpdate {
        DAILY,
        THREE_DAYS,
        WEEKLY,
        NONE;

        public int id() {
            return ordinal();
        }

        /**
         * The persisted string is the resource entry at this constant's ordinal. Reordering the
         * constants or the array changes what stored values mean. If the array is shorter than the
         * enum, null is returned.
         */
        public String toValue(Context context) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_auto_update_values);
            return (id() < values.length) ? values[id()] : null;
        }

        /**
         * A null or unknown stored string falls back to the default. values[i].equals(null) is
         * false, so a missing key needs no special case. An array entry past the last constant
         * throws when matched.
         */
        private static AutoUpdate fromValue(Context context, String value) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_auto_update_values);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    return AutoUpdate.values()[i];
                }
            }
            return DEFAULT_AUTO_UPDATE;
        }
    }

    /**
     * Auto download setting.
     */
    public static enum AutoDownload {
        ONE,
        TWO,
        THREE,
        NONE;

        public int id() {
            return ordinal();
        }

        /**
         * Same positional mapping as AutoUpdate.toValue, against the auto download array.
         */
        public String toValue(Context context) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_auto_download_values);
            return (id() < values.length) ? values[id()] : null;
        }

        private static AutoDownload fromValue(Context context, String value) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_auto_download_values);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    return AutoDownload.values()[i];
                }
            }
            return DEFAULT_AUTO_DOWNLOAD;
        }
    }

    /**
     * The number of episodes that should be saved.
     */
    public static enum KeepEpisodes {
        ALL,
        UNPLAYED,
        ONE,
        TWO,
        THREE,
        FIVE,
        TEN;

        public int id() {
            return ordinal();
        }

        /**
         * Same positional mapping, against the keep episodes array. adjustKeepEpisodes relies on
         * the ONE, TWO and THREE constants mapping to their entries.
         */
        public String toValue(Context context) {
            String[] values = context.getResources().getStringArray(
                    R.array.podcast_keep_episodes_values);
            return (id() < values.length ? values[id()] : null);
        }

        private static KeepEpisodes fromValue(Context context, String value) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_keep_episodes_values);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    return KeepEpisodes.values()[i];
                }
            }
            return DEFAULT_KEEP_EPISODES;
        }
    }

    /**
     * Storage Location that should be used to store episodes.
     */
    public static enum StorageLocation {
        /**
         * id() returns the Storage type integer, not the ordinal, and that integer is what gets
         * stored under KEY_STORAGE_LOCATION.
         */
        INTERNAL(Storage.StorageType.INTERNAL.toInt()),
        EXTERNAL(Storage.StorageType.EXTERNAL_CARD.toInt());

        int mType;

        public int id() {
            return mType;
        }

        public Storage.StorageType type() {
            return Storage.StorageType.fromInt(mType);
        }

        /**
         * Maps a Storage type id back to a location. Any type other than INTERNAL or EXTERNAL_CARD
         * throws IllegalArgumentException.
         */
        public static StorageLocation convert(int id) {
            Storage.StorageType type = Storage.StorageType.fromInt(id);
            if (type == Storage.StorageType.INTERNAL) {
                return INTERNAL;
            }
            if (type == Storage.StorageType.EXTERNAL_CARD) {
                return EXTERNAL;
            }
            throw new IllegalArgumentException("invalid id");
        }

        StorageLocation(int type) {
            mType = type;
        }
    }

    /**
     * Order in which the podcasts in the podcast channel list will be sorted by.
     */
    public static enum ChannelSortOrder {
        SUBSCRIBE_DESC("_id desc"),
        SUBSCRIBE_ASC("_id asc"),
        UPDATE_DESC("date desc"),
        UPDATE_ASC("date asc"),
        TITLE_ASC("title asc"),
        TITLE_DESC("title desc");

        /**
         * SQL ORDER BY fragment for the channel list. The column names must match the queried
         * table.
         */
        private final String mSortOrderString;

        public int id() {
            return ordinal();
        }

        public String toValue(Context context) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_channel_sort_order_values);
            return (id() < values.length) ? values[id()] : null;
        }

        /**
         * Every order except the two by _id appends the default order as a tie-breaker. For
         * example, TITLE_ASC gives "title asc, _id desc". The recursion ends because the default
         * constant takes the first branch and returns its own string.
         */
        public String toSortOrderString() {
            switch (this) {
            case SUBSCRIBE_DESC:
            case SUBSCRIBE_ASC:
                return mSortOrderString;
            default:
                return mSortOrderString + ", " + DEFAULT_CHANNEL_SORT_ORDER.toSortOrderString();
            }
        }

        /**
         * An id matching no constant yields the default order instead of failing.
         */
        public static ChannelSortOrder fromId(int id) {
            ChannelSortOrder ret = DEFAULT_CHANNEL_SORT_ORDER;
            for (ChannelSortOrder sort : values()) {
                if (id == sort.id()) {
                    ret = sort;
                    break;
                }
            }
            return ret;
        }

        private static ChannelSortOrder fromValue(Context context, String value) {
            String[] values = context.getResources().getStringArray(
                    R.array.podcast_channel_sort_order_values);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    return ChannelSortOrder.values()[i];
                }
            }
            return DEFAULT_CHANNEL_SORT_ORDER;
        }

        ChannelSortOrder(String sortOrderString) {
            mSortOrderString = sortOrderString;
        };
    };

    /**
     * Order in which the episodes in the podcast episode list will be sorted by.
     */
    public static enum EpisodeSortOrder {
        PUBLISH_DESC("date desc, _id asc"),
        PUBLISH_ASC("date asc, _id desc"),
        /**
         * pending and online share rank 3, and any other status gives no rank from the CASE.
         */
        STATUS("CASE status WHEN 'downloaded' THEN 1 WHEN 'downloading' " +
                "THEN 2 WHEN 'pending' THEN 3 WHEN 'online' THEN 3 END, is_played ASC");

        /**
         * SQL ORDER BY fragment for the episode list.
         */
        private final String mSortOrderString;

        public int id() {
            return ordinal();
        }

        public String toValue(Context context) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_episode_sort_order_values);
            return (id() < values.length ? values[id()] : null);
        }

        /**
         * STATUS appends the default as a tie-breaker and yields "CASE ... END, is_played ASC,
         * date desc, _id asc". PUBLISH_DESC, the default, returns its own string, which ends the
         * recursion.
         */
        public String toSortOrderString() {
            switch (this) {
            case PUBLISH_DESC:
            case PUBLISH_ASC:
                return mSortOrderString;
            default:
                return mSortOrderString + ", " + DEFAULT_EPISODE_SORT_ORDER.toSortOrderString();
            }
        }

        /**
         * An id matching no constant yields PUBLISH_DESC, the default.
         */
        public static EpisodeSortOrder fromId(int id) {
            EpisodeSortOrder ret = DEFAULT_EPISODE_SORT_ORDER;
            for (EpisodeSortOrder sort : values()) {
                if (id == sort.id()) {
                    ret = sort;
                    break;
                }
            }
            return ret;
        }

        private static EpisodeSortOrder fromValue(Context context, String value) {
            String [] values = context.getResources().getStringArray(
                    R.array.podcast_episode_sort_order_values);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    return EpisodeSortOrder.values()[i];
                }
            }
            return DEFAULT_EPISODE_SORT_ORDER;
        }

        EpisodeSortOrder(String sortOrderString) {
            mSortOrderString = sortOrderString;
        };
    };

    private final Context mContext;

}
