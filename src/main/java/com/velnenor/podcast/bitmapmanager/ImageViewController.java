/*
 * Binds one ImageView to an asynchronous bitmap load and applies the result when onBitmapLoaded is
 * called back. The constructor stamps the view with a fresh identifier from a process-wide counter
 * and shows a shared default thumbnail. The callback acts only while the view still carries that
 * identifier, so if a newer controller has restamped a reused view, this controller's late result
 * is ignored. On success the bitmap becomes the image or the background, a color picked from it
 * (cached per Uri) tints the info or header view, and both fade in. On failure a default drawable
 * or an overlay color is applied, and all views are held weakly so a pending load never keeps them
 * alive.
 */
package com.velnenor.podcast.bitmapmanager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnenor.podcast.Logger;
import com.velnenor.podcast.R;
import com.velnenor.podcast.utils.PaletteUtils;

import java.lang.ref.WeakReference;

public class ImageViewController implements BitmapManager.Callback {

    public static final int IMAGE_LOADED = 1;
    public static final int IMAGE_NOT_LOADED = 0;

    private static final int FADE_DURATION_MS = 650;
    private static final int BG_COLOR_NONE = -1;

    /**
     * Held weakly so the controller never keeps the header alive; fadeView tints it only when no
     * info view is reachable, while the failure path tints both.
     */
    private final WeakReference<LinearLayout> mHeaderViewRef;

    /**
     * Decoded once on first use and then shared by every controller instance.
     */
    private static Bitmap sDefaultBitmap = null;
    /**
     * Each controller takes the next value through getTagIdSeed, so the first controller gets id
     * 2.
     */
    private static long sTagIdSeed = 1;

    private final long mTagNum;
    private final WeakReference<ImageView> mImageViewRef;
    private final boolean mSetImageAsBackground;
    /**
     * Used as a resource id for setBackgroundResource on success; BG_COLOR_NONE (-1), or any other
     * negative value, leaves the background unchanged.
     */
    private final int mBgColor;
    private final Drawable mDefaultImage;
    private final WeakReference<RelativeLayout> mInfoViewRef;
    private final Resources mResources;

    public ImageViewController(Resources resources, ImageView imageView,
            RelativeLayout infoView, LinearLayout headerView) {
        this(resources, imageView, false, BG_COLOR_NONE, null, infoView, headerView);
    }

    public ImageViewController(Resources resources, ImageView imageView,
            boolean setImageAsbackground, RelativeLayout infoView) {
        this(resources, imageView, setImageAsbackground, BG_COLOR_NONE, null, infoView, null);
    }

    public ImageViewController(Resources resources, ImageView imageView, int bgColor,
            RelativeLayout infoView) {
        this(resources, imageView, false, bgColor, null, infoView, null);
    }

    public ImageViewController(Resources resources, ImageView imageView,
            Drawable defaultImage, RelativeLayout infoView) {
        this(resources, imageView, false, BG_COLOR_NONE, defaultImage, infoView, null);
    }

    /**
     * The identifier tag is written before any load can finish, and the loaded flag starts as
     * IMAGE_NOT_LOADED; resources and imageView are required, while the other views may be null,
     * in which case their references yield null.
     */
    public ImageViewController(Resources resources, ImageView imageView,
            boolean setImageAsbackground, int bgColor, Drawable defaultImage,
            RelativeLayout infoView, LinearLayout headerView) {
        if (resources == null || imageView == null) {
            throw new IllegalArgumentException("invalid parameters");
        }

        mResources = resources;
        mTagNum = getTagIdSeed();
        imageView.setTag(R.id.view_identifier_key, mTagNum);
        mImageViewRef = new WeakReference<ImageView>(imageView);
        mBgColor = bgColor;
        mSetImageAsBackground = setImageAsbackground;
        mDefaultImage = defaultImage;
        mInfoViewRef = new WeakReference<RelativeLayout>(infoView);
        mHeaderViewRef = new WeakReference<LinearLayout>(headerView);
        imageView.setTag(R.id.view_loaded_flag_key, IMAGE_NOT_LOADED);
        imageView.setImageBitmap(getDefaultThumbnailBitmap());
    }

    /**
     * Resets alpha to 0 and animates it to fully opaque over FADE_DURATION_MS (650 ms); a null
     * view is ignored.
     */
    private void startAnimation(View view) {
        if (view != null) {
            view.setAlpha(0f);
            final ViewPropertyAnimator animator = view.animate()
                    .alpha(1f);
            animator.setDuration(FADE_DURATION_MS);
            animator.start();
        }
    }

    private Integer getPickedColor(Uri uri) {
        return PaletteUtils.sColorPickCache.get(uri);
    }

    /**
     * The palette color is computed from the bitmap once per Uri and stored in
     * PaletteUtils.sColorPickCache, so later loads of the same Uri reuse it. Only one view is
     * tinted: the info view when it is still reachable, otherwise the header.
     */
    private void fadeView(Uri uri, Bitmap bitmap) {
        final RelativeLayout info = mInfoViewRef == null ? null : mInfoViewRef.get();
        final LinearLayout header = mHeaderViewRef == null ? null : mHeaderViewRef.get();
        Integer pickedColor = getPickedColor(uri);
        if (pickedColor == null) {
            pickedColor = PaletteUtils.getBackgroundColor(bitmap);
            PaletteUtils.sColorPickCache.put(uri, pickedColor);
        }
        if (info != null) {
            info.setBackgroundColor(
                    PaletteUtils.normalizeCardViewColor(pickedColor));
            startAnimation(info);
        } else if (header != null) {
            header.setBackgroundColor(
                    PaletteUtils.normalizeCardViewColor(pickedColor));
            startAnimation(header);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Uri uri) {
        final ImageView view = mImageViewRef.get();
        if (view != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                // Compares the view's current identifier with this controller's; if another
                // controller has claimed the view since, this result is dropped.
                Long tag = (Long)view.getTag(R.id.view_identifier_key);
                if (tag == mTagNum) {
                    if (!mSetImageAsBackground) {
                        view.setImageBitmap(bitmap);
                        if (mBgColor > BG_COLOR_NONE) {
                            view.setBackgroundResource(mBgColor);
                        }
                    } else {
                        // Clearing the image drawable first keeps the default thumbnail from being
                        // drawn on top of the bitmap background.
                        view.setImageDrawable(null);
                        view.setBackground(new BitmapDrawable(mResources, bitmap));
                    }
                    fadeView(uri, bitmap);
                    startAnimation(view);
                    // Set only after the view has been updated, so view_loaded_flag_key reads
                    // IMAGE_LOADED only alongside a shown bitmap.
                    view.setTag(R.id.view_loaded_flag_key, IMAGE_LOADED);
                    Logger.d("mTagNum, view loaded = " + mTagNum
                            + ", " + IMAGE_LOADED);
                }
            } else {
                // This branch runs for a null or recycled bitmap and is also subject to the tag
                // check. A supplied default image is shown as the background, and the loaded flag
                // is left as it was.
                if (!Long.valueOf(mTagNum).equals(view.getTag(R.id.view_identifier_key))) {
                    return;
                }
                if (mDefaultImage != null) {
                    view.setBackground(mDefaultImage);
                } else if (mResources != null) {
                    final RelativeLayout info = mInfoViewRef == null ? null : mInfoViewRef.get();
                    final LinearLayout header = mHeaderViewRef == null ? null : mHeaderViewRef
                            .get();
                    if (info != null) {
                        info.setBackgroundColor(info.getContext().getResources()
                                .getColor(R.color.tile_overlay_color));
                    }
                    if (header != null) {
                        header.setBackgroundColor(header.getContext().getResources()
                                .getColor(R.color.tile_overlay_color));
                    }
                    view.setTag(R.id.view_loaded_flag_key, IMAGE_NOT_LOADED);
                    Logger.d("mTagNum, view loaded = " + mTagNum
                            + ", " + IMAGE_NOT_LOADED);
                }
            }
        }
    }

    /**
     * Synchronized so controllers created on different threads never share an id; the
     * pre-increment from 1 yields 2, 3, 4 and so on.
     */
    private static synchronized long getTagIdSeed() {
        return ++sTagIdSeed;
    }

    /**
     * Decodes lazily with the first caller's Resources; later calls return the same Bitmap object.
     */
    private Bitmap getDefaultThumbnailBitmap() {
        if (sDefaultBitmap == null) {
            sDefaultBitmap = BitmapFactory.decodeResource(mResources,
                    R.drawable.podcast_channelview_default_image_icn);
        }

        return sDefaultBitmap;
    }

}
