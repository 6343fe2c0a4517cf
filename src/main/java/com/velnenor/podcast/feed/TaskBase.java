package com.velnenor.podcast.feed;

/**
 * TaskBase is a task base class.
 */
abstract class TaskBase implements Runnable {

    /**
     * TaskCompletionListener is a listener interface for completion of a task.
     */
    interface TaskCompletionListener {

        void onTaskCompleted(int taskId);
    }

    private static class TaskIdGenerator {

        private int mTaskId = 1;

        /**
         * Returns a task ID.
         *
         * @return the id
         */
        private synchronized int getId() {
            // Synchronized so tasks built on different threads never share an ID. IDs start at 1
            // and rise by one per instance. Past Integer.MAX_VALUE they wrap to negative values.
            return mTaskId++;
        }
    }

    private static TaskIdGenerator sTaskIdGenerator = new TaskIdGenerator();
    private final int mTaskId;
    private TaskCompletionListener mListener;

    protected TaskBase() {
        mTaskId = sTaskIdGenerator.getId();
    }

    @Override
    public void run() {
        runTask();
        // The listener is notified only when runTask returns normally. An exception from runTask
        // skips it.
        if (mListener != null) {
            mListener.onTaskCompleted(mTaskId);
        }
    }

    /**
     * Returns a task ID.
     *
     * @return the task ID
     */
    int getId() {
        return mTaskId;
    }

    /**
     * Sets a completion listener for a task.
     *
     * @param listener a listener
     */
    void setCompletionListener(TaskCompletionListener listener) {
        mListener = listener;
    }

    protected abstract void runTask();
}
