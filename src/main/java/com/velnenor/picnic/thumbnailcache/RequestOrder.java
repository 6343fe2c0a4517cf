package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.ImageRequestConfig;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * A request order can decide in which order requests are handled in the thumbnailer.
 * A stack handles new requests before older ones, a queue processes the first added
 * element first, and a priority queue prioritizes requests with a custom comparator.
 */
public class RequestOrder {

    /**
     * FIFO and LIFO ignore the comparator. PRIORITY and DYNAMIC_PRIORITY require one.
     */
    private enum Mode {
        FIFO,
        LIFO,
        PRIORITY,
        DYNAMIC_PRIORITY
    }

    private final Mode mMode;
    private final Comparator<RequestInfo> mCustomComparator;

    /**
     * Create an order without a custom comparator.
     */
    private RequestOrder(Mode mode) {
        mMode = mode;
        mCustomComparator = null;
    }

    /**
     * Class used to decide which request order to use.
     *
     * @param mode Mode to use for ordering requests in the thumbnailer.
     */
    private RequestOrder(Mode mode, Comparator<RequestInfo> customComparator) {
        mMode = mode;
        mCustomComparator = customComparator;
    }

    /**
     * Create a request order that defines first-in-last-out behavior, stack like.
     *
     * @return Request order object that can be passed in to thumbnailer when it is constructed.
     */
    public static RequestOrder createStack() {
        return new RequestOrder(Mode.LIFO);
    }

    /**
     * Create a request order that defines first-in-first-out behavior, queue like.
     *
     * @return Request order object that can be passed in to thumbnailer when it is constructed.
     */
    public static RequestOrder createQueue() {
        return new RequestOrder(Mode.FIFO);
    }

    /**
     * Create a request order that creates a priority queue based on custom comparator.
     *
     * @param customComparator The priority algorithm to use.
     *
     * @return Request order for a priority queue.
     */
    public static RequestOrder createPriorityQueue(Comparator<RequestInfo> customComparator) {
        return new RequestOrder(Mode.PRIORITY, customComparator);
    }

    /**
     * Create a request order that creates a dynamic priority queue based on custom comparator.
     *
     * @param customComparator The priority algorithm to use.
     *
     * @return Request order for a dynamic priority queue.
     */
    public static RequestOrder createDynamicPriorityQueue(
            Comparator<RequestInfo> customComparator) {
        return new RequestOrder(Mode.DYNAMIC_PRIORITY, customComparator);
    }

    /**
     * Create the queue used in the processing.
     * @return Queue with prepared access according to the set mode.
     */
    /* package */ Queue<RetrievalRequest> create() {
        Queue<RetrievalRequest> ret = null;

       // Every Mode needs a case here; a Mode without one would make create() return null.
       switch (mMode) {
            case FIFO: {
                ret = new ArrayDeque<RetrievalRequest>();
                break;
            }
            case LIFO: {
                // LifoQueue hands out the most recently added request first.
                ret = new LifoQueue<RetrievalRequest>();
                break;
            }
            case PRIORITY: {
                // 10 is only the initial capacity; the queue grows as needed.
                ret = new PriorityQueue<RetrievalRequest>(10, createRequestComparator());
                break;
            }
            case DYNAMIC_PRIORITY: {
                ret = new DynamicPriorityQueue<RetrievalRequest>(createRequestComparator());
                break;
            }
        }
        return ret;
    }

    /**
     * Create a request comparator based on the set comparator method.
     * @return A comparator according to the configured mode.
     */
    private Comparator<RetrievalRequest> createRequestComparator() {
        // Each queue gets its own wrapper, and therefore its own scratch RequestInfo pair. A null
        // custom comparator passed to a priority factory fails with a NullPointerException on the
        // first comparison.
        return new ComparatorWrapper(mCustomComparator);
    }

    /**
     * Comparator wrapper that prepares the request info for the user.
     */
    private static class ComparatorWrapper implements Comparator<RetrievalRequest> {
        /**
         * Two reused scratch objects avoid an allocation per comparison. As a result, one wrapper
         * must not run compare on two threads at once.
         */
        private final RequestInfo mLhsInfo = new RequestInfo();
        private final RequestInfo mRhsInfo = new RequestInfo();

        private final Comparator<RequestInfo> mCustomComparator;

        public ComparatorWrapper(Comparator<RequestInfo> cmp) {
            mCustomComparator = cmp;
        }

        @Override
        public int compare(RetrievalRequest lhs, RetrievalRequest rhs) {
            setInfo(mLhsInfo, lhs);
            setInfo(mRhsInfo, rhs);
            // The custom comparator must not keep the RequestInfo arguments, because they are
            // cleared and refilled on the next comparison.
            int result = mCustomComparator.compare(mLhsInfo, mRhsInfo);
            // Clearing drops references to configs and request objects, so the scratch info does
            // not keep them alive between comparisons.
            clearInfo(mLhsInfo);
            clearInfo(mRhsInfo);
            return result;
        }

        private static void setInfo(RequestInfo info, RetrievalRequest request) {
            info.mConfig = request.getRequestImageConfig();
            info.mRequestUri = request.getRequestPath();
            info.mRequestKey = request.getRequestCacheKey();
            info.mIsPrefetch = request.isPrefetch();
            info.mRequestObject = request.getRequestObject();
            info.mRequestId = request.getRequestId();
        }

        private static void clearInfo(RequestInfo info) {
            info.mConfig = null;
            info.mRequestUri = null;
            info.mRequestKey = null;
            info.mIsPrefetch = false;
            info.mRequestObject = null;
            info.mRequestId = 0L;
        }
    }

    /**
     * Info on a thumbnailer request that can be used
     * by custom request comparators.
     */
    public static class RequestInfo {
        /** Request configuration. */
        public ImageRequestConfig mConfig;
        /** Request URI or null if not set. */
        public String mRequestUri;
        /** Request cache key. */
        public String mRequestKey;
        /** Is request prefetch. */
        public boolean mIsPrefetch;
        /** Request object (if set). */
        public Object mRequestObject;
        /** Request ID (if set). */
        public long mRequestId;
    }
}
