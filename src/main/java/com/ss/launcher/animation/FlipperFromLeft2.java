/*
 * Draws the left-side page turn with the same shared corner bitmap that FlipperFromRight loads,
 * but the fold grows as location falls toward zero rather than as it rises. The clip and matrix
 * methods read imgWidth and imgHeight, so they rely on prepareCalculation having set them for the
 * same location and page size.
 */
package com.ss.launcher.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;

public class FlipperFromLeft2 extends FlipperFromLeft {
    private Matrix m = new Matrix();
    private int imgWidth;
    private int imgHeight;

    /**
     * Passes optimized as false, so on a package whose name ends in ".to" the loader first tries
     * the corner image from the other installed package.
     */
    public static void loadFlipImages(Context context) {
        FlipperFromRight.loadFlipImages(context, false);
    }

    @Override
    protected void prepareCalculation(int w, int h, float location) {
        // The fold size is tied to the part still to turn: location 1 gives width 0, and with w =
        // 400 and location 0.75 it gives 4 * 400 * 0.25 = 400.
        imgWidth = (int) (4 * w * (1.0f - location));
        // Keeps the bitmap's aspect ratio, so cornerFlipImage must already be loaded; multiplying
        // before the integer division keeps the ratio's precision.
        imgHeight = imgWidth * cornerFlipImage.getHeight() / cornerFlipImage.getWidth();
    }

    @Override
    protected boolean getClipPathForIn(Path path, int w, int h, float location) {
        // Under 0.2 the incoming page gets no clip path, which the false return signals.
        if (location < 0.2f)
            return false;

        // After rewind the path starts at the origin, so the polygon is the whole page minus the
        // bottom-right triangle covered by the folded corner.
        path.rewind();
        path.lineTo(w, 0);
        path.lineTo(w, h - imgHeight);
        path.lineTo(w - imgWidth / 3.0f, h);
        path.lineTo(0, h);

        return true;
    }

    @Override
    protected boolean getClipPathForOut(Path path, int w, int h, float location) {
        path.rewind();
        // setLastPoint moves the start to the top-right corner, so the enclosed area is only the
        // corner triangle.
        path.setLastPoint(w, 0);
        path.lineTo(w, h - imgHeight);
        path.lineTo(w - imgWidth / 3.0f, h);
        path.lineTo(w, h);

        return true;
    }

    @Override
    protected Bitmap getFlipImage() {
        return cornerFlipImage;
    }

    @Override
    protected Matrix getFlipImageMatrix(int w, int h) {
        m.reset();
        m.postScale((float) imgWidth / cornerFlipImage.getWidth(), (float) imgHeight / cornerFlipImage.getHeight());
        m.postTranslate(w - imgWidth, h - imgHeight);
        return m;
    }
}
