/*
 * Picks a background color from a bitmap with Palette and pulls colors into fixed saturation and
 * brightness bands. getBackgroundColor tries dark vibrant, then dark muted, then the first swatch,
 * and returns 0 if none yields a color. Both normalize methods convert to HSV, clamp saturation
 * and value through clamp, and keep the original alpha. A shared static LRU cache maps a Uri to a
 * color and holds up to 50 entries.
 */
package com.velnenor.podcast.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.support.v7.graphics.Palette;

import java.util.List;

/**
 * Utilties for Palette
 */
public class PaletteUtils {

    private static final int MAX_SIZE = 50;

    private static final float[] VALUE_CLAMP = new float[] { 0.35f, 0.75f };
    private static final float[] SATURATION_CLAMP = new float[] { 0f, 0.6f };

    private static final float[] CARD_VALUE_CLAMP = new float[] { 0.35f, 0.5f };
    private static final float[] CARD_SATURATION_CLAMP = new float[] { 0f, 0.6f };

    public static final LruCache<Uri, Integer> sColorPickCache = new LruCache<>(MAX_SIZE);

    private PaletteUtils() {
        // Utility class.
    }

    public static int getBackgroundColor(Bitmap bitmap) {
        Palette p = Palette.generate(bitmap);
        int color = p.getDarkVibrantColor(0);

        // 0 is the fallback default, so a result of exactly 0 also moves on to the next choice.
        if (color == 0) {
            color = p.getDarkMutedColor(0);
        }

        if (color == 0) {
            List<Palette.Swatch> swatches = p.getSwatches();
            if (swatches.size() > 0) {
                Palette.Swatch swatch = swatches.get(0);
                color = swatch.getRgb();
            }
        }
        return color;
    }

    /**
     * For example, pure red with HSV (0, 1, 1) becomes (0, 0.6, 0.75).
     */
    public static int normalize(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = clamp(SATURATION_CLAMP[0], SATURATION_CLAMP[1], hsv[1]);
        hsv[2] = clamp(VALUE_CLAMP[0], VALUE_CLAMP[1], hsv[2]);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int normalizeCardViewColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = clamp(CARD_SATURATION_CLAMP[0], CARD_SATURATION_CLAMP[1], hsv[1]);
        hsv[2] = clamp(CARD_VALUE_CLAMP[0], CARD_VALUE_CLAMP[1], hsv[2]);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Argument order is min, max, then the value.
     */
    private static float clamp(float min, float max, float val) {
        return Math.min(Math.max(val, min), max);
    }
}
