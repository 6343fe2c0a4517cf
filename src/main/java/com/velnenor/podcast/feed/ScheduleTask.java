package com.velnenor.podcast.feed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.settings.PodcastSettings;

/**
 * ScheduleTask is responsible for checking if the periodic update task is necessary. If necessary
 * then the next execution time will be set as an alarm in the {@link AlarmManager}. Otherwise the
 * alarm will be stopped, so that the feeds will be manually updated.
 */
class ScheduleTask extends TaskBase {
    private final Context mContext;
    private final FeedUpdater mUpdater;
    /**
     * Milliseconds: an hour is 3,600,000, a day 86,400,000 and a week 604,800,000.
     */
    private static final long PERIOD_HOUR = 60 * 60 * 1000L;
    private static final long PERIOD_DAY = 24 * PERIOD_HOUR;
    private static final long PERIOD_WEEK = 7 * PERIOD_DAY;
    /**
     * A value above 0 replaces the settings period. Otherwise the settings period is used.
     */
    private final long mRequestedPeriod;

    ScheduleTask(Context context, FeedUpdater updater, long requestedPeriod) {

        if (context == null || updater == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mContext = context;
        mUpdater = updater;
        mRequestedPeriod = requestedPeriod;
    }

    @Override
    public void runTask() {
        // The boot receiver is enabled exactly when an alarm was set, and disabled otherwise.
        boolean isEnabled = schedulePeriodicUpdate();
        setBootReceiverEnabled(isEnabled);
    }

    /**
     * Schedule a periodic update task for this application.
     * If data usage is disabled, no channel exists or auto update is off, then
     * any scheduled alarm will be terminated.
     * @return true if update task is scheduled.
     */
    private boolean schedulePeriodicUpdate() {
        boolean scheduled = false;
        boolean isDataUsageEnabled =
                new PodcastSettings(mContext).isDataUsageEnabled();

        Intent intent = new Intent(mContext, PodcastUpdateService.class);
        intent.setAction(PodcastUpdateService.ACTION_UPDATE_FEED_PERIODIC);
        // The same request code, intent and flags as every earlier run yield a matching
        // PendingIntent, so cancel() removes the alarm set before.
        int flag = 0;
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, flag);
        AlarmManager alarmManager = (AlarmManager)
                mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves at most one alarm pending after each run.
        alarmManager.cancel(pendingIntent);

        // If there's no channel, no need to set
        if (isDataUsageEnabled && mUpdater.channelExists()) {
            PodcastSettings podcastSettings = new PodcastSettings(mContext);
            long updatePeriodLong;
            switch (podcastSettings.getAutoUpdate()) {
                case DAILY:
                    updatePeriodLong = PERIOD_DAY;
                    break;
                case THREE_DAYS:
                    updatePeriodLong = 3 * PERIOD_DAY;
                    break;
                case WEEKLY:
                    updatePeriodLong = PERIOD_WEEK;
                    break;
                // Any other auto-update setting returns false with the alarm already cancelled.
                default:
                    return scheduled;
            }
            // Applied only when the setting is one of the periods above.
            if (mRequestedPeriod > 0) {
                updatePeriodLong = mRequestedPeriod;
            }
            Logger.d("schedulePeriodicUpdate: " + updatePeriodLong);
            // Measured from boot, and it wakes the device. A set() alarm fires once.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + updatePeriodLong, pendingIntent);
            scheduled = true;
        }

        return scheduled;
    }

    /**
     * Enable or disable the boot receiver.
     * @param isEnabled whether boot receiver is to be enabled.
     */
    private void setBootReceiverEnabled(boolean isEnabled) {
        Logger.d("setBootReceiverEnabled: " + isEnabled);
        ComponentName receiver = new ComponentName(
                mContext, PodcastBootReceiver.class);
        PackageManager pm = mContext.getPackageManager();
        if (isEnabled) {
            // DONT_KILL_APP keeps this process, and the running task, alive while the setting
            // changes.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
