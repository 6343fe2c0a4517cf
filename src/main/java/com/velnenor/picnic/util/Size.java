package com.velnenor.picnic.util;

/**
 * Used to represents a two dimensional size, typically the size of a bitmap.
 */
public class Size {
    /**
     * The width of this size, in pixels.
     */
    public int mWidth;
    /**
     * The height of this size, in pixels.
     */
    public int mHeight;

    /**
     * Constructs a {@link Size} with values 0 and 0.
     */
    public Size() {
        // Nothing to do
    }

    /**
     * Constructs a {@link Size} with specified values.
     * @param w The width of this {@link Size} in pixels.
     * @param h The height of this {@link Size} in pixels.
     */
    public Size(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    /**
     * Sets the width and height of this {@link Size}.
     * @param w The new width of this {@link Size} in pixels.
     * @param h The new height of this {@link Size} in pixels.
     */
    public void set(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    @Override
    public boolean equals(Object rhs) {
        // instanceof is false for null, so equals(null) returns false.
        if (rhs instanceof Size) {
            final Size size = (Size) rhs;
            return mWidth == size.mWidth && mHeight == size.mHeight;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal sizes always get equal hashes, as equals requires. 640x480 and 480x640 both hash
        // to 1120.
        return mWidth + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
