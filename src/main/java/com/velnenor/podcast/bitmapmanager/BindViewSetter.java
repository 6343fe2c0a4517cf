/*
 * Static helpers that bind titles, play times and thumbnails to views. Text helpers set the text
 * and toggle visibility. Thumbnails are requested from BitmapManager through an
 * ImageViewController, which serves as the manager's load callback. Both showThumbnail overloads
 * check their arguments and build the controller in different ways, then share loadBitmap. That
 * method hands the custom loader to the manager only for one special video MIME type. The boolean
 * result comes from BitmapManager: true when a cached bitmap was delivered at once, and false when
 * a load was queued or no cache is open.
 */
package com.velnenor.podcast.bitmapmanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.podcast.R;
import com.velnenor.podcast.browser.utils.StringConverter;

public class BindViewSetter {

    private BindViewSetter() {
    }

    /**
     * Unlike showTitle, this makes the view visible even when playTime is empty.
     */
    public static void showDuration(String playTime, TextView duration) {
        duration.setText(playTime);
        duration.setVisibility(View.VISIBLE);
    }

    public static boolean showThumbnail(BitmapManager bm, BitmapLoadOption option, String uriStr,
            String mime, Resources res, ImageView target, VUThumbnailLoader loader,
            Drawable defaultImage,
            RelativeLayout layout) {
        // Empty strings are rejected the same way as nulls, but layout is not checked and may be
        // null.
        if (bm == null || option == null || TextUtils.isEmpty(uriStr) || TextUtils.isEmpty(mime)
                || res == null || target == null
                || defaultImage == null) {
            throw new IllegalArgumentException("Not allowed to be null");
        }

        ImageViewController controller = new ImageViewController(res, target, defaultImage, layout);
        return loadBitmap(controller, bm, option, uriStr, mime, loader);
    }

    public static boolean showThumbnail(BitmapManager bm, BitmapLoadOption option, String uriStr,
            String mime, Resources res, ImageView target, VUThumbnailLoader loader,
            boolean showPresetBg,
            RelativeLayout layout) {
        if (bm == null || option == null || TextUtils.isEmpty(uriStr) || TextUtils.isEmpty(mime)
                || res == null || target == null) {
            throw new IllegalArgumentException("Not allowed to be null");
        }
        ImageViewController controller;
        // With showPresetBg, the shadow colour resource id is handed to the controller as its
        // preset. Otherwise the controller is built without it.
        if (showPresetBg) {
            controller = new ImageViewController(res, target, R.color.shadow, layout);
        } else {
            controller = new ImageViewController(res, target, layout, null);
        }

        return loadBitmap(controller, bm, option, uriStr, mime, loader);
    }

    private static boolean loadBitmap(ImageViewController controller, BitmapManager bm,
            BitmapLoadOption option, String uriStr, String mime, VUThumbnailLoader loader) {
        Uri uri = Uri.parse(uriStr);
        // Only this MIME type passes the given loader. Other types pass null, so BitmapManager
        // falls back to its default loader. The null cache argument makes the manager use the
        // cache it was opened with.
        if (mime.equals(VUUtils.MIME_TYPE_VU)) {
            return bm.loadBitmap(uri, mime, option, controller, loader, null);
        } else {
            return bm.loadBitmap(uri, mime, option, controller, null, null);
        }
    }

    public static void showTitle(String title, TextView textView) {
        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the view's space in the layout, so rows keep the
            // same shape with or without a title.
            textView.setVisibility(View.INVISIBLE);
        }
    }

    public static String getPlayTime(Context context, int time) {
        return StringConverter.convertPlayTime(context, time);
    }

    private static final class VUUtils {

        public static final String MIME_TYPE_VU = "video/vnd.sony.mnv";

    }

    public static final class VUThumbnailLoader implements IAsyncLoader {

        private VUThumbnailLoader() {
        }

        /**
         * A null result schedules no retry in BitmapManager, and this method never invokes the
         * callback.
         */
        @Override
        public Error loadBitmap(Uri uri, String mimeType, BitmapLoadOption bitmapOption,
                long requestIdentifiler, Callback callback, Object tag) {
            return null;
        }

        @Override
        public ICacheRemovable getCacheRemovable() {
            return null;
        }

    }

}
