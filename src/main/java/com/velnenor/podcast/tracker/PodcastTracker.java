package com.velnenor.podcast.tracker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmSubscriber;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.settings.PodcastConfig;
import com.velnenor.podcast.settings.PodcastSettings;

import java.util.ArrayDeque;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Tracker for Google Analytics.
 * This is a proxy for GaGtmHelper.
 */
public class PodcastTracker {
    private static final String CONTAINER_ID = "GTM-XXXXXX";
    /**
     * Passed to GaGtmUtils.init as the container load timeout and to getRecentTasks as the number
     * of tasks to fetch, so changing it affects both.
     */
    private static final int MY_WANTED_TIMEOUT = 2;

    /** Single instance. */
    private static PodcastTracker sInstance = new PodcastTracker();

    private PodcastSettings mSettings;

    /** The number of the started activities. */
    private int mActivitySessionCount = 0;

    /** Initialize flag. */
    private volatile boolean mInitialized = false;

    /** System setting subscriber. */
    private GaGtmSubscriber mSubscriber = null;

    /** Application context. */
    private Context mContext = null;

    /**
     * Queue for the case that container is not loaded yet.
     * This queue is enqueued pageview data
     * and will be called pushAppView() as soon as container is loaded.
     */
    private ArrayDeque<String> mPageViewQueue;

    /*
     * Queue for the case that container is not loaded yet.
     * This queue is enqueued GA event data
     * and will be pushed to GA as soon as container is loaded.
     */
    private ArrayDeque<GaEvent> mEventQueue;

    /*
     * Queue for the case that container is not loaded yet.
     * This queue is enqueued custom dimension data
     * and will be pushed to GA as soon as container is loaded.
     */
    private ArrayDeque<GaCustomDimension> mCustomQueue;

    /** Initializing flag. */
    private boolean mInitializing = false;

    /**
     * Generates a new tracker.
     */
    protected PodcastTracker() {
        mPageViewQueue = new ArrayDeque<String>();
        mEventQueue = new ArrayDeque<GaEvent>();
        mCustomQueue = new ArrayDeque<GaCustomDimension>();
    }

    /**
     * Returns a singleton instance of the tracker.
     *
     * @return  An instance of the tracker
     */
    public static PodcastTracker getInstance() {
        return sInstance;
    }

    /**
     * Initializes the tracker.
     * This method is for internal use only.
     *
     * @hide   This is only for internal use
     * @param context The application context
     */
    public synchronized void init(Context context) {
        // A second call is ignored while the container is still loading as well as after it has
        // loaded. After fin() both flags are false, so init() can run again.
        if (mInitialized || mInitializing) {
            Logger.e("PodcastTracker has already initialized.");
            return;
        }

        // Returning here leaves mContext, mSubscriber and mSettings null. mInitialized stays
        // false, so isTrackerAvailable never reaches mSettings, and callers that subscribe check
        // mSubscriber for null.
        if (!PodcastConfig.isGaEnabled()) {
            Logger.w("GA is not enabled.");
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }
        // The application context is kept because this singleton outlives every Activity. Holding
        // an Activity here would keep it from being collected.
        mContext = context.getApplicationContext();

        GaGtmLog.enable(false);

        loadGtmContainer();

        mSubscriber = new GaGtmSubscriber(mContext);

        mSettings = new PodcastSettings(mContext);
    }

    /**
     * Loads google tag manager container.
     * When container load is finished,
     * pageview and event data in the queue is enqueued to GoogleAnalytics.
     */
    private synchronized void loadGtmContainer() {
        // While this is true and mInitialized is false, the track methods queue their data instead
        // of dropping it.
        mInitializing = true;

        // Settings the application enables Google Analytics as system settings.
        GaGtmSystemSetting.readAndSetGaEnabled(mContext);
        // Enables the exception parsing.
        GaGtmExceptionParser.enableExceptionParsing(mContext);
        // Calls the singleton initializer method.
        GaGtmUtils.init(CONTAINER_ID, R.raw.gtm_default_container, MY_WANTED_TIMEOUT,
                new GaGtmUtils.onContainerLoadedListener() {

            @Override
            public void onContainerLoaded(boolean success) {
                // Sequential execution
                synchronized (PodcastTracker.this) {
                    // The callback takes the tracker's lock, so draining the queues never
                    // interleaves with init() or with the synchronized track methods that append
                    // to them. mInitializing is reset on both outcomes, so from here on calls are
                    // either sent directly or dropped, never queued.
                    mInitializing = false;

                    // On failure the queues are left as they are and nothing new is queued,
                    // because mInitializing is now false. Both flags are false again, so a later
                    // init() can retry the load and drain them on success.
                    if (!success) {
                        Logger.e("container load failed");
                    } else {
                        mInitialized = true;

                        // This runs after mInitialized is set so setCustomDimension pushes the
                        // values directly. Had it run earlier, they would be dropped, because
                        // mInitializing is already false. They also reach the data layer before
                        // any queued items.
                        setAppBasicInfo(mContext);

                        try {
                            // Order within each queue is kept, but order across the three queues
                            // is not: all queued page views go first, then all events, then all
                            // custom dimensions, whatever order the calls arrived in.
                            while (mPageViewQueue.size() > 0) {
                                GaGtmUtils.getInstance(mContext)
                                        .pushAppView(mPageViewQueue.remove());
                            }
                        } catch (NoSuchElementException e) {
                            Logger.e("Page view data was not in the queue.");
                        } finally {
                            // Clearing in finally means that if any push throws, the items still
                            // queued are discarded rather than kept for a later attempt.
                            mPageViewQueue.clear();
                        }

                        try {
                            while (mEventQueue.size() > 0) {
                                GaEvent e = mEventQueue.remove();
                                GaGtmUtils.getInstance(mContext).pushEvent(
                                        e.mCategory, e.mAction, e.mLabel, e.mValue);
                            }
                        } catch (NoSuchElementException e) {
                            Logger.e("event data was not in the queue.");
                        } finally {
                            mEventQueue.clear();
                        }

                        try {
                            while (mCustomQueue.size() > 0) {
                                GaCustomDimension e = mCustomQueue.remove();
                                GaGtmUtils.getInstance(mContext)
                                        .pushToDataLayer(DataLayer.mapOf(e.mKey, e.mValue));
                            }
                        } catch (NoSuchElementException e) {
                            Logger.e("custom dimension data was not in the queue.");
                        } finally {
                            mCustomQueue.clear();
                        }
                    }
                }
            }
        });
        GaGtmUtils.getInstance(mContext);
    }

    /**
     * Checks if the tracker is initialized.
     *
     * @return true means initialized flag is true
     * @hide   This is only for internal use
     */
    public boolean isInitialized() {
        // mInitialized is volatile, so this read needs no lock and sees the latest value from any
        // thread.
        return mInitialized;
    }

    /**
     * Enables/Disables the tracker.
     *
     * @hide   This is only for internal use
     * @param context The application context
     * @param enabled tracker is enabled when true
     */
    public void enableTracker(Context context, boolean enabled) {

        if (enabled) {

            if (!mInitialized) {
                // try to initialize
                init(context);

                // init() leaves no subscriber when GA is not enabled
                if (mSubscriber != null) {
                    mSubscriber.subscribeGaSettingChanges();
                }
            }
        } else {

            // While the container is still loading, mInitialized is false, so disabling does
            // nothing here.
            if (mInitialized) {
                fin();

                mSubscriber.unsubscribeGaSettingChanges();
                // Clearing the subscriber lets a later enableTracker(true) create a fresh one
                // through init(). The session methods skip subscription while it is null.
                mSubscriber = null;
            }
        }
    }

    /**
     * Call this when your Activity is starting.
     * This should be called in every Activity of your app.
     * <p>
     * <code>
     * public class Podcast extends Activity {<br>
     * &nbsp;@Override<br>
     * &nbsp;public void onStart() {<br>
     * &nbsp;&nbsp;PodcastTracker.getInstance().startActivitySession(this);<br>
     * &nbsp;&nbsp;super.onStart();<br>
     * &nbsp;}<br>
     * <br>
     * &nbsp;@Override<br>
     * &nbsp;public void onStop() {<br>
     * &nbsp;&nbsp;PodcastTracker.getInstance().stopActivitySession(this);<br>
     * &nbsp;&nbsp;super.onStop();<br>
     * &nbsp;}<br>
     * }<br>
     * </code>
     *
     * @param activity The activity which currently starting
     */
    public void startActivitySession(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity not allowed to be null.");
        }

        // Subscription happens only when the first activity starts, when the count goes from 0 to
        // 1, and only if data can be sent at that moment.
        if ((mActivitySessionCount == 0) && (isTrackerAvailable())) {
            // System setting subscribe.
            if (mSubscriber != null) {
                mSubscriber.subscribeGaSettingChanges();
            }
        }

        mActivitySessionCount++;
        Logger.d("startActivitySession ref=" + mActivitySessionCount);
    }

    /**
     * Call this when your Activity is stopping.
     * This should be called in every Activity of your app.
     * <p>
     * <code>
     * public class Podcast extends Activity {<br>
     * &nbsp;@Override<br>
     * &nbsp;public void onStart() {<br>
     * &nbsp;&nbsp;PodcastTracker.getInstance().startActivitySession(this);<br>
     * &nbsp;&nbsp;super.onStart();<br>
     * &nbsp;}<br>
     * <br>
     * &nbsp;@Override<br>
     * &nbsp;public void onStop() {<br>
     * &nbsp;&nbsp;PodcastTracker.getInstance().stopActivitySession(this);<br>
     * &nbsp;&nbsp;super.onStop();<br>
     * &nbsp;}<br>
     * }<br>
     * </code>
     *
     * @param activity The activity which currently stopping
     */
    public void stopActivitySession(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity not allowed to be null.");
        }
        mActivitySessionCount--;
        // The count is clamped to 0, so an unmatched stop cannot push it negative and delay the
        // next subscribe. Unsubscribing happens when the last started activity stops.
        if (mActivitySessionCount <= 0) {
            if ((isTrackerAvailable()) && (mSubscriber != null)) {
                mSubscriber.unsubscribeGaSettingChanges();
            }
            mActivitySessionCount = 0;
        }
        Logger.d("stopActivitySession ref=" + mActivitySessionCount);
    }

    /**
     * Sets custom dimension data.
     *
     * @param which custom dimension type
     * @param dimension    The value of the custom dimension
     */
    public synchronized void setCustomDimension(
            CustomDimension which, String dimension) {

        // There are three outcomes. The data is pushed when initialized and data usage is enabled.
        // It is queued while the container is loading. It is dropped in every other case,
        // including when the tracker is initialized but data usage is disabled.
        if (isTrackerAvailable()) {
            Logger.d("setCustomDimension index=" + which.index()
                    + ", value=" + dimension);
            try {
                GaGtmUtils.getInstance(mContext).pushToDataLayer(
                        DataLayer.mapOf(which.key(), dimension));
            } catch (Exception e) {
                Logger.e("EasyTracker.setCustomDimension failed.");
            }
        } else if (mInitializing) {
            try {
                mCustomQueue.add(new GaCustomDimension(which.key(), dimension));
            } catch (NullPointerException e) {
                Logger.d("custom dim is null.");
                return;
            }
        }
    }

    /**
     * Sends a page view.
     *
     * @param appScreen The page name such as activity name
     */
    public synchronized void trackPageView(String appScreen) {

        if (isTrackerAvailable()) {
            Logger.d("trackPageView appScreen=" + appScreen);
            try {
                GaGtmUtils.getInstance(mContext).pushAppView(appScreen);
            } catch (Exception e) {
                Logger.e("pushAppView failed. ");
            }
        } else if (mInitializing) {
            try {
                // ArrayDeque rejects null elements with NullPointerException, so a null appScreen
                // is dropped while loading. The direct path above passes it on to pushAppView.
                mPageViewQueue.add(appScreen);
            } catch (NullPointerException e) {
                Logger.d("appScreen is null.");
                return;
            }
        }
    }

    /**
     * Sends a page view of the most recently used Activity.
     * Use this method to reduce a gap between Activities.
     * e.g. PlayerActivity -> NotificationActivity -> PlayerActivity.
     *
     * @param fromActivity Activity which is going to stop
     */
    public void trackRecentPageView(Activity fromActivity) {
        if (fromActivity != null) {
            // Only another app's package is sent, with the package name used as the screen name.
            // Returning to one of this app's own activities sends nothing.
            String recentPackage = getRecentPackage(fromActivity);
            if (recentPackage != null
                    && !recentPackage.equals(fromActivity.getPackageName())) {
                trackPageView(recentPackage);
            }
        }
    }

    /**
     * Sends an event without label and value.
     *
     * @param category The category of the event
     * @param action The action of the event
     */
    public void trackEvent(String category, String action) {
        // A null label and a value of 0 mean "not used".
        trackEvent(category, action, null, 0);
    }

    /**
     * Sends an event.
     *
     * @param category The category of the event
     * @param action The action of the event
     * @param label (not use if null)
     * @param value (not use if 0)
     */
    public synchronized void trackEvent(String category, String action,
            String label, long value) {
        if (isTrackerAvailable()) {
            Logger.d("trackEvent category=" + category + ", action=" + action
                    + ", label=" + label + ", value=" + value);
            // Unlike the page view and custom dimension paths, exceptions from pushEvent are not
            // caught here and reach the caller.
            GaGtmUtils.getInstance(mContext).pushEvent(category, action, label, value);
        } else if (mInitializing) {
            try {
                mEventQueue.add(new GaEvent(category, action, label, value));
            } catch (NullPointerException e) {
                Logger.d("event is null.");
                return;
            }
        }
    }

    /**
     * Gets the package name of app launched before the given activity.
     * This method uses the hidden api
     * (android.app.ActivityManagerNative.getLaunchedFromPackage)
     * and falls back to the recent tasks when it gives no result.
     *
     * @param fromActivity The target Activity.
     * @return The launched packageName
     */
    private String getRecentPackage(Activity fromActivity) {
        String packageName = null;
        // This hidden API may be absent on some platforms. That shows up as NoSuchMethodError, an
        // Error rather than an Exception, so it needs its own catch.
        try {
            // Throws RemoteException
            packageName = ActivityManagerNative.getDefault()
                    .getLaunchedFromPackage(fromActivity.getActivityToken());
        } catch (NoSuchMethodError e) {
            Logger.e("getLaunchedFromPackage() method does not exist in this platform.");
        } catch (RemoteException re) {
            // dead process...
            Logger.e("RemoteException happened.");
        } finally {
            // The fallback also runs when the call succeeded but returned null.
            if (packageName == null) {
                ActivityManager am = (ActivityManager) fromActivity.getSystemService(
                        Context.ACTIVITY_SERVICE);
                // The first element is the current running-activity
                List<ActivityManager.RecentTaskInfo> taskinfo =
                        am.getRecentTasks(MY_WANTED_TIMEOUT, 0);

                // Index 0 is the current task, so at least two entries are needed to read the
                // previous one at index 1.
                if (taskinfo != null && taskinfo.size() > 1) {
                    ComponentName component = taskinfo.get(1).baseIntent.getComponent();
                    if (component != null) {
                        packageName = component.getPackageName();
                    }
                }
            }
        }

        // An empty name is turned into null, so callers need only a null check.
        if (TextUtils.isEmpty(packageName)) {
            packageName = null;
        }
        return packageName;
    }

    private boolean isDataUsageEnabled() {
        return mSettings.isDataUsageEnabled();
    }

    /**
     * Checks if the tracker is initialized and data usage is enabled.
     *
     * @return true if data can be sent
     */
    private boolean isTrackerAvailable() {
        boolean result = false;
        // mSettings is read only after mInitialized is true. By then init() has passed the GA
        // check that creates it.
        if (mInitialized == false) {
            Logger.e("PodcastTracker is not initialized yet.");
        } else if (isDataUsageEnabled() == false) {
            Logger.d("data usage disabled");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * set app basic information
     * @param context the application context
     */
    private void setAppBasicInfo(Context context) {
        // custom dimension model
        setCustomDimension(CustomDimension.MODEL, Build.MODEL);
        // custom dimension build
        setCustomDimension(CustomDimension.BUILD, Build.ID);
        // custom dimension build variant
        setCustomDimension(CustomDimension.BUILD_VARIANT, Build.TYPE);
    }

    /**
     * Finalizes the tracker.
     */
    private synchronized void fin() {

        if (mInitialized) {
            // After this mInitialized is false and mInitializing is false, so later track calls
            // are dropped rather than queued.
            ContainerHolder holder = GaGtmUtils.getInstance(mContext).getContainerHolder();

            if (holder != null) {
                holder.release();
            }

            mInitialized = false;
        }
    }

    /**
     * Definitions of custom dimension.
     *
     */
    public enum CustomDimension {
        /** device model */
        MODEL("podcast-model"),
        /** build ID (=Android build number) */
        BUILD("podcast-build"),
        /** audio sample rate */
        SAMPLE_RATE("podcast-sampleRate"),
        /** build variant */
        BUILD_VARIANT("podcast-buildVariant"),
        /** num of channels of the user */
        NUM_OF_CHANNELS("podcast-numOfChannels");

        /**
         * Constant order matters. index() is ordinal() + 1, so MODEL is 1 and NUM_OF_CHANNELS is
         * 5, and inserting or reordering constants shifts every later index. Only the key is
         * pushed to the data layer; the index appears in the log alone.
         */
        private String mKey;

        private CustomDimension(String key) {
            mKey = key;
        }

        /**
         * Returns the GA index of the Custom Dimension.
         * E.g. 1 for the first CD, 2 for the second one, etc.
         *
         * @return The custom dimension index
         */
        int index() {
            // Defined values are: 1, 2, ...
            return ordinal() + 1;
        }

        /**
         * Returns the key of the Custom Dimension.
         * This key will be used to map custom dimension
         * in the GTM framework.
         *
         * @return The GA key of the Custom Dimension
         */
        String key() {
            return mKey;
        }
    }

    /**
     * Definitions of screen name for GA page view.
     */
    public static class Screen {
        public static final String LIBRARY_CHANNELS = "library_channels";
        public static final String LIBRARY_EPISODES = "library_episodes";
        public static final String LIBRARY_PLAY = "library_play";
        public static final String NOTIFICATION = "notification";
        public static final String SETTINGS = "settings";
        public static final String STORE = "store";
        public static final String STORE_SUBSCRIBE = "store_subscribe";
        public static final String WIDGET = "widget";
    }

    /**
     * Definitions of event parameters for GA.
     */
    public static class Event {

        /**
         * Definitions of event action for GA.
         */
        public static class Action {
            /** EPISODE_DOWNLOAD(MANUAL) */
            public static final String DOWNLOAD_MANUAL = "download_manual";
            /** EPISODE_DOWNLOAD(AUTO) */
            public static final String DOWNLOAD_AUTO = "download_auto";
            /** PLAY(LOCAL) */
            public static final String PLAY_LOCAL = "play_local";
            /** PLAY(STREAMING) */
            public static final String PLAY_STREAMING = "play_streaming";

            /** SUBSCRIBE_FROM_LIST */
            public static final String SUBSCRIBE_FROM_LIST = "subscribe_from_list";
            /** SUBSCRIBE_FROM_URL */
            public static final String SUBSCRIBE_FROM_URL = "subscribe_from_url";
            /** SUBSCRIBE_FROM_EXTERNAL */
            public static final String SUBSCRIBE_FROM_EXTERNAL = "subscribe_from_external";

            /** IMPORT_DIALOG_SHOW */
            public static final String IMPORT_DIALOG_SHOW = "import_dialog_show";
            /** IMPORT_DIALOG_ACTION */
            public static final String IMPORT_DIALOG_ACTION = "import_dialog_action";
            /** IMPORT_COMPLETE */
            public static final String IMPORT_COMPLETE = "import_complete";
            /** IMPORT_CANCEL */
            public static final String IMPORT_CANCEL = "import_cancel";

            /** WIDGET_ADDED */
            public static final String WIDGET_ADDED = "widget_added";
            /** WIDGET_REMOVED */
            public static final String WIDGET_REMOVED = "widget_removed";

            /** UPDATE_PLAYBACK_STATUS */
            public static final String UPDATE_PLAYBACK_STATUS = "update_playback_status";

            /** CATEGORY for GA Event "Category" string */
            public static final String CATEGORY = "action";

            /**
             * Definitions of event action Label for GA.
             */
            public static class Label {

                /** AUTO(IMPORT_DIALOG) */
                public static final String IMPORT_AUTO = "auto";
                /** MANUAL(IMPORT_DIALOG) */
                public static final String IMPORT_MANUAL = "manual";
                /** DISMISS(IMPORT_DIALOG) */
                public static final String IMPORT_DISMISS = "dismiss";
                /** NEVER(IMPORT_DIALOG) */
                public static final String IMPORT_NEVER = "never";

                public static final String IMPORT_DO = "do";
                public static final String IMPORT_XTM = "xtm";
                public static final String IMPORT_OTHERS = "others";
            }
        }

        /**
         * Definitions of setting items for GA events.
         */
        public static class SettingItem {
            /** CATEGORY(SETTING_ITEM) */
            public static final String CATEGORY = "setting_item";

            /** DATA_USAGE(SETTING_ITEM) */
            public static final String DATA_USAGE = "data_usage";
            /** AUTO_DOWNLOAD(SETTING_ITEM) */
            public static final String AUTO_DOWNLOAD = "auto_download";
            /** AUTO_UPDATE(SETTING_ITEM) */
            public static final String AUTO_UPDATE = "auto_update";
            /** SORT_CHANNELS(SETTING_ITEM) */
            public static final String SORT_CHANNELS = "sort_channels";
            /** KEEP_EPISODES(SETTING_ITEM) */
            public static final String KEEP_EPISODES = "keep_episodes";
            /** SORT_EPISODES(SETTING_ITEM) */
            public static final String SORT_EPISODES = "sort_episodes";
            /** MOBILE_USAGE_AUTO_DOWNLOAD(SETTING_ITEM) */
            public static final String MOBILE_USAGE_AUTO_DOWNLOAD = "mobile_usage_auto_download";
        }

        /**
         * Definitions of setting values for GA events.
         */
        public static class SettingValue {

            public static final String CATEGORY = "setting_value";

            public static final String DATA_USAGE = "data_usage";
            public static final String AUTO_DOWNLOAD = "auto_download";
            public static final String AUTO_UPDATE = "auto_update";
            public static final String SORT_CHANNELS = "sort_channels";
            public static final String KEEP_EPISODES = "keep_episodes";
            public static final String SORT_EPISODES = "sort_episodes";
            public static final String MOBILE_USAGE_AUTO_DOWNLOAD = "mobile_usage_auto_download";
        }
    }

    /**
     * GA Custom Dimension class to save its key and value.
     *
     */
    private static class GaCustomDimension {
        public String mKey;
        public String mValue;

        /**
         * Constructor.
         *
         * @param key The key that maps the custom dimension.
         * @param value The value that the custom dimension holds
         */
        public GaCustomDimension(String key, String value) {
            mKey = key;
            mValue = value;
        }
    }

    /**
     * GA Event Class.
     * Holds an event queued while the container is loading.
     *
     */
    private static class GaEvent {
        public String mCategory;
        public String mAction;
        public String mLabel;
        /**
         * 0 means the value is not used.
         */
        public long mValue;

        /**
         * Generates a new event.
         *
         * @param category The category of the event.
         * @param action The action of the event.
         * @param optLabel The label of the event. (Can be null)
         * @param optValue The value of the event. (Not use if 0)
         */
        public GaEvent(String category, String action, String optLabel, long optValue) {
            mCategory = category;
            mAction = action;
            mLabel = optLabel;
            mValue = optValue;
        }

    }
}
