package com.velnenor.picnic.imageio;

import com.velnenor.picnic.util.Size;

/**
 * Collection of utility methods required by the image I/O classes. 
 * 
 */
class ImageIOUtil {
    private ImageIOUtil() {
    }

    /**
     * Determines the appropriate sampling in order to produce a bitmap of
     * the given size. The sampling is derived from the larger of the source dimensions.
     * 
     * @param reqWidth Requested width.
     * @param reqHeight Requested height.
     * @param w Width of the source.
     * @param h Height of the source.
     * @return appropriate power-of-2 sampling level.
     */
    public static int getAppropriateSampling(int reqWidth, int reqHeight,
            int w, int h) {
        // Example: a 4000x3000 source with a 1500x1500 request gives 4000 / 1500 = 2, kept as 2.
        // With 1000x1000 it gives 4. Rounding down keeps the larger side at or above the request.
        int sampling = 1;

        if (w > reqWidth || h > reqHeight) {
            if (w > h) {
                sampling = w / reqWidth;
            } else {
                sampling = h / reqHeight;
            }
        }
        // highestOneBit rounds down to a power of two, for example 3 becomes 2.
        return Integer.highestOneBit(Math.max(1, sampling));
    }

    /**
     * Calculates the scaled resolution of an image by scaling it down according to the relations of the
     * resolutions of the source image and target image. The scaled image maintains the ratio of the 
     * source image while being constrained to specific target dimensions.
     * 
     * @param srcW Width of the source image
     * @param srcH Height of the source image
     * @param targetW Target width.
     * @param targetH Target height.
     * @param result The width and height of the scaled resolution.
     */
    public static void getDestinationScaledWidthHeight(int srcW, int srcH, int targetW,
            int targetH, Size result) {
        // Never upscales: a source that already fits keeps its own size.
        if (srcW <= targetW && srcH <= targetH) {
            result.mWidth = srcW;
            result.mHeight = srcH;
            return;
        }

        if (isHorizontalScale(srcW, srcH, targetW, targetH)) {
            result.mWidth = targetW;
            // Adding half the divisor rounds to nearest. Example: 1000x750 into 400x400 is
            // horizontal, and (750 * 400 + 500) / 1000 = 300.
            result.mHeight = (srcH * targetW + srcW / 2) / srcW;
        } else {
            result.mWidth = (srcW * targetH + srcH / 2) / srcH;
            result.mHeight = targetH;
        }
    }

    /**
     * Get the size resulting from an image that is downsampled by the given power-of-2 factor.
     *
     * @param originalSize The size of the original image.
     * @param downsampling The downsampling factor to apply.
     * @return size after downsampling.
     */
    public static int getDownsampledSize(int originalSize, int downsampling) {
        int powerOf2 = Integer.highestOneBit(downsampling);
        // Ceiling division. Example: 1001 sampled by 4 gives 251; a factor of 5 is treated as 4.
        return (originalSize + powerOf2 - 1) / powerOf2;
    }

    private static boolean isHorizontalScale(int w, int h, int tw, int th) {
        float dw = w / (float) tw;
        float dh = h / (float) th;

        // Picks the axis that needs the larger reduction; ties scale horizontally.
        return dw >= dh;
    }
}
