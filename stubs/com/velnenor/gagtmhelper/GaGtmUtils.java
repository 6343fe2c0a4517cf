/*
 * Stand-in for the analytics helper's GaGtmUtils (Google Tag Manager over Google Analytics), which can't be had here.
 * It loads the default container from the raw resource that init() is given, reports the load to the listener on the
 * main thread, and keeps what is pushed in its data layer. It sends nothing anywhere.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class GaGtmUtils {

    /**
     * Told when the container has loaded, or failed to.
     */
    public interface onContainerLoadedListener {
        void onContainerLoaded(boolean success);
    }

    private static GaGtmUtils sInstance;
    private static String sContainerId;
    private static int sDefaultContainerRes;
    private static onContainerLoadedListener sPendingListener;

    private final Context mContext;
    private final DataLayer mDataLayer = new DataLayer();
    private ContainerHolder mContainerHolder;

    private GaGtmUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Sets the container to load; the load starts with the next getInstance().
     */
    public static synchronized void init(String containerId, int defaultContainerRes, int timeout,
            onContainerLoadedListener listener) {
        sContainerId = containerId;
        sDefaultContainerRes = defaultContainerRes;
        sPendingListener = listener;
    }

    public static synchronized GaGtmUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GaGtmUtils(context);
        }
        if (sPendingListener != null) {
            sInstance.load(sContainerId, sDefaultContainerRes, sPendingListener);
            sPendingListener = null;
        }
        return sInstance;
    }

    private void load(final String containerId, final int res, final onContainerLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try (InputStream in = mContext.getResources().openRawResource(res)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    synchronized (GaGtmUtils.this) {
                        mContainerHolder = new ContainerHolder(containerId, out.toByteArray());
                    }
                    success = true;
                } catch (IOException | RuntimeException e) {
                    success = false;
                }
                listener.onContainerLoaded(success);
            }
        });
    }

    public void pushAppView(String screen) {
        mDataLayer.push(DataLayer.mapOf("event", "openScreen", "screenName", screen));
    }

    public void pushEvent(String category, String action, String label, long value) {
        mDataLayer.push(DataLayer.mapOf("event", "event", "eventCategory", category, "eventAction", action,
                "eventLabel", label, "eventValue", value));
    }

    public void pushToDataLayer(Map<String, Object> update) {
        mDataLayer.push(update);
    }

    public synchronized ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * @return the data layer that holds what was pushed
     */
    public DataLayer getDataLayer() {
        return mDataLayer;
    }
}
