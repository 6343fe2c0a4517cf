package com.velnenor.podcast.bitmapmanager;

/**
 * This class describes load option of bitmap.
 */
public final class BitmapLoadOption {
	// For scaling and crop option
	private final int mWidth;
	private final int mHeight;
	private final boolean mStretch;
	private final boolean mCrop;
	private final boolean mScaleSmall;

	/**
	 * Copies builder state, so changing the builder afterwards does not affect an option already
	 * built.
	 */
	private BitmapLoadOption(Builder builder) {
		mWidth = builder.mWidth;
		mHeight = builder.mHeight;
		mStretch = builder.mStretch;
		mCrop = builder.mCrop;
		mScaleSmall = builder.mScaleSmall;
	}

	/**
	 * @return specified width for scaling.
	 */
	public int getWidth() {
		// Width is part of BitmapManager's cache request id. Height and the fit flags are not, so
		// options that differ only in those share a cached bitmap.
		return mWidth;
	}

	/**
	 * @return specified height for scaling.
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * @return true for stretching.
	 */
	public boolean isStretch() {
		return mStretch;
	}

	/**
	 * @return true for cropping.
	 */
	public boolean isCrop() {
		return mCrop;
	}

	/**
	 * @return true for scaling small.
	 */
	public boolean isScaleSmall() {
		return mScaleSmall;
	}

	/**
	 * Builder to generate BitmapLoadOption instance.
	 */
	public static final class Builder {
		private final int mWidth;
		private final int mHeight;
		private boolean mStretch;
		private boolean mCrop;
		private boolean mScaleSmall;

		/**
		 * Specify width and height. The transformed bitmap should be within the
		 * box.
		 *
		 * @param width
		 *            the width requested. It is not allowed to be zero or
		 *            negative.
		 * @param height
		 *            the height requested. It is not allowed to be zero or
		 *            negative.
		 */
		public Builder(int width, int height) {
			// Rejecting zero and negative sizes here guarantees every built option has a positive
			// width and height.
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException(
						"width and height should not be zero " + "or negative!");
			}
			mWidth = width;
			mHeight = height;
		}

		/**
		 * Specify behavior of the bounding box described by the width and
		 * height.
		 * <p>
		 * This is optional. Default values are false for all.
		 *
		 * @param stretch
		 *            if true, the image will be stretched which doesn't have
		 *            the same aspect ratio of the box.
		 * @param crop
		 *            if true, the image will be cropped so that it has the same
		 *            aspect ratio of the box.
		 * @param scaleSmallImages
		 *            if true, small images will be scaled up to fit the box.
		 */
		public Builder setBoxFit(boolean stretch, boolean crop,
				boolean scaleSmallImages) {
			// If this is never called, all three flags stay false. No check is made against
			// combinations such as stretch together with crop.
			mStretch = stretch;
			mCrop = crop;
			mScaleSmall = scaleSmallImages;
			return this;
		}

		/**
		 * @return an BitmapLoadOption instance.
		 */
		public BitmapLoadOption build() {
			return new BitmapLoadOption(this);
		}
	}
}
