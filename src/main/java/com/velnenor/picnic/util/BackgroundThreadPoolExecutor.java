package com.velnenor.picnic.util;

import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose threads run at a background priority.
 */
public class BackgroundThreadPoolExecutor extends ThreadPoolExecutor {

    private volatile int mPriority = Process.THREAD_PRIORITY_BACKGROUND;

    public BackgroundThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                Executors.defaultThreadFactory());
    }

    public BackgroundThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    /**
     * @param priority the Android thread priority, from -20 (highest) to 19 (lowest).
     * @return this executor.
     */
    public BackgroundThreadPoolExecutor setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Runs on the worker itself, since setThreadPriority(int) changes the calling thread.
        Process.setThreadPriority(mPriority);
        ThreadUtil.setAsBackgroundThread();
        super.beforeExecute(t, r);
    }
}
