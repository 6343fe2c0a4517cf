package com.velnenor.picnic.util;

import android.os.Looper;

/**
 * Utility class for {@link Thread} with Picnic specific functionality.
 */
public class ThreadUtil {

    /**
     * Value to be used in {@link #setThreadAffinity(int)} to imply no binding of a thread to a cpu core.
     */
    public static final int AFFINITY_MASK_ANY = -1;

    /**
     * Value to be used in {@link #setThreadAffinity(int)} to imply that binding of a thread
     * to the main cpu core should be avoided.
     */
    public static final int AFFINITY_MASK_NOT_MAIN = -2;

    private static final boolean DEFAULT_AFFINITY_ENABLED = false;

    /**
     * Volatile because it can be toggled from any thread and is read without a lock.
     */
    private static volatile boolean mAffinityEnabled;

    static {
        // Off by default, so setAsBackgroundThread and setAsForegroundThread return false until it
        // is enabled.
        mAffinityEnabled = DEFAULT_AFFINITY_ENABLED;
    }
    private ThreadUtil() {
    }

    /**
     * Enables the possibility and disables the possibility of setting a cpu affinity mask for a
     * thread calling the {@link #setThreadAffinity(int)} function.
     *
     * Setting this to true gives the possibility of using {@link #setAsForegroundThread()} and
     * {@link #setAsBackgroundThread()}.
     * @param enable Enables or disables the possibility of the methods listed in the description
     *                above.
     */
    public static void setBackgroundAffinityEnabled(boolean enable) {
        mAffinityEnabled = enable;
    }

    /**
     * Binds a thread to a cpu or a set of cpus with the use of the supplied cpu affinity mask.
     *
     * The cpu affinity mask is entered as an integer and the bits set to 1 implies that the thread
     * is allowed to run on those cpus during execution.
     * @param affinityMask The flag value describing how a thread should be processed.
     *                     This flag is entered as an integer where each bit represents a certain
     *                     cpu. The mask parameter 1000_0000 will bind the calling thread to
     *                     cpu 8. The value 0011_0000 will bind the calling thread to cpu 4 and 5.
     * @return true if the native library is loaded and the affinity was set successfully.
     */
    public static boolean setThreadAffinity(int affinityMask) {
        // If the library is not loaded, calling the native method would throw
        // UnsatisfiedLinkError.
        if (!NativeLibraryLoader.loadDecoderLib()) {
            return false;
        }
        // The special negative masks AFFINITY_MASK_ANY and AFFINITY_MASK_NOT_MAIN are passed to
        // the native code unchanged.
        int ret = nativeSetThreadAffinity(affinityMask);
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Gets the cpu index of the cpu that is currently calling.
     *
     * If an error occurs or the library is not loaded -1 is returned.
     * @return The id of the cpu currently calling, or -1.
     */
    public static int getCurrentCpuIndex() {
        if (!NativeLibraryLoader.loadDecoderLib()) {
            return -1;
        }
        // Any negative native result is reported as -1.
        long indexResult = nativeGetCurrentCpuIndex();
        if (indexResult >= 0) {
            return (int) indexResult;
        }
        return -1;
    }

    /**
     * The total number of cpu's and cpu cores available to the application.
     * @return Number of cpu cores.
     */
    public static int getNumCpus() {
        // The count is what the VM sees at this call and can differ between calls.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Sets a thread as a background thread.
     *
     * Rebinding a thread for all cpu cores but the first core for devices with more than one core.
     * @return true on success.
     */
    public static boolean setAsBackgroundThread() {
        // The main thread is never rebound. With only one cpu, excluding the main core would leave
        // no core to run on.
        if (mAffinityEnabled && !isMainThread() && getNumCpus() > 1) {
            return setThreadAffinity(AFFINITY_MASK_NOT_MAIN);
        }
        return false;
    }

    /**
     * Sets a thread as a foreground thread.
     *
     * Rebinding a thread for all cpu cores.
     * @return true on success.
     */
    public static boolean setAsForegroundThread() {
        // There is no cpu count check because AFFINITY_MASK_ANY allows every core, which is valid
        // on single-core devices too.
        if (mAffinityEnabled && !isMainThread()) {
            return setThreadAffinity(AFFINITY_MASK_ANY);
        }
        return false;
    }

    /**
     * Determines if the calling thread is the main application thread.
     * @return true if it the calling thread is the main application thread, false otherwise.
     */
    public static boolean isMainThread() {
        // myLooper() is null on threads without a Looper, so those threads report false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Native method to set CPU affinity for the calling thread.
     * @param affinityMask the affinity mask which describes the thread CPU affinity.
     * @return 0 if the affinity could be set successfully.
     */
    private static native int nativeSetThreadAffinity(int affinityMask);

    /**
     * Native method to determine which CPU the calling thread is currently on.
     * @return an integer telling which CPU core is calling.
     */
    private static native int nativeGetCurrentCpuIndex();
}
