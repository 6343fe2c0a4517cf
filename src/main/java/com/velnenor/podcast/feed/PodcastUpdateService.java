/*
 * Runs feed subscription, OPML import, feed updates, auto download and alarm rescheduling as
 * background tasks, taking requests from start intents and from a bound binder interface. Every
 * request is posted as a Message to a Handler created with the service, so the bookkeeping in
 * handleMessage runs one message at a time on that handler's thread. Work runs as TaskBase objects
 * on a two-thread pool; each submitted task stays in mTaskList until its completion listener posts
 * ON_TASK_COMPLETED back to the handler. The service stops itself once no tasks remain and no
 * client is bound. Subscribe and update completions chain further requests, such as
 * START_AUTO_DOWNLOAD and RESET_SCHEDULER, through the same handler.
 */
package com.velnenor.podcast.feed;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.opml.OpmlFile;
import com.velnenor.podcast.settings.PodcastSettings;
import com.velnenor.podcast.tracker.PodcastTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A service for handling requests to subscribe, import and update feeds and to download contents,
 * such as opml files and channel's entries. Periodic updates are scheduled with AlarmManager.
 */
public class PodcastUpdateService extends Service {
    /**
     * onStartCommand drops each of these actions except SET_SCHEDULER when data usage is disabled
     * in PodcastSettings.
     */
    public static final String ACTION_SUBSCRIBE_FEED =
            "com.velnenor.podcast.action.SUBSCRIBE_FEED";
    public static final String ACTION_UPDATE_FEED =
            "com.velnenor.podcast.action.UPDATE_FEED";
    public static final String ACTION_START_AUTO_DOWNLOAD =
            "com.velnenor.podcast.action.START_AUTO_DOWNLOAD";
    public static final String ACTION_UPDATE_FEED_PERIODIC =
            "com.velnenor.podcast.action.UPDATE_FEED_PERIODIC";
    public static final String ACTION_SET_SCHEDULER =
            "com.velnenor.podcast.action.SET_SCHEDULER";

    /**
     * A missing or negative EXTRA_ID means update all feeds. EXTRA_PERIOD defaults to -1, and
     * ScheduleTask overrides the period from settings only with a value above zero.
     */
    public static final String EXTRA_ID = "com.velnenor.podcast.extra.ID";
    public static final String EXTRA_PERIOD = "com.velnenor.podcast.extra.PERIOD";
    /**
     * Marks a whole update-all run in mUpdateList. isUpdatingAll tests for it, and getUpdateList
     * strips it out.
     */
    private static final int ID_ALL = -1;
    /**
     * Sent in msg.arg1 with UPDATE_FEED_ALL to tell the UpdateAllTask whether to auto download;
     * only the periodic alarm action sends TRUE.
     */
    private static final int TRUE = 1;
    private static final int FALSE = 0;
    /**
     * At most two tasks run at once; further submissions wait in the pool's queue.
     */
    private static final int NUM_OF_TASK_THREADS = 2;

    /**
     * Message.what codes, each handled by one case of handleMessage.
     */
    private static class Command {
        private static final int SUBSCRIBE_FEED = 0;
        private static final int IMPORT_FEEDS = 1;
        private static final int UPDATE_FEED = 2;
        private static final int UPDATE_FEED_ALL = 3;
        private static final int START_AUTO_DOWNLOAD = 4;
        private static final int RESET_SCHEDULER = 5;
        private static final int ON_TASK_COMPLETED = 6;
        private static final int ON_BIND = 7;
        private static final int ON_UNBIND = 8;
        private static final int CANCEL_IMPORT = 9;
    }

    /**
     * Written on the handler thread and read on binder threads through isImporting, so it is
     * volatile rather than locked.
     */
    private volatile boolean mOpmlImporting;
    private ExecutorService mExecutor;
    /**
     * Tasks that have been submitted but have not yet reported completion, keyed by task id. A
     * non-empty list keeps stopSelfIfIdle from stopping the service.
     */
    private final SparseArray<Runnable> mTaskList = new SparseArray<Runnable>();
    private FeedUpdater mUpdater;
    private ChannelScanner mScanner;
    private ContentDownloader mDownloader;
    private NotificationSender mNotifier;
    private CallbackSender mCallbackSender;
    /**
     * Changed only by ON_BIND and ON_UNBIND messages, so it is ordered with task completions on
     * the handler thread.
     */
    private boolean mIsBound;

    /**
     * Subscription URIs in progress and feed ids being updated are guarded by their own locks,
     * because binder threads read mUpdateList. mImportMap is touched only by the handler.
     */
    private final List<String> mSubscribeList = new ArrayList<String>();
    private final Map<ImportTask, Future<?>> mImportMap = new HashMap<ImportTask, Future<?>>();
    private final List<Integer> mUpdateList = new ArrayList<Integer>();

    private final TaskBase.TaskCompletionListener mCompletionListener =
            new TaskBase.TaskCompletionListener() {
        @Override
        public void onTaskCompleted(int id) {
            // Routes every completion through the handler, so removal from mTaskList and the idle
            // check run in order with all other commands.
            sendRequest(Command.ON_TASK_COMPLETED, id);
        }
    };

    /**
     * Mutating calls only post a command and return. The query calls read the locked update list
     * or the volatile import flag directly on the binder thread.
     */
    private final IBinder mBinder = new IPodcastUpdateService.Stub() {

        @Override
        public void registerCallback(IPodcastUpdateServiceCallback callback) throws RemoteException {
            // Reads the field once, because onDestroy sets it to null.
            CallbackSender sender = mCallbackSender;
            if (sender != null) {
                sender.registerCallback(callback);
            }
        }

        @Override
        public void unregisterCallback(IPodcastUpdateServiceCallback callback)
                throws RemoteException {
            CallbackSender sender = mCallbackSender;
            if (sender != null) {
                sender.unregisterCallback(callback);
            }
        }

        @Override
        public void subscribeFeed(String URI) throws RemoteException {
            Logger.d("subscribeFeed: " + URI);
            sendRequest(Command.SUBSCRIBE_FEED, URI);
        }

        @Override
        public void importFeeds(List<OpmlFile> files) throws RemoteException {
            Logger.d("importFeed: " + files);
            sendRequest(Command.IMPORT_FEEDS, files);
        }

        @Override
        public void cancelImport() {
            Logger.d("request cancel import");
            sendRequest(Command.CANCEL_IMPORT);
        }

        @Override
        public void updateFeed(int id) throws RemoteException {
            Logger.d("updateFeed: " + id);
            sendRequest(Command.UPDATE_FEED, id);
        }

        @Override
        public void updateAllFeeds() throws RemoteException {
            Logger.d("updateAllFeeds");
            // A manual update-all passes FALSE as the auto download flag; only
            // ACTION_UPDATE_FEED_PERIODIC passes TRUE.
            sendRequest(Command.UPDATE_FEED_ALL, FALSE);
        }

        @Override
        public int[] getUpdateList() throws RemoteException {
            Logger.d("getUpdateList");
            return PodcastUpdateService.this.getUpdateList();
        }

        @Override
        public boolean isUpdating(int id) throws RemoteException {
            Logger.d("isUpdating: " + id);
            return PodcastUpdateService.this.isUpdating(id);
        }

        @Override
        public boolean isUpdatingAll() throws RemoteException {
            Logger.d("isUpdatingAll");
            return PodcastUpdateService.this.isUpdating(ID_ALL);
        }

        @Override
        public boolean isImporting() throws RemoteException {
            Logger.d("isImporting");
            return PodcastUpdateService.this.getImportingStatus();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Read afresh for every message, so a settings change applies to requests already
            // queued.
            boolean dataUsageEnabled = isDataUsageEnabled();
            switch (msg.what) {
            case Command.SUBSCRIBE_FEED:
                if (!dataUsageEnabled) {
                    Logger.d("data usage disabled to subscribe");
                    break;
                }
                final String uriString = (String)msg.obj;
                if (TextUtils.isEmpty(uriString)) {
                    break;
                } else if (addToSubscribeList(uriString)) {
                    submitTask(new SubscribeTask(getApplicationContext(), getUpdater(),
                        getScanner(), getNotifier(), uriString) {
                        @Override
                        void onSubscribeCompleted(boolean result, boolean isFirstSubscribe) {
                            removeFromSubscribeList(uriString);
                            mCallbackSender.notifySubscribeCompleted(result);
                            sendRequest(Command.START_AUTO_DOWNLOAD);
                            if (isFirstSubscribe) {
                                sendRequest(Command.RESET_SCHEDULER);
                            }
                        }
                    });
                }
                break;
            case Command.IMPORT_FEEDS:
                if (!dataUsageEnabled) {
                    Logger.d("data usage disabled to import");
                    // A rejected import is still reported to callbacks as failed, so a waiting
                    // client is not left hanging.
                    mCallbackSender.notifyImportOpmlCompleted(false);
                    break;
                }
                @SuppressWarnings("unchecked")
                final List<OpmlFile> importOpmls = (List<OpmlFile>)msg.obj;
                if (importOpmls == null || importOpmls.isEmpty()) {
                    mCallbackSender.notifyImportOpmlCompleted(false);
                    break;

                }
                ImportTask importTask = new ImportTask(getApplicationContext(), getUpdater(),
                        getScanner(), getNotifier(), importOpmls) {

                    @Override
                    boolean addToSubscribeList(String url) {
                        return PodcastUpdateService.this.addToSubscribeList(url);
                    }

                    @Override
                    void onSubscribeCompleted(boolean result, String uriString,
                            boolean isFirstSubscribe) {
                        removeFromSubscribeList(uriString);
                        mCallbackSender.notifySubscribeCompleted(result);
                        sendRequest(Command.START_AUTO_DOWNLOAD);
                        if (isFirstSubscribe) {
                            sendRequest(Command.RESET_SCHEDULER);
                        }
                    }

                    @Override
                    void onImportCompleted(boolean result, int elapsed) {
                        Logger.d("ImportComplete");
                        if (result) {
                            // The category is "xtm" if any imported file path contains the package
                            // name; for example, two files with only one under the app's own
                            // directory still count as "xtm".
                            boolean isXtmFeeds = false;
                            for (OpmlFile opmlFile : importOpmls) {
                                if (opmlFile.getPath().contains("com.velnenor.podcast")) {
                                   isXtmFeeds = true;
                                }
                            }
                            String ruledCategory = isXtmFeeds ? "xtm" : "others";
                            PodcastTracker.getInstance().trackEvent("action",
                                    "import_complete", ruledCategory,
                                    elapsed);
                        } else {
                            PodcastTracker.getInstance().trackEvent("action",
                                    "import_cancel", null,
                                    elapsed);
                        }
                        mCallbackSender.notifyImportOpmlCompleted(result);
                        // Clears the flag on both success and cancellation, after callbacks have
                        // been told.
                        setImportingStatus(false);
                    }

                };

                // Keeping the Future lets CANCEL_IMPORT pull the task from the pool queue; a null
                // Future means the executor was gone and nothing was queued.
                Future<?> future = submitTask(importTask);
                if (future != null) {
                    mImportMap.put(importTask, future);
                }
                setImportingStatus(true);
                break;
            case Command.UPDATE_FEED:
                if (!dataUsageEnabled) {
                    Logger.d("data usage disabled to update");
                    break;
                }
                // The feed id travels in arg1, set by sendRequest(int, int).
                final int id = msg.arg1;
                // A feed already in mUpdateList is not updated twice. Listeners are told before
                // the task is submitted, so getUpdateList already shows the id.
                if (addToUpdateList(id)) {
                    if (mCallbackSender != null) {
                        mCallbackSender.notifyUpdateChanged(id);
                    }
                    submitTask(new UpdateTask(getApplicationContext(), getUpdater(), getScanner(),
                            getNotifier(), id) {

                        @Override
                        void onUpdateCompleted(int id, boolean result) {
                            // The id is removed before listeners are notified, so a client that
                            // queries isUpdating in response sees false. Auto download follows
                            // only a successful update.
                            removeFromUpdateList(id);
                            mCallbackSender.notifyUpdateChanged(id);
                            if (result) {
                                sendRequest(Command.START_AUTO_DOWNLOAD);
                            }
                        }
                    });
                }
                break;
            case Command.UPDATE_FEED_ALL:
                // autoDownload flag : true when UpdateAll is issued by Alarm Manager
                if (!dataUsageEnabled) {
                    Logger.d("data usage disabled to update all");
                    break;
                }
                // The ID_ALL entry blocks a second update-all run while one is in progress; the
                // per-feed ids are claimed later in onAllUpdateStarted.
                if (addToUpdateList(ID_ALL)) {
                    if (mCallbackSender != null) {
                        mCallbackSender.notifyUpdatesChanged();
                    }
                    final boolean autoDownload = (msg.arg1 == TRUE);
                    submitTask(new UpdateAllTask(getApplicationContext(), getUpdater(), getScanner(),
                            getNotifier(),
                            autoDownload) {

                        @Override
                        List<Integer> onAllUpdateStarted(List<Integer> idList) {
                            // Keeps only the ids this call could add. For example, idList [3, 5]
                            // with 5 already updating from an UpdateTask gives [3].
                            List<Integer> newIdList = new ArrayList<Integer>();
                            for (int id : idList) {
                                if (addToUpdateList(id)) {
                                    newIdList.add(id);
                                }
                            }
                            mCallbackSender.notifyUpdatesChanged();
                            return newIdList;
                        }

                        @Override
                        void onUpdateCompleted(int id) {
                            removeFromUpdateList(id);
                            mCallbackSender.notifyUpdateChanged(id);
                        }

                        @Override
                        void onAllUpdateCompleted(boolean doAutoDownload) {
                            // Always reschedules with arg1 0, which ScheduleTask treats as no
                            // requested period, so the next alarm uses the auto-update setting.
                            removeFromUpdateList(ID_ALL);
                            mCallbackSender.notifyUpdatesChanged();
                            if (doAutoDownload) {
                                sendRequest(Command.START_AUTO_DOWNLOAD);
                            }
                            sendRequest(Command.RESET_SCHEDULER);
                        }
                    });
                }
                break;
            case Command.START_AUTO_DOWNLOAD:
                if (!dataUsageEnabled) {
                    Logger.d("data usage disabled to auto download");
                    break;
                }
                // Allows one AutoDownloadTask in mTaskList at a time; a queued one counts, as well
                // as a running one.
                if (!isAutoDownloadRunning()) {
                    Context context = getApplicationContext();
                    submitTask(new AutoDownloadTask(context, new PodcastSettings(context),
                            getDownloader()));
                }
                break;
            case Command.RESET_SCHEDULER:
                // Holds EXTRA_PERIOD (-1 by default) from a start intent, or 0 from internal
                // requests; both fall back to the setting in ScheduleTask.
                int period = msg.arg1;
                submitTask(new ScheduleTask(getApplicationContext(), getUpdater(), period));
                break;
            case Command.ON_TASK_COMPLETED:
                int taskId = msg.arg1;
                removeTask(taskId);
                // Removes through the iterator, because removing from the map while iterating its
                // key set would throw ConcurrentModificationException.
                for (Iterator<ImportTask> it = mImportMap.keySet().iterator(); it.hasNext(); ) {
                    if (it.next().getId() == taskId) {
                        it.remove();
                    }
                }
                stopSelfIfIdle();
                break;
            case Command.ON_BIND:
                mIsBound = true;
                break;
            case Command.ON_UNBIND:
                mIsBound = false;
                stopSelfIfIdle();
                break;
            case Command.CANCEL_IMPORT:
                // TODO block AutoDownloadTask started by Subscribe or Import
                Set<ImportTask> importSet = mImportMap.keySet();
                for (Iterator<ImportTask> it = importSet.iterator(); it.hasNext(); ) {
                    Logger.d("CANCEL IMPORT iterated");
                    ImportTask task = it.next();
                    Future<?> cancelFuture = mImportMap.get(task);
                    task.cancel();
                    // A task taken out of the queue never runs, so its completion never fires.
                    if (mExecutor instanceof ThreadPoolExecutor
                            && ((ThreadPoolExecutor) mExecutor).remove((Runnable) cancelFuture)) {
                        removeTask(task.getId());
                        it.remove();
                    }
                    // Passing false means a task that is already running is not interrupted; it
                    // stops only through task.cancel().
                    cancelFuture.cancel(false);
                }
                // Reported as not importing at once, even while a running import may still be
                // winding down.
                setImportingStatus(false);
                stopSelfIfIdle();
                break;
            }
        }
    };

    @Override
    public void onCreate() {
        Logger.d("onCreate");
        super.onCreate();
        // Created here and set to null in onDestroy. A null executor makes submitTask and the
        // add-to-list checks refuse new work.
        mExecutor = Executors.newFixedThreadPool(NUM_OF_TASK_THREADS);
        mCallbackSender = new CallbackSender();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("onBind");
        // Posted rather than set directly, so the bound flag is ordered with ON_UNBIND and task
        // completions.
        sendRequest(Command.ON_BIND);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d("onRebind");
        sendRequest(Command.ON_BIND);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d("onUnbind");
        sendRequest(Command.ON_UNBIND);
        // Returning true makes the system call onRebind for later clients, which marks the service
        // bound again.
        return true;
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy");
        if (mExecutor != null) {
            // shutdown lets queued and running tasks finish but rejects new submissions.
            mExecutor.shutdown();
            mExecutor = null;
        }
        mCallbackSender = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null if the system restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            Logger.d("onStartCommand: " + action);
            boolean dataUsageEnabled = isDataUsageEnabled();
            if (!TextUtils.isEmpty(action)) {
                if (ACTION_SUBSCRIBE_FEED.equals(action) && dataUsageEnabled) {
                    Uri data = intent.getData();
                    // The subscription URI comes from the intent data; the handler ignores an
                    // empty string.
                    sendRequest(Command.SUBSCRIBE_FEED, data.toString());
                } else if (ACTION_UPDATE_FEED.equals(action) && dataUsageEnabled) {
                    // A missing extra gives -1, so an update intent without an id updates every
                    // feed.
                    int id = intent.getIntExtra(EXTRA_ID, -1);
                    if (id < 0) {
                        sendRequest(Command.UPDATE_FEED_ALL, FALSE);
                    } else {
                        sendRequest(Command.UPDATE_FEED, id);
                    }
                } else if (ACTION_UPDATE_FEED_PERIODIC.equals(action) && dataUsageEnabled) {
                    sendRequest(Command.UPDATE_FEED_ALL, TRUE);
                } else if (ACTION_START_AUTO_DOWNLOAD.equals(action) && dataUsageEnabled) {
                    sendRequest(Command.START_AUTO_DOWNLOAD);
                } else if (ACTION_SET_SCHEDULER.equals(action)) {
                    int period = intent.getIntExtra(EXTRA_PERIOD, -1);
                    sendRequest(Command.RESET_SCHEDULER, period);
                }
            }
        }
        // The system will not recreate the service after killing it; requests already posted are
        // lost.
        return START_NOT_STICKY;
    }

    /**
     * Posts a message with the given arg1 or obj. Nothing is processed here; the handler runs it
     * later, in posting order.
     */
    private void sendRequest(int command) {
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        mHandler.sendMessage(msg);
    }

    private void sendRequest(int command, int arg) {
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        msg.arg1 = arg;
        mHandler.sendMessage(msg);
    }

    private void sendRequest(int command, Object obj) {
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * Records the task and attaches the listener before submitting. Returns null, and drops the
     * task without any completion, once the executor is gone.
     */
    private Future<?> submitTask(TaskBase task) {
        Logger.d("submitTask: " + task.getId());
        Future future = null;
        if (mExecutor == null) {
            Logger.d("executor is null, ignore");
        } else {
            mTaskList.append(task.getId(), task);
            task.setCompletionListener(mCompletionListener);
            future = mExecutor.submit(task);
        }
        return future;
    }

    private void removeTask(int id) {
        Logger.d("removeTask: " + id);
        mTaskList.remove(id);
    }

    /**
     * Check if AutoDownloadTask is running. If there's only one AutoDownloadTask exists, this means
     * that AutoDownloadTask is currently running.
     *
     * @return true AutoDownloadTask is running.
     */
    private boolean isAutoDownloadRunning() {
        // Also counts an AutoDownloadTask still waiting in the queue, since tasks are recorded at
        // submission.
        boolean isRunning = false;
        for (int i = 0; i < mTaskList.size(); i++) {
            if (mTaskList.valueAt(i) instanceof AutoDownloadTask) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    private void stopSelfIfIdle() {
        // The service counts as busy while any submitted task has not yet posted its completion.
        boolean isBusy = (mTaskList.size() > 0) ? true : false;

        // TODO Need to start service with START_STICKY flag when on import going.
        Logger.d("stopSelfIfIdle: " + isBusy + ", " + mIsBound);
        if (!isBusy && !mIsBound) {
            stopSelf();
        }
    }

    /**
     * These helpers are created lazily on the handler thread and shared by all later tasks.
     */
    private FeedUpdater getUpdater() {
        if (mUpdater == null) {
            mUpdater = new FeedUpdater(getApplicationContext());
        }
        return mUpdater;
    }

    private ChannelScanner getScanner() {
        if (mScanner == null) {
            mScanner = new ChannelScanner(getApplicationContext());
        }
        return mScanner;
    }

    private ContentDownloader getDownloader() {
        if (mDownloader == null) {
            mDownloader = new ContentDownloader(getApplicationContext());
        }
        return mDownloader;
    }

    private NotificationSender getNotifier() {
        if (mNotifier == null) {
            mNotifier = new NotificationSender(getApplicationContext());
        }
        return mNotifier;
    }

    private boolean addToSubscribeList(String uriString) {
        Logger.d("onSubscribeStarted: " + uriString);
        boolean result = false;
        synchronized (mSubscribeList) {
            // Refuses a duplicate, and also refuses everything after onDestroy has nulled the
            // executor.
            if (!mSubscribeList.contains(uriString) && mExecutor != null) {
                mSubscribeList.add(uriString);
                result = true;
            }
        }
        return result;
    }

    private void removeFromSubscribeList(String uriString) {
        Logger.d("onSubscribeCompleted: " + uriString);
        synchronized (mSubscribeList) {
            mSubscribeList.remove(uriString);
        }
    }

    private boolean addToUpdateList(int id) {
        Logger.d("onUpdateStarted: " + id);
        boolean result = false;
        synchronized (mUpdateList) {
            if (!mUpdateList.contains(id) && mExecutor != null) {
                mUpdateList.add(id);
                result = true;
            }
        }
        return result;
    }

    /**
     * Check if data usage is enabled by user.
     * @return true if data usage is allowed.
     */
    private boolean isDataUsageEnabled() {
        // Builds a new PodcastSettings on each call, so the current stored value is read.
        return new PodcastSettings(this.getApplicationContext()).isDataUsageEnabled();
    }

    private void removeFromUpdateList(int id) {
        Logger.d("onUpdateCompleted: " + id);
        synchronized (mUpdateList) {
            // The cast selects remove(Object). Passing a plain int would remove by index, so id 2
            // with list [5, 2] would throw instead of removing 2.
            mUpdateList.remove((Integer)id);
        }
    }

    private int[] getUpdateList() {
        List<Integer> tempList = null;
        synchronized (mUpdateList) {
            // Copies under the lock and strips ID_ALL outside it. For example, [-1, 4, 7] returns
            // [4, 7].
            tempList = new ArrayList<Integer>(mUpdateList);
        }
        tempList.remove((Integer)ID_ALL);
        int[] ret = new int[tempList.size()];
        for (int i = 0; i < tempList.size(); i++) {
            ret[i] = tempList.get(i);
        }
        return ret;
    }

    private boolean isUpdating(int id) {
        boolean ret = false;
        synchronized (mUpdateList) {
            // Locked because binder threads call this while the handler and tasks change the list.
            ret = mUpdateList.contains(id);
        }
        return ret;
    }

    private boolean getImportingStatus() {
        return mOpmlImporting;
    }

    private void setImportingStatus(boolean status) {
        mOpmlImporting = status;
    }
}
