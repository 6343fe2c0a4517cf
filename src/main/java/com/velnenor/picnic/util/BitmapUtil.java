package com.velnenor.picnic.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Provides useful methods when working with bitmaps.
 */
public class BitmapUtil {
    private BitmapUtil() {
        // Not allowed to instantiate.
    }

    /**
     * Gets how many bytes are required by all pixels in a bitmap with the supplied values.
     * @param width Width of bitmap in pixels.
     * @param height Height of bitmap in pixels.
     * @param config Config for the bitmap.
     * @return The total number of bytes used by the pixels for a bitmap with values as in
     *         the parameters of this function.
     */
    public static int getBytesRequiredForBitmap(int width, int height, Bitmap.Config config) {
        // Example: 100 x 50 with ARGB_8888 gives 100 * 50 * 4 = 20000 bytes. The product is
        // computed in int.
        return width * height * getBytesRequiredForConfig(config);
    }

    /**
     * Gets how many bytes required per pixel for a certain bitmap config.
     * @param config The bitmap config to calculate the number of bytes for.
     * @return The number of bytes required per pixel for a bitmap with the supplied config.
     */
    public static int getBytesRequiredForConfig(Bitmap.Config config) {
        // Configs not listed below keep this default of 4 bytes per pixel. A null config throws
        // NullPointerException at the switch.
        int bytesPerPixel = 4;
        switch (config) {
        case ALPHA_8:
            bytesPerPixel = 1;
            break;
        case ARGB_4444:
        case RGB_565:
            bytesPerPixel = 2;
            break;
        case ARGB_8888:
            bytesPerPixel = 4;
            break;
        }
        return bytesPerPixel;
    }

    /**
     * Copies bitmap properties such as has alpha, premultiplied, density, mipmap etc. from one
     * bitmap to another.
     * @param from Bitmap to copy properties from.
     * @param to Bitmap to copy properties to.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void copyProperties(Bitmap from, Bitmap to) {
        to.setHasAlpha(from.hasAlpha());
        to.setDensity(from.getDensity());
        // setHasMipMap exists only from API 17 and setPremultiplied only from API 19. On older
        // devices these properties of 'to' are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            to.setHasMipMap(from.hasMipMap());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            to.setPremultiplied(from.isPremultiplied());
        }
    }

    /**
     * Sets the density of a bitmap to 0.
     * @param bmp Bitmap to set density for.
     */
    public static void setDefaultDensity(Bitmap bmp) {
        // 0 equals Bitmap.DENSITY_NONE, so the bitmap is drawn without density scaling.
        bmp.setDensity(0);
    }
}
