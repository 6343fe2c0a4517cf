package com.velnenor.podcast.feed;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.velnenor.podcast.Logger;

/**
 * Sends the update service's events to every registered client callback.
 */
class CallbackSender {

    /**
     * Only one broadcast may run at a time on a RemoteCallbackList. The service's handler and the
     * task threads both send, so every broadcast holds this list's lock.
     */
    private final RemoteCallbackList<IPodcastUpdateServiceCallback> mCallbacks =
            new RemoteCallbackList<IPodcastUpdateServiceCallback>();

    /**
     * Event codes of the callbacks.
     */
    private static final int SUBSCRIBE_COMPLETED = 0;
    private static final int IMPORT_OPML_COMPLETED = 1;
    private static final int UPDATE_CHANGED = 2;
    private static final int UPDATES_CHANGED = 3;

    void registerCallback(IPodcastUpdateServiceCallback callback) {
        if (callback != null) {
            mCallbacks.register(callback);
        }
    }

    void unregisterCallback(IPodcastUpdateServiceCallback callback) {
        if (callback != null) {
            mCallbacks.unregister(callback);
        }
    }

    void notifySubscribeCompleted(boolean result) {
        broadcast(SUBSCRIBE_COMPLETED, result, 0);
    }

    void notifyImportOpmlCompleted(boolean result) {
        broadcast(IMPORT_OPML_COMPLETED, result, 0);
    }

    void notifyUpdateChanged(int channelId) {
        broadcast(UPDATE_CHANGED, false, channelId);
    }

    void notifyUpdatesChanged() {
        broadcast(UPDATES_CHANGED, false, 0);
    }

    /**
     * A client that has died or fails is skipped; the others still get the event.
     */
    private void broadcast(int event, boolean result, int channelId) {
        synchronized (mCallbacks) {
            int n = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    IPodcastUpdateServiceCallback callback = mCallbacks.getBroadcastItem(i);
                    try {
                        switch (event) {
                            case SUBSCRIBE_COMPLETED:
                                callback.onSubscribeCompleted(result);
                                break;
                            case IMPORT_OPML_COMPLETED:
                                callback.onImportOpmlCompleted(result);
                                break;
                            case UPDATE_CHANGED:
                                callback.onUpdateChanged(channelId);
                                break;
                            default:
                                callback.onUpdatesChanged();
                                break;
                        }
                    } catch (RemoteException e) {
                        Logger.e("broadcast: " + event, e);
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }
}
