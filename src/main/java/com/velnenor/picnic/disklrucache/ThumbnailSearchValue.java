package com.velnenor.picnic.disklrucache;

import android.graphics.Bitmap.Config;

import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

/**
 * Describes a wanted thumbnail by key, bitmap config and target size. reset() refills every field
 * so one instance can serve many searches.
 */
public class ThumbnailSearchValue {

    private String mKey;

    private int mWidth;

    private int mHeight;

    private Config mConfig;

    public ThumbnailSearchValue() {
    }

    public ThumbnailSearchValue(String key, Config config, int width, int height) {
        mKey = key;
        mWidth = width;
        mHeight = height;
        mConfig = config;
    }

    public void reset(String key, Config config, int width, int height) {
        mKey = key;
        mWidth = width;
        mHeight = height;
        mConfig = config;
    }

    public String getKey() {
        return mKey;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Checks whether the specified image can be used as a thumbnail for this search record.
     *
     * @param rec The image to check against
     * @return true if the image can be used as a thumbnail for this search
     */
    public boolean accepts(ThumbnailRecord rec) {
        boolean result = true;
        Config conf = rec.getQuality();
        // A null config on either side matches any quality. An RGB_565 search also accepts
        // ARGB_8888 records, but an ARGB_8888 search never accepts RGB_565.
        if (conf != null && mConfig != null) {
            if (mConfig == conf) {
                result = true;
            } else if (mConfig == Config.RGB_565 && conf == Config.ARGB_8888) {
                result = true;
            } else {
                result = false;
            }
        }
        if (result) {
            int rheight = rec.getHeight();
            int rwidth = rec.getWidth();
            int twidth = mWidth;
            int theight = mHeight;
            Integer imgWidth = rec.getImageRecord().getWidth();
            Integer imgHeight = rec.getImageRecord().getHeight();
            // The target is clamped to the source image size, so a thumbnail of the whole image is
            // big enough even when smaller than requested. Example: a 400x400 search on a 300x200
            // image needs only 300x200.
            if (imgWidth != null && imgHeight != null) {
                twidth = Math.min(imgWidth, twidth);
                theight = Math.min(imgHeight, theight);
            }
            // Only the record's longer side is checked. Landscape or square records compare
            // widths, and portrait records compare heights. Example: a 320x240 record accepts any
            // target width up to 320, whatever the height.
            if (rwidth >= rheight) {
                result = twidth <= rwidth;
            } else {
                result = theight <= rheight;
            }
        }
        return result;
    }

    /**
     * Checks if the first specified thumbnail image is better than the other.
     * @param lrec The image that will be compared to the {@code rrec} image
     * @param rrec The image that will be compared to the {@code lrec} image
     * @return true if the {@code lrec} image is better to use than {@code rrec}
     */
    public boolean isBetter(ThumbnailRecord lrec, ThumbnailRecord rrec) {
        // The smaller thumbnail is preferred
        boolean result = true;
        // Bytes per pixel: 4 for ARGB_8888, otherwise 2, including a null config.
        int lbytes = 2;
        int rbytes = 2;
        Config lconf = lrec.getQuality();
        Config rconf = rrec.getQuality();
        if (lconf == Config.ARGB_8888) {
            lbytes = 4;
        }
        if (rconf == Config.ARGB_8888) {
            rbytes = 4;
        }
        int lwidth = lrec.getWidth();
        int lheight = lrec.getHeight();
        int rwidth = rrec.getWidth();
        int rheight = rrec.getHeight();
        // Pixel area alone decides, and bytes per pixel only break ties. Example: a 100x100
        // ARGB_8888 record beats a 120x100 RGB_565 one.
        int lval = lwidth * lheight; // Pixels
        int rval = rwidth * rheight;
        // Compare how fit these two records are for a thumbnail of this search
        if (lval < rval) {
            // This one is the best if it is smaller than the other
            result = true;
        } else if (lval > rval) {
            // The other one is the best if this one is bigger
            result = false;
        } else { // Fit the same area
            // Equal area and equal bytes per pixel give false, so neither of two equivalent
            // records counts as better.
            if (lbytes < rbytes) {
                // This one is the best if it uses less memory
                result = true;
            } else {
                // The other one is the best if this one uses at least as much memory
                result = false;
            }
        }
        return result;
    }

}
