package com.velnenor.picnic.util;

import android.annotation.SuppressLint;
import android.os.CancellationSignal;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;

/**
 * A synchronization class encapsulating a thread interruption as well as
 * a potential cancellation signal.
 *
 * Note on naming: The preferred term 'cancel' is used instead of 'abort'.
 */
public class Cancellation {

    /**
     * Records only cancel() on this object. A wrapped signal is checked separately in isCancelled.
     */
    private boolean mIsCancelled = false;

    private Thread mInterruptThread;

    private CancellationSignal mWrapped;

    /**
     * Creates a Cancellation object with no wrapped cancellation signal where calling
     * cancel will only mark this object as cancelled and interrupt the associated thread.
     */
    public Cancellation() {
    }

    /**
     * Creates a cancellation object wrapping an Android framework {@link CancellationSignal}.
     * This object reports as cancelled when the wrapped CancellationSignal is cancelled.
     */
    public Cancellation(CancellationSignal cancellationSignal) {
        mWrapped = cancellationSignal;
    }

    /**
     * Cancels the wrapper and if an interrupt thread has been set, interrupt the thread.
     */
    public synchronized void cancel() {
        // The flag is set before interrupting, so a thread woken by the interrupt that checks
        // isCancelled sees true.
        mIsCancelled = true;
        if (mInterruptThread != null) {
            mInterruptThread.interrupt();
        }
    }

    /**
     * Checks whether this wrapper has been cancelled.
     * @return whether or not the cancellation wrapper has been cancelled.
     */
    @SuppressLint("NewApi")
    public synchronized boolean isCancelled() {
        boolean isWrappedCancelled = false;
        if (mWrapped != null) {
            // A wrapped signal cancelled directly reports as cancelled here even while
            // mIsCancelled is still false.
            isWrappedCancelled = mWrapped.isCanceled();
        }
        return mIsCancelled || isWrappedCancelled;
    }

    /**
     * Throws a PicnicException with error type SHUTDOWN_PENDING if this wrapper
     * is already cancelled.
     * @throws PicnicException when this wrapper is already cancelled.
     */
    @SuppressLint("NewApi")
    public synchronized void throwIfCancelled() throws PicnicException {
        // Both own and wrapped cancellation normally surface here as PicnicException.
        if (isCancelled()) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING,
                    "Operation canceled."));
        }
        if (mWrapped != null) {
            // This is reached only if the signal was not cancelled at the check above. If it is
            // cancelled in between, the framework's OperationCanceledException is thrown instead.
            mWrapped.throwIfCanceled();
        }
    }

    /**
     * Resets the object so that it reports as not cancelled. Also clears the thread to interrupt
     * and the wrapped cancellation signal.
     */
    public synchronized void reset() {
        // After reset the object behaves like one built with no signal: cancel() interrupts
        // nothing until setInterruptThread is called again.
        mIsCancelled = false;
        mInterruptThread = null;
        mWrapped = null;
    }

    /**
     * Associates the current thread with this wrapper so that calling {@link #cancel()} will
     * initiate this thread interruption. Clears any pending interrupt of the current thread.
     */
    public synchronized void setInterruptThread() {
        mInterruptThread = Thread.currentThread();
        // Clears an interrupt left over from earlier work, so only a cancel() after this point
        // interrupts the thread.
        Thread.interrupted();
    }

    /**
     * Clears the associated thread with this wrapper so that calling {@link #cancel()} only will
     * result in a cancellation of the wrapper. Not an interruption on a previously associated thread.
     * Usually called when work pertaining to this thread interruption is finished.
     */
    public synchronized void clearInterruptThread() {
        // Without this, a later cancel() would interrupt the thread while it does unrelated work.
        mInterruptThread = null;
    }
}
