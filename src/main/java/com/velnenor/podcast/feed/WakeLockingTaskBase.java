/*
 * Runs a subclass's network work only while data usage is allowed, holding a partial wake lock and
 * a Wi-Fi lock for exactly the length of that work. When data usage is off, runTask skips the
 * locks and hands control to runProhibitedDataTransferTask instead. Subclasses call
 * checkConnection for an immediate test, or waitForConnection to block their worker thread until a
 * connectivity broadcast reports a usable network or a timeout passes.
 */
package com.velnenor.podcast.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.device.ConnectivityChecker;
import com.velnenor.podcast.settings.PodcastSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * WakeLockingTaskBase is a wake lock management class.
 */
abstract class WakeLockingTaskBase extends TaskBase {

    /**
     * Caps how long waitForConnection blocks; after 10000 ms with no qualifying broadcast it gives
     * up and returns false.
     */
    private static final long WAIT_MILLIS_NETWORK_CONNECTION = 10000L;
    private static final String WAKELOCK_TAG = "podcast_wakelock";
    private static final String WIFILOCK_TAG = "podcast_wifilock";

    private final Context mContext;
    private final PowerManager.WakeLock mWakeLock;
    private final WifiManager.WifiLock mWifiLock;
    private final PodcastSettings mSetting;

    protected WakeLockingTaskBase(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }

        mContext = context;
        mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        mWifiLock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).
                createWifiLock(WIFILOCK_TAG);
        mSetting = new PodcastSettings(context);
    }

    @Override
    public void runTask() {
        if (!isDataUsageEnabled()) {
            runProhibitedDataTransferTask();
        } else {
            try {
                // Acquiring inside the try means the finally block releases both locks even when
                // runWakeLockingTask throws.
                acquireLock();
                runWakeLockingTask();
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * Returns true if network is connected.
     *
     * @param wifiOnly true if wifi only is allowed, false otherwise
     * @return true if network is connected
     */
    protected boolean checkConnection(boolean wifiOnly) {
        // With wifiOnly true the left operand is false, so only a Wi-Fi connection counts; with
        // false, any connection passes.
        return (!wifiOnly && ConnectivityChecker.isConnected(mContext)) ||
                ConnectivityChecker.isWifiConnected(mContext);
    }

    /**
     * Waits until network connected.
     *
     * @param wifiOnly true if wifi only is allowed, false otherwise
     * @return true if network connected, false otherwise
     */
    protected boolean waitForConnection(boolean wifiOnly) {
        boolean connected = false;

        if (checkConnection(wifiOnly)) {
            connected = true;
        } else {
            // A count of one means the first qualifying broadcast releases the await below.
            final CountDownLatch latch = new CountDownLatch(1);

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // The receiver applies the same wifiOnly rule as checkConnection, so a non-Wi-Fi
            // connection does not end a Wi-Fi-only wait.
            BroadcastReceiver monitor = createWifiMonitor(latch, wifiOnly);

            try {
                mContext.registerReceiver(monitor, filter);
                // Returns true if the latch was counted down before the timeout, and false if the
                // full wait elapsed.
                connected = latch.await(WAIT_MILLIS_NETWORK_CONNECTION, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt is reported to the caller as no connection.
                connected = false;
            } finally {
                // Unregistering in finally keeps the receiver from outliving this call on every
                // exit path.
                mContext.unregisterReceiver(monitor);
            }
        }

        return connected;
    }

    /**
     * Returns true if data usage is enabled.
     *
     * @return true if data usage is enabled, false otherwise
     */
    protected boolean isDataUsageEnabled() {
        return mSetting.isDataUsageEnabled();
    }

    protected abstract void runProhibitedDataTransferTask();

    protected abstract void runWakeLockingTask();

    private BroadcastReceiver createWifiMonitor(final CountDownLatch latch, final boolean wifiOnly) {
        BroadcastReceiver monitor = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any connection ends the wait early, or only a Wi-Fi connection when wifiOnly.
                if (ConnectivityChecker.isConnected(context) &&
                        (!wifiOnly || ConnectivityChecker.isWifiConnected(context))) {
                    latch.countDown();
                }
            }
        };
        return monitor;
    }

    private void acquireLock() {
        mWakeLock.acquire();
        Logger.d("acquireLock: acquire wake lock");
        mWifiLock.acquire();
        Logger.d("acquireLock: acquire wifi lock");
    }

    /**
     * Called only from runTask's finally block, after acquireLock has run in the same call.
     */
    private void releaseLock() {
        mWakeLock.release();
        Logger.d("releaseLock: release wake lock");
        mWifiLock.release();
        Logger.d("releaseLock: release wifi lock");
    }
}
