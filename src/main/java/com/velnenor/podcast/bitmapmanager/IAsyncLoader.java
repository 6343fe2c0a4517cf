package com.velnenor.podcast.bitmapmanager;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IAsyncLoader {
    /**
     * The error type.
     */
    enum Error {
        /**
         * Success. The operation was done correctly. The callback for a return bitmap should be invoked as intended.
         */
        None,

        /**
         * The requested operation cannot be performed at the moment. {@link BitmapManager} retries the request later.
         */
        TemporarilyResourceUnavailable,

        /**
         * The argument specified is invalid.
         */
        InvalidArgument
    }

    public interface Callback {
        /**
         * Get value by {@link IAsyncLoader#loadBitmap} asynchronously.
         *
         * @param tag the tag given to the load request.
         * @param bitmap value.
         */
        void onLoaded(Object tag, Bitmap bitmap);
    }

    /**
     * requestIdentifiler is the manager's cache key. The tag must be passed back unchanged to
     * onLoaded, because the manager casts it to its own request type.
     */
    IAsyncLoader.Error loadBitmap(Uri uri, String mimeType, BitmapLoadOption bitmapOption,
            long requestIdentifiler, IAsyncLoader.Callback callback, Object tag);

    /**
     * The manager stores this with every bitmap this loader produces.
     */
    ICacheRemovable getCacheRemovable();
}
