package com.velnenor.picnic.downloader.http;

import android.text.TextUtils;
import android.util.Log;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DownloadListener;
import com.velnenor.picnic.datasource.DownloadRequest;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.ObjectPool;
import com.velnenor.picnic.util.ThreadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * HTTPRequest executes an HTTP GET request. The HttpRequest will validate the
 * local cache with the server before it returns, unless the cached entry has
 * not expired yet. Until the entry expires no validation will be done and the
 * local cache will be used.
 *
 * @hide
 */
final class HttpRequest implements DownloadRequest,
        Callable<DataReadLock> {

    /**
     * The maximum number of objects in the pool. The struct is very small, so
     * there is no problem returning many to the pool
     */
    private static final int MAX_OBJECTS_IN_POOL = 50;

    /**
     * The maximum number of redirects executed when downloading from an URL. In Java
     * the redirect loop will be done once actually done calling getResponseCode() on the
     * conneciton.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * The pool containing the objects ready to be reused.
     */
    private static final ObjectPool<HttpRequest> sFreeStack =
            new AmountLimitedObjectPool<HttpRequest>(
                    new ObjectPool.Factory<HttpRequest>() {
                        @Override
                        public HttpRequest create() {
                            return new HttpRequest();
                        }
                    }, MAX_OBJECTS_IN_POOL);

    /**
     * All request state is volatile because doDownload may hand this object to an executor thread
     * that runs call() while the submitting thread waits. Each field is set in init and cleared in
     * deinit.
     */
    private volatile String mUrlString = null;
    private volatile HttpValidator mValidator = null;
    private volatile String mKey;
    private volatile boolean mForceDownload = false;
    private volatile DownloadListener mReqListener = null;
    private volatile RequestParameterList mParams;
    private volatile Cancellation mCallCancel;
    private volatile Cancellation mCancel;
    private volatile Map<String, String> mMetadata;

    /**
     * Private constructor - Use obtain instead.
     */
    private HttpRequest() {
        // Do nothing
    }

    /**
     * Obtain the HTTPRequest.
     * 
     * @param url the URI to the object to cache.
     * @param key the key of this object.
     * @param validationHandler the validationhandler storing and validation the
     *            CacheRequest towards the cache and webserver.
     * @param forceDownload If true the request will download the image. If false
     * the request will download only if it would be reloaded if fetched from cache.
     * @param listener the RequestListener used for call backs.
     * @param params the list of parameters to be added as header request
     *            properties.
     * @param cancel the cancellation handle to abort the download.
     * @param md the meta data to be used in the request.
     * @return the new CacheRequest object.
     */
    public static HttpRequest obtain(String url, String key,
            HttpValidator validationHandler, boolean forceDownload,
            DownloadListener listener, RequestParameterList params,
            Cancellation cancel, Map<String, String> md) {
        // Checked before taking an object from the pool, so a rejected call leaves the pool
        // untouched.
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }

        HttpRequest newObj = sFreeStack.get();
        newObj.init(url, key, validationHandler, forceDownload, listener,
                params, cancel, md);
        return newObj;
    }

    @Override
    public void run() {
        ThreadUtil.setAsBackgroundThread();
        try {
            DataReadLock result;
            boolean updated;
            try {
                result = doDownload(null);
                updated = result != null;
            } catch (Exception e) {
                handleRequestFailed(e);
                return;
            }
            // to free the read lock so that it's not kept locked while notifying the client.
            if (result != null) {
                result.close();
            }
            // False means the cached entry was still unexpired or confirmed by the server, so
            // nothing new was stored.
            handleRequestCompleted(updated);
        } catch (Throwable th) {
            Log.w("PICNIC", "Exception from listener caught - execution will continue.", th);
        } finally {
            // The object returns to the pool after the listener has returned. Neither the listener
            // nor the caller may use this request once run has finished, including
            // getDownloadedData.
            this.recycle();
        }
    }

    /**
     * Recycles the request object for later use.
     */
    @Override
    public void recycle() {
        // References are cleared before the object reenters the pool, so the pool holds no
        // listener, validator or metadata, and a reused request starts from defaults.
        deinit();
        sFreeStack.recycle(this);
    }

    /**
     * Returns the data - a InputStream - associated with the download request.
     * You must free it after use with the DataReadLock.close - function.
     * The call will throw if the download was not successfull.
     *
     * @return the data connected with the download request.
     * @throws PicnicException if something instant went wrong.
     */
    @Override
    public DataReadLock getDownloadedData() throws PicnicException {
        // After recycle mValidator is null, so this only works on a live request. The caller must
        // close the returned lock.
        return mValidator.getDownloadedStream(mKey);
    }

    /**
     * Used internally in Picnic only
     *
     * @hide
     */
    @Override
    public String toString() {
        return "HttpRequest:\n   Url: " +
                mUrlString + "\n   Key: " + mKey;
    }

    /**
     * Returns null when nothing new was stored: either the entry has not expired yet or the server
     * confirmed it. A forced download skips both checks.
     */
    protected DataReadLock doDownload(final ExecutorService interruptionExecutor) throws PicnicException {
        // Ok, step one validate the cache.
        if (!mForceDownload) {
            Long expiryTime = null;
            if (mMetadata != null){
                // Expiry carried in the request metadata takes precedence over the one stored in
                // the cache.
                expiryTime = ValidationKey.getExpiryTime(mMetadata);
            }
            if (!mValidator.isExpired(mKey, expiryTime)) {
                return null;
            }
        }

        DataReadLock result;
        // Now load.
        try {
            if (interruptionExecutor != null) {
                // export my call to a sepereate thread.
                Future<DataReadLock> lock = null;
                boolean received = false;
                try {

                    // With a caller cancellation, this thread is registered for interruption so a
                    // cancel breaks the wait in lock.get(). The worker gets its own Cancellation,
                    // which is cancelled only in the finally block below and only when the
                    // caller's handle was cancelled. Without a caller handle, mCallCancel stays
                    // null and the worker cannot be cancelled.
                    if (mCancel != null){
                        mCancel.setInterruptThread();
                        mCancel.throwIfCancelled();
                        mCallCancel = new Cancellation();
                    }
                    lock = interruptionExecutor.submit((Callable<DataReadLock>) this);
                    result = lock.get();
                    received = true;
                } finally {
                    if (mCancel != null) {
                        if (mCancel.isCancelled()) {
                            mCallCancel.cancel();
                        }
                        // The interrupt registration is removed on every outcome, so a later
                        // cancel cannot interrupt this thread after it has moved on.
                        mCancel.clearInterruptThread();
                    }
                    // A lock that a finished worker returned is closed here, as no caller gets
                    // it. A worker still queued or running is not waited for.
                    if (!received && lock != null && lock.isDone()) {
                        closeLateLock(lock);
                    }
                }
            } else {
                result = this.call();
            }
        } catch (InterruptedException ex) {
            // An interrupted wait, including one caused by cancellation, is reported as
            // SHUTDOWN_PENDING.
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        } catch (ExecutionException ex) {
            // Unwrap
            Throwable th = ex.getCause();
            // A PicnicException from call() passes through with its original error type; any other
            // cause becomes IO_ERROR.
            if (th instanceof PicnicException){
                throw (PicnicException)(th);
            }
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Download error", th));
        }

        return result;
    }

    /**
     * Do the work.
     *
     * @return null if the cached content is still valid, otherwise the downloaded data.
     */
    @Override
    public DataReadLock call() throws PicnicException {

        // Checked before opening the connection and again before the first response is read, so a
        // cancelled request does no network work.
        if (mCallCancel != null) {
            mCallCancel.throwIfCancelled();
        }

        // try to download the image.
        HttpURLConnection httpCon = null;

        try {
            URL theURL = new URL(mUrlString);

            httpCon = (HttpURLConnection)theURL.openConnection();
            // The platform's own HTTP cache is bypassed; freshness is decided by the validator and
            // its conditional headers.
            httpCon.setUseCaches(false);
            httpCon.setInstanceFollowRedirects(true);

            // Conditional headers are added only when not forcing, so a forced download always
            // asks for the full body.
            if (!mForceDownload) {
                mValidator.configureConnection(httpCon, mKey);
            }
            if (mParams != null) {
                List<HttpHeaderRequestParameter> headerList =
                    mParams.getHttpHeaderRequestParameters();
                for (HttpHeaderRequestParameter hhrp : headerList) {
                    // Caller parameters are set after the validator's headers, and
                    // setRequestProperty replaces a header of the same name. A caller value for
                    // If-None-Match or If-Modified-Since therefore wins.
                    httpCon.setRequestProperty(hhrp.getKey(), hhrp.getValue());
                }
            }

            if (mCallCancel != null) {
                mCallCancel.throwIfCancelled();
            }

            if (!mForceDownload) {
                // Reading the response code here sends the request. Redirects the connection
                // reported instead of following are resolved by hand. The forced path relies only
                // on the connection's own following.
                httpCon = getRedirectConnection(httpCon);
                if (mValidator.isContentValid(httpCon, mKey, mMetadata)) {
                    return null;
                }
            }

            // now the file seems to be invalid
            DataReadLock lock =
                    mValidator.updateValidationInfo(
                            mUrlString, httpCon, mKey, mCallCancel);

            return lock;

        } catch (MalformedURLException mfue) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.BAD_PATH, mfue.getMessage(), mfue));
        } catch (IOException ioe) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, ioe.getMessage(), ioe));
        } finally {
            // httpCon is the last connection after redirects; earlier ones were already
            // disconnected in getRedirectConnection. Disconnecting after updateValidationInfo
            // relies on the returned lock already holding the data.
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
    }

    /**
     * Closes the lock that a finished call returned, if any.
     */
    private static void closeLateLock(Future<DataReadLock> lock) {
        try {
            DataReadLock late = lock.get();
            if (late != null) {
                late.close();
            }
        } catch (Exception e) {
            // The call failed or was cancelled, so it returned no lock.
        }
    }

    /**
     * Checks if the response code is a redirect code.
     *
     * @param code the response code to check.
     * @return True if it is a redirect header, false otherwise (such as 404
     *         not found)
     */
    private boolean isRedirect(int code) {
        // Only 301, 302 and 303 count; any other status, including 307, is returned unchanged.
        return code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_SEE_OTHER;
    }

    /**
     * Gets the redirected connection.
     * @param connection the old connection.
     * @return the new connection or itself if no redirect is detected.
     * @throws MalformedURLException If the supplied URL is illegal.
     * @throws IOException If some unexpected IO error occurred.
     */
    private HttpURLConnection getRedirectConnection(HttpURLConnection connection)
            throws MalformedURLException, PicnicException, IOException {
        return getRedirectConnection(connection, 0);
    }

    /**
     * Recursive implementation of getRedirectConnection
     *
     * @param connection the old connection to check for redirects
     * @param count the number of recursive calls made so far
     * @return The connection of the redirect if any or the old one if no redirect is detected.
     * @throws PicnicException if there are too many redirects or a redirect has no location.
     * @throws IOException If some unexpected IO error occurred.
     */
    private HttpURLConnection getRedirectConnection(HttpURLConnection connection, int count)
            throws PicnicException, MalformedURLException, IOException {
        // With MAX_REDIRECTS of 5, four redirects resolve. The connection opened for a fifth is
        // checked at count 5 and throws before its response is read.
        if (count >= MAX_REDIRECTS) {
            throw new PicnicException(
                    new ErrorInfo(ErrorInfo.ErrorTypes.HTTP_RESPONSE_ERROR,
                            "Only supports " + MAX_REDIRECTS + " redirects."));
        }

        HttpURLConnection redirCon = connection;
        if (isRedirect(redirCon.getResponseCode())) {
            String url = redirCon.getHeaderField("Location");
            redirCon.disconnect();
            if (TextUtils.isEmpty(url)) {
                throw new PicnicException(
                        new ErrorInfo(ErrorInfo.ErrorTypes.HTTP_RESPONSE_ERROR,
                                "Got redirect, but no location was found " +
                                "in header."));
            } else {
                // A relative Location has no protocol and throws MalformedURLException here, which
                // call() reports as BAD_PATH.
                URL newUrl = new URL(url);
                redirCon = (HttpURLConnection)newUrl.openConnection();
                redirCon = getRedirectConnection(redirCon, count + 1);
            }
        }
        return redirCon;
    }

    /**
     * Invoked when the request fails.
     * @param e the exception thrown in the request.
     */
    private void handleRequestFailed(Exception e) {
        if (mReqListener != null) {
            mReqListener.onDownloadRequestFailed(this, e);
        }
    }

    /**
     * Invoked when the request is complited.
     * @param sourceUpdated if the request did modify the source.
     */
    private void handleRequestCompleted(boolean sourceUpdated) {
        if (mReqListener != null) {
            mReqListener.onDownloadRequestCompleted(this, sourceUpdated);
        }
    }

    /**
     * Inits the HttpRequest before use.
     * @param url the URI to fetch.
     * @param key the key of the object.
     * @param validationHandler the validation handler responsible for caching the
     *   data.
     * @param forceDownload if the request shall be forced.
     * @param listener the listener to be called back.
     * @param params the request parameters to add on the HTTP call.
     * @param cancel the sticky cancellation code.
     * @param md the metadata of this request.
     */
    private void init(String url, String key, HttpValidator validationHandler, 
                     boolean forceDownload, DownloadListener listener, 
                     RequestParameterList params,
                     Cancellation cancel, Map<String, String> md) {
        mKey = key;
        mReqListener = listener;
        mValidator = validationHandler;
        mForceDownload = forceDownload;
        mUrlString = url;
        mParams = params;
        mCancel = cancel;
        // mCallCancel starts as the caller's handle; doDownload may replace it with a worker-only
        // one when running on an executor.
        mCallCancel = cancel;
        mMetadata = md;
    }

    /**
     * Clears the object and frees all references.
     */
    private void deinit() {
        mValidator = null;
        mReqListener = null;
        mForceDownload = false;
        mUrlString = null;
        mMetadata = null;
        mKey = null;
        mParams = null;
        mCancel = null;
        mCallCancel =  null;
    }
}
