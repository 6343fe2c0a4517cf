/*
 * Stand-in for Google Tag Manager's ContainerHolder (Play services), which can't be had here: it holds the default
 * container that the analytics stand-in loaded from the app's raw resource.
 */
package com.google.android.gms.tagmanager;

public class ContainerHolder {

    private final String mContainerId;
    private final byte[] mContainer;
    private boolean mReleased = false;

    public ContainerHolder(String containerId, byte[] container) {
        mContainerId = containerId;
        mContainer = container;
    }

    /**
     * Releases the container; the holder is of no further use.
     */
    public synchronized void release() {
        mReleased = true;
    }
}
