/*
 * Checks how the update service's scheduler action arms or cancels the periodic update alarm and
 * enables or disables the boot receiver, and that a boot re-arms the alarm whose firing updates
 * all feeds. The helpers read the boot receiver's enabled state from the package manager, send the
 * scheduler action through the host, and check the single alarm the host reports: an
 * elapsed-realtime wakeup due the given period from now, carrying the periodic update action, with
 * the boot receiver enabled.
 */
package com.velnenor.podcast.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.velnenor.podcast.AppHost;
import com.velnenor.podcast.settings.PodcastSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Rule
    public final AppHost mHost = new AppHost().online();

    private int bootReceiverState() {
        return mHost.mContext.getPackageManager().getComponentEnabledSetting(
                new ComponentName(mHost.mContext, PodcastBootReceiver.class));
    }

    private void setScheduler() {
        mHost.start(AppHost.intent(PodcastUpdateService.ACTION_SET_SCHEDULER));
    }

    private void assertAlarmIn(long period) {
        ShadowAlarmManager.ScheduledAlarm alarm = mHost.alarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger time only has to fall within 1000 ms of now plus the period.
        assertEquals(SystemClock.elapsedRealtime() + period, alarm.getTriggerAtMs(), 1000);
        assertEquals(PodcastUpdateService.ACTION_UPDATE_FEED_PERIODIC,
                shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void schedulerFollowsChannelsAndAutoUpdate() {
        // With no channel subscribed yet, the scheduler arms nothing and leaves the boot receiver
        // disabled.
        setScheduler();
        assertNull(mHost.alarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

        new FeedUpdater(mHost.mContext).subscribeChannel(mHost.serve("/a.xml", "A", "a1"));
        PodcastSettings settings = new PodcastSettings(mHost.mContext);
        settings.setAutoUpdate(PodcastSettings.AutoUpdate.WEEKLY);
        setScheduler();
        // With one channel and weekly auto-update, the alarm lies seven days ahead.
        assertAlarmIn(7 * AlarmManager.INTERVAL_DAY);

        // Switching auto-update to NONE cancels the alarm and disables the receiver even though a
        // channel remains.
        settings.setAutoUpdate(PodcastSettings.AutoUpdate.NONE);
        setScheduler();
        assertNull(mHost.alarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void bootReArmsAndTheAlarmUpdatesAllFeeds() {
        String url = mHost.serve("/a.xml", "A", "a1");
        new FeedUpdater(mHost.mContext).subscribeChannel(url);

        // The system delivers BOOT_COMPLETED to the receiver, which asks for the scheduler.
        new PodcastBootReceiver().onReceive(mHost.mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver only queues a service start, so the test starts that intent itself; the
        // re-armed alarm is then due one minute (60000 ms) ahead.
        mHost.start(mHost.nextStartedUpdateService());
        assertAlarmIn(60000);

        // The alarm fires: every feed is updated and the alarm is armed again for a day.
        mHost.serve("/a.xml", "A", "a1", "a2");
        // Firing the alarm only queues a service start, so the test takes the next queued intent,
        // checks that it carries the periodic action and runs it.
        shadowOf(mHost.mContext.getSystemService(AlarmManager.class)).fireAlarm(mHost.alarm());
        Intent periodic = mHost.nextStartedUpdateService();
        assertEquals(PodcastUpdateService.ACTION_UPDATE_FEED_PERIODIC, periodic.getAction());
        mHost.start(periodic);
        assertEquals("pending", mHost.episodes(mHost.channelId(url)).get("a2"));
        assertAlarmIn(AlarmManager.INTERVAL_DAY);
    }
}
