package com.velnenor.podcast.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.bitmapmanager.picnic.AsyncLoaderImpl;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous bitmap load manager.
 * <p>
 * Provide way to load bitmap data asynchronously.<br>
 * Cache feature is available. And supports image transformation such as
 * scaling, cropping, etc.<br>
 * This class plug a custom bitmap load source.
 */
public final class BitmapManager {
	/**
	 * Only this MIME type can get a request id built from a numeric last path segment.
	 */
	public static final String MIMETYPE_IMAGE = "image/jpeg";
	private static final String THREAD_NAME = BitmapManager.class
			.getSimpleName();
	/**
	 * Delay in milliseconds before a load that got TemporarilyResourceUnavailable is queued again.
	 */
	private static final long RETRY_WAIT = 1 * 1000;
	/**
	 * One permit, passed to the default loader and exposed through lockDecoder/unlockDecoder, so
	 * only one holder at a time has it.
	 */
	private final Semaphore mSemaphore = new Semaphore(1);
	private static volatile BitmapManager sInstance;
	private static Object sLock = new Object();
	private static final int ID_COMMAND_OPEN = 0x01;
	private static final int ID_COMMAND_LOAD = 0x02;
	private static final int ID_COMMAND_CLOSE = 0x03;
	/**
	 * Open calls minus close calls. It is updated without locking, so open and close must be
	 * called from the same thread.
	 */
	private int mOpenRefCount;
	private IBitmapCache mBitmapCache;
	private HandlerThread mThread;
	private CommandHandler mCommandHandler;

	/**
	 * The client must implement this interface to get result of a load request
	 * asynchronously.
	 */
	public interface Callback {
		/**
		 * @param bitmap
		 *            result.
		 * @param uri
		 *            original URI which specifies the location of the source of
		 *            bitmap.
		 */
		void onBitmapLoaded(Bitmap bitmap, Uri uri);
	}

	/**
	 * @return singleton instance
	 */
	public static BitmapManager getInstance() {
		// The instance and its handler thread are created once under sLock. Nothing here ever
		// quits the thread.
		synchronized (sLock) {
			if (sInstance == null) {
				sInstance = new BitmapManager();
				sInstance.initialize();
			}
		}
		return sInstance;
	}

	private BitmapManager() {
	}

	private void initialize() {
		mThread = new HandlerThread(THREAD_NAME);
		mThread.start();
		mCommandHandler = new CommandHandler(mThread.getLooper(), mSemaphore);
	}

	/**
	 * Open the manager.
	 * <p>
	 * This method should be invoked prior to loading bitmap.<br>
	 * This method also can be invoked multiple times, but reference of the
	 * manager will be increased, you should close the manager by the times.
	 *
	 * @param context
	 *            context.
	 * @param cache
	 *            the cache storage which this class uses.
	 */
	public void open(Context context, IBitmapCache cache) {
		// Only the first open (count going from 0 to 1) stores the cache and posts the open
		// command. Later opens only raise the count, and their context and cache are ignored.
		if (context == null || cache == null) {
			throw new IllegalArgumentException(
					"no parametar is allowed to be null!");
		} else if (addRef()) {
			mBitmapCache = cache;
			// Results are posted through a handler on the main looper, so asynchronous
			// onBitmapLoaded calls arrive on the main thread.
			OpenParam param = new OpenParam(context, new Handler(
					context.getMainLooper()));
			Message msg = mCommandHandler.obtainMessage(ID_COMMAND_OPEN, param);
			msg.sendToTarget();
		}
	}

	/**
	 * Request to get bitmap asynchronously.
	 * <p>
	 * The bitmap created by this class will be cached, so the returning bitmap
	 * on callback may have large size such as full-HD. This implies that the
	 * bitmap should be scaled down when display it, or should be limited
	 * number it is displayed.
	 *
	 * @param uri
	 *            the locator of source of the bitmap.
	 * @param mimeType
	 *            MIME type of the source.
	 * @param option
	 *            parameters for transforming bitmap. Not allowed to be
	 *            {@code null}.
	 * @param callback
	 *            the callback to return bitmap. If the loader is temporarily
	 *            unavailable, the request is retried after a while.
	 * @return if true is return, the load was already processed and the bitmap
	 *         is not recycled; otherwise, false is returned.
	 */
	public boolean loadBitmap(Uri uri, String mimeType,
			BitmapLoadOption option, Callback callback, IAsyncLoader loader,
			IBitmapCache bitmapCache) {
		if (uri == null || mimeType == null || option == null
				|| callback == null) {
			throw new IllegalArgumentException(
					"any parameter cannot be null!");
		} else if (mBitmapCache == null) {
			// Before the first open, or after the last close, no request is queued and the
			// callback is never invoked.
			return false;
		}
		return doLoadRequest(uri, mimeType, option, callback, loader,
				bitmapCache, false);
	}

	/**
	 * Same process of {@link #loadBitmap} but the loading code will be inserted
	 * in front of the message queue as long as no open request is pending.
	 *
	 * @see #loadBitmap(Uri, String, BitmapLoadOption, Callback,
	 *      IAsyncLoader, IBitmapCache)
	 */
	public boolean loadBitmapAtFrontOfQueue(Uri uri, String mimeType,
			BitmapLoadOption option, Callback callback, IAsyncLoader loader,
			IBitmapCache bitmapCache) {
		if (uri == null || mimeType == null || option == null
				|| callback == null) {
			throw new IllegalArgumentException(
					"any parameter cannot be null!");
		} else if (mBitmapCache == null) {
			return false;
		}
		return doLoadRequest(uri, mimeType, option, callback, loader,
				bitmapCache, true);
	}

	/**
	 * Clear current load requests in the background thread.
	 */
	public void clearRequests() {
		// Removes queued loads, including pending retries. Requests already handed to a loader can
		// still call back.
		mCommandHandler.removeMessages(ID_COMMAND_LOAD);
	}

	/**
	 * Clear a bitmap cache associated with the URI in {@link #mBitmapCache}.
	 */
	public void clearCache(String uriStr) {
		if (mBitmapCache != null) {
			mBitmapCache.clear(uriStr);
		}
	}

	/**
	 * Close this manager.
	 * <p>
	 * Current load requests in the background thread will be removed. Supposed
	 * that clients manage to have this method to invoked in pair with
	 * {@link #open(Context, IBitmapCache)}.
	 */
	public void close() {
		// Only the close that brings the count to zero takes effect. Extra closes at zero do
		// nothing.
		if (decRef()) {
			mBitmapCache = null;
			// Queued loads are dropped before the close command is posted. Otherwise, being
			// earlier in the queue, they would run first.
			mCommandHandler.removeMessages(ID_COMMAND_LOAD);
			mCommandHandler.sendEmptyMessage(ID_COMMAND_CLOSE);
		}
	}

	/**
	 * @return true if the bitmap that should be loaded exists in the cache
	 *         {@link #mBitmapCache}
	 */
	public boolean isCacheExists(Uri uri, String mimeType,
			BitmapLoadOption option) {
		if (mBitmapCache != null) {
			final long requestId = getRequestId(uri, mimeType, option);
			final Bitmap bitmap = mBitmapCache.get(requestId);
			if (bitmap != null && !bitmap.isRecycled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * lock semaphore of this class.
	 *
	 * @param timeout
	 *            the time to wait in milliseconds.
	 * @return {@code true} if the semaphore was acquired within the timeout;
	 *         {@code false} otherwise or if interrupted.
	 */
	public boolean lockDecoder(long timeout) {
		boolean ret = false;

		try {
			// Call unlockDecoder only after this returns true. A release without a matching
			// acquire adds an extra permit.
			ret = mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Logger.e("InterruptedException breaks tryAcquire() for semaphore");
		}

		return ret;
	}

	/**
	 * unlock semaphore of this class.
	 */
	public void unlockDecoder() {
		mSemaphore.release();
	}

	private boolean doLoadRequest(Uri uri, String mimeType,
			BitmapLoadOption option, Callback callback, IAsyncLoader loader,
			IBitmapCache bitmapCache, boolean bAtFront) {
		// A non-null bitmapCache overrides the manager's cache for both the lookup and storing the
		// loaded result.
		IBitmapCache cache = mBitmapCache;
		if (bitmapCache != null) {
			cache = bitmapCache;
		}
		final long requestId = getRequestId(uri, mimeType, option);
		final Bitmap bitmap = cache.get(requestId);
		// A cache hit calls back synchronously on the caller's thread and returns true. A miss
		// returns false and calls back later through the handler.
		if (bitmap != null && !bitmap.isRecycled()) {
			callback.onBitmapLoaded(bitmap, uri);
			return true;
		} else {
			LoadParam param = new LoadParam(requestId, cache, uri, mimeType,
					option, callback);
			param.setCustomLoader(loader);
			Message msg = mCommandHandler.obtainMessage(ID_COMMAND_LOAD, param);
			// The front of the queue is used only if no open is pending. A load that ran ahead of
			// the open would find no loader and be dropped.
			if (bAtFront && !mCommandHandler.hasMessages(ID_COMMAND_OPEN)) {
				mCommandHandler.sendMessageAtFrontOfQueue(msg);
			} else {
				mCommandHandler.sendMessage(msg);
			}
			return false;
		}
	}

	private long getRequestId(Uri uri, String mimeType, BitmapLoadOption option) {
		// In case of MIME type is not image, uri.hashCode cannot be unique
		// because its uri does not specify actual image.
		// In image case, image index is basically used for its unique id.
		if (MIMETYPE_IMAGE.equals(mimeType)) {
			String segment = uri.getLastPathSegment();
			if (TextUtils.isDigitsOnly(segment)) {
				// The digits and the width are joined as text, not added. For example, segment 42
				// with width 200 gives id 42200.
				return Long.parseLong(segment + option.getWidth());
			}
		}
		// The hash and width are added as ints and then widened, so the id may be negative. For
		// example, hash 10 with width 200 gives 210.
		return uri.toString().hashCode() + option.getWidth();
	}

	private boolean addRef() {
		// True only on the transition from 0 to 1, which is when the open command must be sent.
		mOpenRefCount++;
		return mOpenRefCount == 1;
	}

	private boolean decRef() {
		// An unmatched close at zero leaves the count at zero instead of going negative.
		if (mOpenRefCount != 0) {
			mOpenRefCount--;
			return mOpenRefCount == 0;
		}
		return false;
	}

	private static class OpenParam {
		final Context mContext;
		final Handler mCallbackHandler;

		OpenParam(Context context, Handler callbackHandler) {
			mContext = context;
			mCallbackHandler = callbackHandler;
		}
	}

	private static class LoadParam {
		final long mRequestId;
		final IBitmapCache mCache;
		final Uri mUri;
		final String mMimeType;
		final BitmapLoadOption mOption;
		final Callback mCallback;
		IAsyncLoader mCustomLoader;

		LoadParam(long requestId, IBitmapCache cache, Uri uri,
				String mimeType, BitmapLoadOption option,
				Callback callback) {
			mRequestId = requestId;
			mCache = cache;
			mUri = uri;
			mMimeType = mimeType;
			mOption = option;
			mCallback = callback;
		}

		void setCustomLoader(IAsyncLoader loader) {
			mCustomLoader = loader;
		}
	}

	private static final class CommandHandler extends Handler {
		private AsyncLoaderImpl mDefaultLoader;
		private Handler mCallbackHandler;
		private final Semaphore mSemaphore;
		/**
		 * Results are re-posted to the main-thread handler. If close has already cleared
		 * mCallbackHandler, the result is dropped without a callback.
		 */
		private IAsyncLoader.Callback mLoaderCallback = new IAsyncLoader.Callback() {

			@Override
			public void onLoaded(Object tag, final Bitmap bitmap) {
				// tag shouldn't be null
				final RequestTag requestTag = (RequestTag) tag;
				if (mCallbackHandler != null) {
					mCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							// A null bitmap is not cached but is still reported, so clients must
							// handle a null bitmap.
							if (bitmap != null) {
								requestTag.mCacheToStore.put(requestTag.mUri,
										requestTag.mRequestId, bitmap,
										requestTag.mCacheRemovable);
							}
							requestTag.mCallback.onBitmapLoaded(bitmap, Uri
									.parse(requestTag.mUri));
						}
					});
				}
			}
		};

		private static final class RequestTag {
			private final BitmapManager.Callback mCallback;
			private final String mUri;
			private final long mRequestId;
			private final IBitmapCache mCacheToStore;
			private final ICacheRemovable mCacheRemovable;

			private RequestTag(BitmapManager.Callback callback, String uri,
					long requestId, IBitmapCache bitmapCacheTostore,
					ICacheRemovable cacheRemovable) {
				mCallback = callback;
				mUri = uri;
				mRequestId = requestId;
				mCacheToStore = bitmapCacheTostore;
				mCacheRemovable = cacheRemovable;
			}
		}

		CommandHandler(Looper looper, Semaphore semaphore) {
			super(looper);
			mSemaphore = semaphore;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ID_COMMAND_OPEN:
				open((OpenParam) msg.obj);
				break;
			case ID_COMMAND_LOAD:
				load((LoadParam) msg.obj);
				break;
			case ID_COMMAND_CLOSE:
				close();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		private void open(OpenParam param) {
			// A second open without a close in between throws on the handler thread. addRef makes
			// sure only one open command is sent per transition from 0 to 1.
			if (isOpened()) {
				throw new IllegalStateException("initialize is not allowed to "
						+ "be invoked while initialized!");
			}

			mCallbackHandler = param.mCallbackHandler;
			mDefaultLoader = new AsyncLoaderImpl(mSemaphore);
			try {
				mDefaultLoader.open(param.mContext);
			} catch (IOException e) {
				// The IOException becomes an unchecked exception thrown on the handler thread.
				throw new IllegalStateException("Failed to open DefaultLoader !");
			}
		}

		private void load(LoadParam param) {
			// Loads reaching the handler before open, or after close, are logged and dropped
			// without a callback.
			if (!isOpened()) {
				Logger.w("load is skipped to be invoked before "
						+ "initialize!");
				return;
			}

			requestBitmap(param.mUri, param.mMimeType, param.mOption,
					param.mCallback, param.mRequestId, param.mCache,
					param.mCustomLoader);
		}

		private void close() {
			if (!isOpened()) {
				throw new IllegalStateException("release is not allowed to "
						+ "be invoked before initialize!");
			}

			mDefaultLoader.close();
			mDefaultLoader = null;
			mCallbackHandler = null;
		}

		private boolean isOpened() {
			// Opened state is tracked by mCallbackHandler, which open sets and close clears.
			return mCallbackHandler != null;
		}

		private void requestBitmap(Uri uri, String mimetype,
				BitmapLoadOption options, BitmapManager.Callback callback,
				long requestId, IBitmapCache bitmapCache, IAsyncLoader loader) {
			IAsyncLoader curLoader = mDefaultLoader;
			if (loader != null) {
				curLoader = loader;
			}
			RequestTag requestTag = new RequestTag(callback, uri.toString(),
					requestId, bitmapCache, curLoader.getCacheRemovable());
			IAsyncLoader.Error err = curLoader.loadBitmap(uri, mimetype,
					options, requestId, mLoaderCallback, requestTag);
			// Only TemporarilyResourceUnavailable is retried, with no limit on attempts, keeping
			// the same custom loader. Other errors, including InvalidArgument, never reach the
			// client's callback.
			if (err != null
					&& err.equals(IAsyncLoader.Error.TemporarilyResourceUnavailable)) {
				// Retry the same request later
				LoadParam param = new LoadParam(requestId, bitmapCache, uri,
						mimetype, options, callback);
				param.setCustomLoader(loader);
				Message msg = obtainMessage(ID_COMMAND_LOAD, param);
				sendMessageDelayed(msg, RETRY_WAIT);
			}
		}
	}
}
