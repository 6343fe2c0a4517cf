package com.velnenor.picnic.util;

import android.net.Uri;

/**
 * Tells the caches when storage is mounted or unmounted.
 */
public interface DiskMonitor {

    /**
     * Receives mount changes; the Uri is the mount point.
     */
    public interface Listener {
        void onMount(Uri mount);

        void onUnmount(Uri mount);
    }

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);
}
