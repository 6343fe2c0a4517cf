package com.velnenor.podcast.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

/**
 * Utilities class for customized resources
 */
public class SystemResources {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isTranslucentNavigationBar(Activity activity) {
        // Reads the flag from the current window attributes, so it only reflects flags already set
        // on the window.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
    }

    public static int getStatusBarHeight(Resources res) {
        return getDimensionPixelSize(res, "status_bar_height");
    }

    public static int getNavigationBarHeight(Resources res) {
        return getDimensionPixelSize(res, "navigation_bar_height");
    }

    /**
     * Get selectable dialog list view layout.
     *
     * Uses the system layout "select_dialog_singlechoice_material" when it
     * exists, otherwise falls back to simple_list_item_single_choice.
     *
     * @param res A resource which contains system default resources.
     * @return The resource id of the layout.
     */
    public static int getSelectDialogSingleChoiceLayout(Resources res) {
        int resId = res.getIdentifier("select_dialog_singlechoice_material", "layout",
                "android");
        // This layout is looked up by name because it may not exist on every platform version. A
        // missing name gives 0.
        if (resId <= 0) {
            resId = android.R.layout.simple_list_item_single_choice;
        }
        return resId;
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimen. The result is then 0 instead of
     * throwing.
     */
    private static int getDimensionPixelSize(Resources res, String resName) {
        int result = 0;
        int resourceId = res.getIdentifier(resName, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
