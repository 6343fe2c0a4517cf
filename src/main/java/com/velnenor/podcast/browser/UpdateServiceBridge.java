package com.velnenor.podcast.browser;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.feed.IPodcastUpdateService;
import com.velnenor.podcast.feed.IPodcastUpdateServiceCallback;
import com.velnenor.podcast.feed.PodcastUpdateService;
import com.velnenor.podcast.opml.OpmlFile;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * UI-thread UpdateServiceBridge class. Bridges between UI-thread and the Update service.
 */
public class UpdateServiceBridge {

    private static final String TAG = "UpdateServiceBridge";
    private static final long INIT_TIMEOUT_SECONDS = 5;

    private final HandlerThread mThread;
    private IPodcastUpdateService mService;
    private IListener mListener;
    private IImportListener mImportListener;
    private IServiceConnectListener mServiceConnectListener;
    private ServiceConnection mServiceConnection;
    private final Handler mHandler;
    private final Handler mUiHandler;
    private final Context mContext;
    private volatile boolean mIsReleased;

    /**
     * @param context The context.
     */
    UpdateServiceBridge(Context context) {
        // Fails fast, because the context is needed for binding and for building the service
        // Intent.
        if (context == null) {
            throw new IllegalArgumentException("Args cannot be null.");
        }
        // getLooper() returns null until the thread has started, so createHandler() starts mThread
        // before building the worker Handler on its looper.
        mThread = new HandlerThread(TAG);
        mHandler = createHandler();
        // Binds to the looper of the constructing thread, so the bridge must be created on a
        // thread with a Looper. Every listener callback is posted here.
        mUiHandler = new Handler();
        mContext = context;
        // BIND_SERVICE is queued first. Commands sent later wait behind it on the same queue, so
        // they see mService once the bind has finished or timed out.
        initialize();
    }

    /**
     * Interface which the UI will listen to callbacks.
     */
    interface IListener {

        /**
         * This method will be called upon subscribe feed completed. Set to false if subscribe
         * failed.
         *
         *  @param result The result of the subscribed feed.
         */
        void onSubscribeCompleted(boolean result);

        /**
         * This method will be called upon the specified channel update was changed.
         *
         * @param channelId Channel id.
         */
        void onRefreshChanged(int channelId);

        /**
         * This method will be called upon the updating list was changed.
         */
        void onRefreshChanged();
    }

    /**
     * Interface which the UI will listen to callbacks.
     */
    interface IImportListener {
        /**
         * Notifies of finishing import feed.
         *
         * @param result result of the imported feed.
         */
        void onImportCompleted(boolean result);
    }

    /**
     * Interface which the UI will listen to callbacks.
     */
    interface IServiceConnectListener {
        /**
         * Notifies of connecting service.
         */
        void onServiceConnected();
    }

    /**
     * Helper class for {@link IListener}. Can be used as a base class for listeners, so that those
     * listeners which has no interest of a callback can drop it.
     */
    abstract static class SubscribeListener implements IListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onRefreshChanged() {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRefreshChanged(int channelId) {
            // do nothing
        }
    }

    /**
     * Initializes the bridge.
     */
    void initialize() {
        Logger.d("initialize");
        sendRequest(Command.BIND_SERVICE);
    }

    /**
     * Releases the bridge. This method will unbind the service.
     */
    void release() {
        Logger.d("release");
        mIsReleased = true;
        // Quitting drops commands still queued on mThread. The unbind below runs on the caller's
        // thread, not on mThread.
        mThread.quit();
        doUnbindService();
    }

    /**
     * Sets the listener for the callback.
     *
     * @param listener The listener for receiving callbacks.
     */
    void setListener(IListener listener) {
        mListener = listener;
        // A listener set after the connection is up still gets an initial onRefreshChanged(). It
        // is posted, so it runs after setListener returns.
        if (mService != null && mServiceConnection != null) {
            notifyServiceConnected();
        }
    }

    /**
     * Sets the import listener for the callback.
     *
     * @param importListener The import listener for callback.
     */
    void setImportListener(IImportListener importListener) {
        mImportListener = importListener;
    }

    void setServiceConnectListener(IServiceConnectListener serviceConnectListener) {
        mServiceConnectListener = serviceConnectListener;
    }

    /**
     * Start subscribe feed.
     *
     * @param uriString The URI string of the feed to load.
     */
    void startSubscribe(String uriString) {
        Logger.d("startSubscribe");
        sendRequest(Command.SUBSCRIBE, uriString);
    }

    /**
     * Start import many feeds.
     *
     * @param opmlList List containing opml files with entries to import.
     */
    void startImport(final List<OpmlFile> opmlList) {
        Logger.d("startImport");
        sendRequest(Command.IMPORT, opmlList);
    }

    /**
     * Cancels import.
     */
    void cancelImport() {
        Logger.d("cancelImport");
        sendRequest(Command.CANCEL_IMPORT);
    }

    /**
     * Request to refresh the feed of the specified channel.
     *
     * @param channelId Channel id to update.
     */
    void startRefresh(int channelId) {
        Logger.d("startRefresh: " + channelId);
        sendRequest(Command.REFRESH, channelId);
    }

    /**
     * Request to refresh all feeds.
     */
    void startRefreshAll() {
        Logger.d("startRefreshAll");
        sendRequest(Command.REFRESH_ALL);
    }

    /**
     * Send Request.
     *
     * @param command Command
     */
    private void sendRequest(int command) {
        // obtainMessage() takes a Message from the shared pool targeted at mHandler. After
        // sendMessage the Message belongs to the queue and must not be reused.
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        mHandler.sendMessage(msg);
    }

    /**
     * Send Request.
     *
     * @param command Command
     * @param arg1 Argument 1
     */
    private void sendRequest(int command, int arg1) {
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        msg.arg1 = arg1;
        mHandler.sendMessage(msg);
    }

    /**
     * Send Request.
     *
     * @param command Command
     * @param string String object
     */
    private void sendRequest(int command, String string) {
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        msg.obj = string;
        mHandler.sendMessage(msg);
    }

    /**
     * Send Request.
     *
     * @param command Command
     * @param list list of OPML files object
     */
    private void sendRequest(int command, List<OpmlFile> list) {
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        msg.obj = list;
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private Handler createHandler() {
        mThread.start();
        return new Handler(mThread.getLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                // Once mIsReleased is true, every queued command is dropped without reaching the
                // service.
                if (mIsReleased) {
                    Logger.w("handleMessage: The handler have been already released.");
                    return;
                }
                // Commands run one at a time on mThread in the order sent. This keeps blocking
                // binder calls off the UI thread. Unknown codes are ignored.
                switch (msg.what) {
                    case Command.BIND_SERVICE:
                        doBindService();
                        break;
                    case Command.SUBSCRIBE: {
                        // msg.obj is passed through unchanged, so a null URI or list reaches the
                        // service as null.
                        final String uriString = (String)msg.obj;
                        doSubscribe(uriString);
                        break;
                    }
                    case Command.REFRESH: {
                        // The channel id travels in arg1, which needs no object allocation.
                        final int channelId = msg.arg1;
                        doRefresh(channelId);
                        break;
                    }
                    case Command.REFRESH_ALL:
                        doRefreshAll();
                        break;
                    case Command.IMPORT: {
                        final List<OpmlFile> opmlList = (List<OpmlFile>) msg.obj;
                        doImport(opmlList);
                        break;
                    }
                    case Command.CANCEL_IMPORT:
                        doCancel();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Binds my service
     */
    private void doBindService() {
        // This only logs. A new connection is still created and bound below.
        if (mService != null && mServiceConnection != null) {
            Logger.d("doBindService: Service is already connected.");
        }
        final CountDownLatch connectionLatch = new CountDownLatch(1);
        final Intent intent = new Intent(mContext, PodcastUpdateService.class);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(
                    ComponentName componentName, IBinder iService) {
                mService = IPodcastUpdateService.Stub.asInterface(iService);
                connectionLatch.countDown();
            }

            // Clearing both fields makes every mService == null check treat the bridge as unbound.
            // Unbinding here means the system will not reconnect this connection later.
            public void onServiceDisconnected(ComponentName componentName) {
                mService = null;
                mServiceConnection = null;
                mContext.unbindService(this);
                Logger.e("doBindService: Connection failed or disconnected.");
            }
        };
        if(!mContext.bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE)) {
            Logger.e("doBindService: bindService failed.");
        } else {
            try {
                // This runs on mThread and blocks it for up to 5 seconds. onServiceConnected
                // arrives on the main thread, so it can release the latch while the worker waits.
                // A timeout returns false and is not checked, so mService can still be null
                // afterwards.
                connectionLatch.await(INIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // If interrupted, the bind is undone and neither callback registration nor
                // listener notification happens.
                ServiceConnection conn = mServiceConnection;
                if (conn != null) {
                    mContext.unbindService(conn);
                }
                Logger.e("doBindService: Connection failed or disconnected.");
                return;
            }
            if (mIsReleased) {
                Logger.w("doBindService: The bridge have been already released.");
                return;
            }
            // Read once into a local because onServiceDisconnected on the main thread may clear
            // the field at any time.
            IPodcastUpdateService service = mService;
            if (service != null) {
                try {
                    service.registerCallback(mServiceCallback);
                } catch (RemoteException e) {
                    Logger.e("doBindService", e);
                    return;
                }
            }
            // Also reached after a timeout with no service. The is* and getRefreshList queries
            // then report false or null until the connection arrives.
            notifyServiceConnected();
        }
    }

    /**
     * Unbinds my service
     */
    private void doUnbindService() {
        // Local copies guard against onServiceDisconnected clearing the fields during teardown.
        ServiceConnection conn = mServiceConnection;
        if (conn != null) {
            IPodcastUpdateService coreService = mService;
            if (coreService != null) {
                try {
                    // The callback is unregistered before unbinding, so the service stops posting
                    // to this bridge. A RemoteException is logged and teardown continues.
                    coreService.unregisterCallback(mServiceCallback);
                } catch (RemoteException e) {
                    Logger.e("doUnbindService", e);
                }
                mService = null;
            }
            mContext.unbindService(conn);
            mServiceConnection = null;
        }
    }

    /**
     * Calls remote method subscribeFeed.
     *
     * @param uriString The uri string.
     */
    private void doSubscribe(String uriString) {
        // A request made while unbound is logged and dropped, not retried after connecting.
        if (mService == null) {
            Logger.w("doSubscribe: Service is not binded.");
        } else {
            try {
                mService.subscribeFeed(uriString);
            } catch (RemoteException e) {
                Logger.e("doSubscribe", e);
            }
        }
    }

    /**
     * Calls remote method importFeeds.
     *
     * @param opmlList OPML file list to import feeds.
     */
    private void doImport(List<OpmlFile> opmlList) {
        if (mService == null) {
            Logger.w("doSubscribe: Service is not binded.");
        } else {
            try {
                mService.importFeeds(opmlList);
            } catch (RemoteException e) {
                Logger.e("doSubscribe", e);
            }
        }
    }

    /**
     * Calls remote command cancel import.
     */
    private void doCancel() {
        if (mService == null) {
            Logger.w("doCancel: Service is not binded.");
        } else {
            try {
                mService.cancelImport();
            } catch (RemoteException e) {
                Logger.e("doCancel", e);
            }
        }
    }

    /**
     * Calls remote method updateFeed().
     *
     * @param channelId Channel id.
     */
    private void doRefresh(int channelId) {
        if (mService == null) {
            Logger.w("doRefresh: Service is not binded.");
        } else {
            try {
                mService.updateFeed(channelId);
            } catch (RemoteException e) {
                Logger.e("doRefresh", e);
            }
        }
    }

    /**
     * Calls remote method updateAllFeeds().
     */
    private void doRefreshAll() {
        if (mService == null) {
            Logger.w("doRefreshAll: Service is not binded.");
        } else {
            try {
                mService.updateAllFeeds();
            } catch (RemoteException e) {
                Logger.e("doRefreshAll", e);
            }
        }
    }

    /**
     * Notifies the service is connected.
     */
    private void notifyServiceConnected() {
        // Posted because doBindService runs on mThread, while listeners expect the UI thread. Each
        // listener is read when the Runnable runs, so one replaced or cleared in the meantime is
        // the one used.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                IListener listener = mListener;
                if (listener != null) {
                    listener.onRefreshChanged();
                }
                IServiceConnectListener serviceConnectListener = mServiceConnectListener;
                if (serviceConnectListener != null) {
                    serviceConnectListener.onServiceConnected();
                }
            }
        });
    }

    /**
     * Binder callbacks arrive on binder threads. Each one is re-posted to mUiHandler, and the
     * listener is looked up only when it runs.
     */
    protected IPodcastUpdateServiceCallback mServiceCallback =
            new IPodcastUpdateServiceCallback.Stub() {
        @Override
        public void onSubscribeCompleted(final boolean result)
                throws RemoteException {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IListener listener = mListener;
                    if (listener != null) {
                        listener.onSubscribeCompleted(result);
                    }
                }
            });
        }

        @Override
        public void onImportOpmlCompleted(final boolean result) throws RemoteException {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IImportListener listener = mImportListener;
                    if (listener != null) {
                        listener.onImportCompleted(result);
                    }
                }
            });
        }

        @Override
        public void onUpdateChanged(final int channelId) throws RemoteException {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IListener listener = mListener;
                    if (listener != null) {
                        listener.onRefreshChanged(channelId);
                    }
                }
            });
        }

        @Override
        public void onUpdatesChanged() throws RemoteException {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IListener listener = mListener;
                    if (listener != null) {
                        listener.onRefreshChanged();
                    }
                }
            });
        }
    };

    /**
     * A synchronous binder call on the caller's thread. It returns null when unbound or on
     * RemoteException, so callers must handle null.
     */
    int[] getRefreshList() {
        int[] updateList = null;
        if (mService == null) {
            Logger.d("getRefreshList: Service is not binded.");
        } else {
            try {
                updateList = mService.getUpdateList();
            } catch (RemoteException e) {
                Logger.e("isRefreshing", e);
            }
        }
        return updateList;
    }

    /**
     * Check whether the specified channel is being updated or not. Valid only if the service
     * is connected.
     *
     * @param channelId Channel id.
     * @return true if specified channel is being updated. Otherwise, false.
     */
    boolean isRefreshing(int channelId) {
        // False is returned both when unbound and when the channel is idle. The result alone
        // cannot tell the two apart.
        boolean refreshing = false;
        if (mService == null) {
            Logger.d("isRefreshing: Service is not binded.");
        } else {
            try {
                refreshing = mService.isUpdating(channelId);
            } catch (RemoteException e) {
                Logger.e("isRefreshing", e);
            }
        }
        return refreshing;
    }

    /**
     * Check whether the all subscriptions is being updated or not. Valid only if the service
     * is connected.
     *
     * @return true if all subscriptions are being updated. Otherwise, false.
     */
    boolean isRefreshingAll() {
        // Same rule as isRefreshing: unbound or failed calls read as not refreshing.
        boolean refreshing = false;
        if (mService == null) {
            Logger.d("isRefreshingAll: Service is not binded.");
        } else {
            try {
                refreshing = mService.isUpdatingAll();
            } catch (RemoteException e) {
                Logger.e("isRefreshingAll", e);
            }
        }
        return refreshing;
    }

    /**
     * Check whether import is running. Valid only if the service
     * is connected.
     *
     * @return true if import is running.
     */
    boolean isImporting() {
        // Unbound or failed calls read as not importing.
        boolean refreshing = false;
        if (mService == null) {
            Logger.d("isImporting: Service is not binded.");
        } else {
            try {
                refreshing = mService.isImporting();
            } catch (RemoteException e) {
                Logger.e("isImporting", e);
            }
        }
        return refreshing;
    }

    /**
     * Internal command ids used by UpdateServiceBridge.
     */
    private static class Command {
        private static final int BIND_SERVICE = 0;
        private static final int SUBSCRIBE = 1;
        private static final int REFRESH = 2;
        private static final int REFRESH_ALL = 3;
        private static final int IMPORT = 4;
        private static final int CANCEL_IMPORT = 5;
    }
}
