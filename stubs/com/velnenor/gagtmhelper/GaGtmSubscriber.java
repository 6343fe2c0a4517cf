/*
 * Stand-in for the analytics helper's GaGtmSubscriber, which can't be had here. The real one follows the system's
 * analytics setting; the stand-in only keeps whether it is subscribed.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

public class GaGtmSubscriber {

    private final Context mContext;
    private boolean mSubscribed = false;

    public GaGtmSubscriber(Context context) {
        mContext = context;
    }

    public synchronized void subscribeGaSettingChanges() {
        mSubscribed = true;
    }

    public synchronized void unsubscribeGaSettingChanges() {
        mSubscribed = false;
    }
}
