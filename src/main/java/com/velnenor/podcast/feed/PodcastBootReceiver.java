/*
 * On a boot-completed broadcast, starts PodcastUpdateService with the set-scheduler action and a
 * period extra of 60000 (60 * 1000); every other broadcast is only logged.
 */
package com.velnenor.podcast.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.podcast.Logger;

/**
 * Receive intents about the boot.
 */
public class PodcastBootReceiver extends BroadcastReceiver {

    // Update period handed to the scheduler after the boot.
    private static final int UPDATE_PERIOD_AFTER_BOOT_COMPLETE = 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d("onReceive: " + action);
        // Comparing from the constant side means a null action is simply ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBootCompleted(context);
        }
    }

    private void onBootCompleted(Context context) {
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.velnenor.podcast.action.SET_SCHEDULER");
        intent.putExtra("com.velnenor.podcast.extra.PERIOD", UPDATE_PERIOD_AFTER_BOOT_COMPLETE);
        context.startService(intent);
    }
}
