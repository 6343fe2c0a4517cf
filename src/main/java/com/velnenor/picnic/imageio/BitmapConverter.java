package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;

import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.NativeLibraryLoader;
import com.velnenor.picnic.util.ObjectPool;

/**
 * The BitmapConverter is used to transform Bitmaps to different color formats and to transform
 * and rotate Bitmaps.
 */
public class BitmapConverter {
    /**
     * Passed as the limit to the helper pool below.
     */
    private static final int MAX_CANVAS = 10;
    /**
     * π/180 as a float; 90 degrees becomes about 1.5708 radians.
     */
    private static final float PI_DIV_180 = 0.017453292F;

    /**
     * Holds the drawing objects used by one Java blit, so a call doesn't allocate a Canvas,
     * Matrix, Paint and rects each time. One call owns an instance between get() and recycle().
     */
    private static class ConverterHelper {
        private final Canvas mCanvas;
        private final Matrix mMatrix;
        private final Paint mPaint;

        private final RectF mFromRect;
        private final RectF mToRect;

        public ConverterHelper() {
            mCanvas = new Canvas();
            mMatrix = new Matrix();
            mPaint = new Paint();
            // SRC replaces the destination pixels, alpha included, instead of blending over what
            // is already in the to-bitmap.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            mFromRect = new RectF();
            mToRect = new RectF();
        }
    }

    /**
     * Static, so the helpers are shared by every caller of this class.
     */
    private static final ObjectPool<ConverterHelper> mCanvasHelperPool =
            new AmountLimitedObjectPool<ConverterHelper>(new ObjectPool.Factory<ConverterHelper>() {
                @Override
                public ConverterHelper create() {
                    return new ConverterHelper();
                }
            }, MAX_CANVAS);

    /**
     * Don't create this directly!
     */
    private BitmapConverter() {
        // don't instantiate this
    }

    /**
     * Blits the region from the <i>from</i> bitmap into the <i>to</i> bitmap at the given
     * destination position. Note that this function does <i>not</i> handle negative cropping
     * coordinates. This function will not scale the image unless the <i>fromWidth/fromHeight</i>
     * is not equal to the <i>toWidth/toHeight</i>.
     * <p>
     * <i>To don't forget:</i> Lesser index for top left corner and larger index for bottom right
     * corner! We mean this: <code>topLeftPlace &lt;= bottomRightPlace</code> and not the other way
     * around!
     *
     * @param from                 Bitmap to retrieve region from.
     * @param fromX                First index (top left corner).
     * @param fromY                Second index (top left corner).
     * @param fromWidth            Region to read width.
     * @param fromHeight           Region to read height.
     * @param rotationInDegrees    The rotation in degrees.
     * @param to                   Bitmap to write into.
     * @param toX                  First index in to write into.
     * @param toY                  Second index in to write into.
     * @param toWidth              Area to write into.
     * @param toHeight             Area to write into.
     * @param bestFilter           Uses the best filters available if set to true, the filters gives
     *                             better results of painting although it is significantly slower.
     * @return true if success else false.
     * @throws IllegalArgumentException If either bitmap is null or any of the arguments is invalid.
     */
    public static boolean blit(Bitmap from,
                               int fromX,
                               int fromY,
                               int fromWidth,
                               int fromHeight,
                               float rotationInDegrees,
                               Bitmap to,
                               int toX,
                               int toY,
                               int toWidth,
                               int toHeight,
                               boolean bestFilter) {
        // validate input
        if (from == null) {
            throw new IllegalArgumentException("From-bitmap is null.");
        }
        if (to == null) {
            throw new IllegalArgumentException("To-bitmap is null.");
        }
        // Only the source region is checked here; the to-values and the rotation are passed on as
        // given. A width or height of 0 is accepted.
        if (fromX < 0 || fromX >= from.getWidth()) {
            throw new IllegalArgumentException("fromX is invalid.");
        }
        if (fromY < 0 || fromY >= from.getHeight()) {
            throw new IllegalArgumentException("fromY is invalid.");
        }
        if (fromWidth < 0 || fromWidth > from.getWidth()) {
            throw new IllegalArgumentException("fromWidth is invalid.");
        }
        if (fromHeight < 0 || fromHeight > from.getHeight()) {
            throw new IllegalArgumentException("fromHeight is invalid.");
        }
        // The region must end inside the bitmap: width 100 and fromX 60 allow at most fromWidth
        // 40.
        if (from.getWidth() - fromX < fromWidth) {
            throw new IllegalArgumentException("Region width is invalid.");
        }
        if (from.getHeight() - fromY < fromHeight) {
            throw new IllegalArgumentException("Region height is invalid.");
        }

        boolean ret;
        // The native path takes radians and an int flag; the Java fallback keeps degrees.
        if (NativeLibraryLoader.loadDecoderLib()) {
            float radRotation = degToRad(rotationInDegrees);
            ret = nativeBitBlit(from, fromX, fromY, fromWidth, fromHeight, radRotation,
                    to, toX, toY, toWidth, toHeight, bestFilter ? 1 : 0);
        } else {
            ret = javaBitBlit(from, fromX, fromY, fromWidth, fromHeight, rotationInDegrees,
                    to, toX, toY, toWidth, toHeight, bestFilter);
        }

        return ret;
    }

    /**
     * With help from an {@link ConverterHelper}, the regeion specified is blit into the to-bitmap
     * specified, with a rotation and a dst-rectangle.
     * @param from                  The bitmap to blit from.
     * @param fromX                 The x-position in the from-bitmap.
     * @param fromY                 The y-position in the from-bitmap.
     * @param fromWidth             The width of the from-region.
     * @param fromHeight            The height of the from-region.
     * @param rotationInDegrees     The rotation in degrees.
     * @param to                    The bitmap to blit into.
     * @param toX                   The x-position in the to-bitmap.
     * @param toY                   The y-position in the to-bitmap.
     * @param toWidth               The width of the to-region.
     * @param toHeight              The height of the to-region.
     * @param bestFilter            Uses the best filters available if set to true,
     * @return true if success else false.
     */
    private static boolean javaBitBlit(Bitmap from,
                               int fromX,
                               int fromY,
                               int fromWidth,
                               int fromHeight,
                               float rotationInDegrees,
                               Bitmap to,
                               int toX,
                               int toY,
                               int toWidth,
                               int toHeight,
                               boolean bestFilter) {

        ConverterHelper ch = mCanvasHelperPool.get();
        Paint paint = ch.mPaint;
        Canvas canvas = ch.mCanvas;
        Matrix matrix = ch.mMatrix;
        RectF fromRect = ch.mFromRect;
        RectF toRect = ch.mToRect;
        // The rects are built from position plus size: fromX 10 and fromWidth 50 give left 10,
        // right 60.
        fromRect.left = fromX;
        fromRect.right = fromRect.left + fromWidth;
        fromRect.top = fromY;
        fromRect.bottom = fromRect.top + fromHeight;
        toRect.left = toX;
        toRect.right = toRect.left + toWidth;
        toRect.top = toY;
        toRect.bottom = toRect.top + toHeight;
        // Rotate toRect about its centre; mapRect then replaces it with the axis-aligned box
        // around the rotated rect. For 90 degrees, a 200x100 rect at 0,0 becomes left 50, top -50,
        // right 150, bottom 150. The box keeps the same centre.
        matrix.setRotate(rotationInDegrees, .5f*(toRect.left+toRect.right),
                .5f*(toRect.top+toRect.bottom));
        matrix.mapRect(toRect);

        // Bitmap.setPremultiplied only exists from API level 19.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            to.setPremultiplied(true);
        }
        canvas.setBitmap(to);

        // FILL may scale x and y differently. The source is first fitted into the rotated box, and
        // the post-rotation about the unchanged centre turns it back onto the original destination
        // area. A 100x200 source drawn at 90 degrees into 200x100 is fitted 1:1 into the 100x200
        // box, then rotated into place.
        matrix.setRectToRect(fromRect, toRect, Matrix.ScaleToFit.FILL);
        // actually, we need the rotation included, otherwise our matrix is useless.
        matrix.postRotate(rotationInDegrees, .5f*(toRect.left+toRect.right),
                .5f*(toRect.top+toRect.bottom));
        // Filtering only changes the result when the draw scales or rotates.
        paint.setFilterBitmap(bestFilter);
        canvas.drawBitmap(from, matrix, paint);

        // Set canvas to null to prevent leak
        canvas.setBitmap(null);

        // The helper goes back to the pool only after its Canvas has let go of the to-bitmap.
        mCanvasHelperPool.recycle(ch);

        // The Java path always reports success.
        return true;
    }

    /**
     * Copies the RGBA8888 bitmap into the alpha-bitmap specified, and premultiplies the result of
     * the copying.
     * @param alpha The alpha bitmap to copy into.
     * @param rgba The bitmap to copy from.
     * @param width The region to copy.
     * @param height The region to copy.
     * @return true if success else false.
     */
    public static boolean copyRGBToAlphaAndPremultiply(Bitmap alpha, Bitmap rgba,
            int width, int height) {
        if(alpha == null) {
            throw new IllegalArgumentException("Alpha bitmap is null.");
        }
        if(rgba == null) {
            throw new IllegalArgumentException("Rgb bitmap is null.");
        }
        if(alpha.getWidth() < width || alpha.getHeight() < height) {
            throw new IllegalArgumentException("Alpha bitmap has insufficient size.");
        }
        if(rgba.getWidth() < width || rgba.getHeight() < height) {
            throw new IllegalArgumentException("Alpha bitmap has insufficient size.");
        }
        // Both bitmaps must be ARGB_8888, the alpha target included.
        if(alpha.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException(
                    "Rgb bitmap has invalid configuration, must be ARGB_8888.");
        }
        if(rgba.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException(
                    "Rgb bitmap has invalid configuration, must be ARGB_8888.");
        }

        // Unlike blit, this does not call NativeLibraryLoader.loadDecoderLib() and has no Java
        // fallback.
        return nativeCopyRGBToAlphaAndPremultiply(alpha, rgba, width, height);
    }

    /**
     * Rotation is in radians; bestFilterBool is 1 or 0.
     */
    private static native boolean nativeBitBlit(Bitmap from,
            int fromX,
            int fromY,
            int fromWidth,
            int fromHeight,
            float rotationInRadians,
            Bitmap to,
            int toX,
            int toY,
            int toWidth,
            int toHeight,
            int bestFilterBool);

    private static native boolean nativeCopyRGBToAlphaAndPremultiply(Bitmap alpha, Bitmap rgba,
            int width, int height);

    private static float degToRad(float deg) {
        return PI_DIV_180*deg;
    }
}
