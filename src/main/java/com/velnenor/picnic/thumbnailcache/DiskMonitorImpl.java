/*
 * Relays storage broadcasts to registered listeners as onMount or onUnmount with the volume's URI.
 * The receiver is registered or unregistered only under the listener list's lock, when the count
 * goes from 0 to 1 or from 1 to 0, so its registration stays in step with the count. Dispatch runs
 * on a snapshot of the list.
 */
package com.velnenor.picnic.thumbnailcache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.velnenor.picnic.util.DiskMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the platform's storage mount broadcasts to the caches. The receiver is registered
 * while at least one listener is.
 */
class DiskMonitorImpl implements DiskMonitor {

    private final Context mContext;
    private final List<Listener> mListeners = new ArrayList<Listener>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri mount = intent.getData();
            if (mount == null) {
                return;
            }
            // Only ACTION_MEDIA_MOUNTED counts as a mount; unmounted, eject, removed and bad
            // removal all become onUnmount.
            boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
            // Listeners are copied, so one may unregister itself from its callback.
            List<Listener> listeners;
            synchronized (mListeners) {
                listeners = new ArrayList<Listener>(mListeners);
            }
            for (Listener l : listeners) {
                if (mounted) {
                    l.onMount(mount);
                } else {
                    l.onUnmount(mount);
                }
            }
        }
    };

    public DiskMonitorImpl(Context context) {
        mContext = context;
    }

    @Override
    public void registerListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
            // A size of 1 right after the add means the list was empty. Adding the same listener
            // twice keeps two entries, so it is called twice per broadcast and needs two
            // unregisters.
            if (mListeners.size() == 1) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_EJECT);
                filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
                // Media broadcasts carry the volume as a file: URI, and without this scheme the
                // filter would match none of them.
                filter.addDataScheme("file");
                mContext.registerReceiver(mReceiver, filter);
            }
        }
    }

    @Override
    public void unregisterListener(Listener listener) {
        synchronized (mListeners) {
            if (mListeners.remove(listener) && mListeners.isEmpty()) {
                mContext.unregisterReceiver(mReceiver);
            }
        }
    }
}
