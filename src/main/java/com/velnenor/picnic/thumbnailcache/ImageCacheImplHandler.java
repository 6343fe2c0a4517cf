/*
 * Passes each message that arrives on its looper's thread to an ImageCacheImpl held through a weak
 * reference, so the handler does not itself keep that cache reachable.
 */
package com.velnenor.picnic.thumbnailcache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnenor.picnic.util.ThreadUtil;

import java.lang.ref.WeakReference;

class ImageCacheImplHandler extends Handler {
    private final WeakReference<ImageCacheImpl> mImageCacheImpl;

    public ImageCacheImplHandler(WeakReference<ImageCacheImpl> imageCacheImpl, Looper looper) {
        super(looper);
        mImageCacheImpl = imageCacheImpl;
    }

    @Override
    public void handleMessage(Message msg) {
        ThreadUtil.setAsBackgroundThread();
        final ImageCacheImpl impl = mImageCacheImpl.get();
        // Once the cache has been garbage-collected, incoming messages are silently dropped.
        if (impl != null) {
            impl.handleMessage(msg);
        }
    }

}
