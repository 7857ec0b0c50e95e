/*
 * Draws a page turn whose folded corner grows as location rises, using one corner bitmap held in
 * the inherited static field cornerFlipImage. loadFlipImages fills that bitmap once.
 * prepareCalculation derives the fold size from the location. The two clip paths and the image
 * matrix then use that size: the incoming page is cut to the corner triangle and the outgoing page
 * to the rest of the page.
 */
package com.ss.launcher.animation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;

import com.ss.launcher.R;

public class FlipperFromRight extends Flipper {
    private Matrix m = new Matrix();
    private int imgWidth;
    private int imgHeight;

    /**
     * Returns at once if a bitmap is already held, so it can be called repeatedly and only a prior
     * release forces a new decode. When not optimized and the package name ends in ".to", it
     * decodes the drawable named corner_flip from the installed com.ss.launcher.hd package. A
     * missing package or an out-of-memory error falls back to the bundled drawable.
     */
    public static void loadFlipImages(Context context, boolean optimized) {
        if (cornerFlipImage == null) {
            if (!optimized && context.getPackageName().endsWith(".to")) {
                PackageManager pm = context.getPackageManager();
                try {
                    Resources r = pm.getResourcesForApplication("com.ss.launcher.hd");
                    cornerFlipImage = BitmapFactory.decodeResource(r, r.getIdentifier("corner_flip", "drawable", "com.ss.launcher.hd"));
                } catch (PackageManager.NameNotFoundException | OutOfMemoryError e) {
                    cornerFlipImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.corner_flip);
                }
            } else
                cornerFlipImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.corner_flip);
        }
    }

    @Override
    protected void prepareCalculation(int w, int h, float location) {
        // The fold widens with location: location 0 gives width 0, and with w = 400 and location
        // 0.25 it gives 400.
        imgWidth = (int) (4 * w * location);
        // Reads the bitmap's size, so loadFlipImages must have run first; multiplying before the
        // integer division keeps the aspect ratio's precision.
        imgHeight = imgWidth * cornerFlipImage.getHeight() / cornerFlipImage.getWidth();
    }

    @Override
    protected boolean getClipPathForIn(Path path, int w, int h, float location) {
        // The path runs down the right edge to the top of the corner image, then diagonally to a
        // point imgWidth / 3 in from the bottom-right corner, then back. The area it encloses is
        // only that corner triangle.
        path.rewind();
        path.setLastPoint(w, 0);
        path.lineTo(w, h - imgHeight);
        path.lineTo(w - imgWidth / 3.0f, h);
        path.lineTo(w, h);

        return true;
    }

    @Override
    protected boolean getClipPathForOut(Path path, int w, int h, float location) {
        // Past 0.8 the outgoing page gets no clip path, which the false return signals.
        if (location > 0.8f) {
            return false;
        }

        // After rewind the path starts at the origin, so this polygon is the page minus the same
        // corner triangle the incoming page fills.
        path.rewind();
        path.lineTo(w, 0);
        path.lineTo(w, h - imgHeight);
        path.lineTo(w - imgWidth / 3.0f, h);
        path.lineTo(0, h);

        return true;
    }

    @Override
    protected Bitmap getFlipImage() {
        return cornerFlipImage;
    }

    @Override
    protected Matrix getFlipImageMatrix(int w, int h) {
        // Scales the bitmap to imgWidth by imgHeight, then moves it so its bottom-right corner
        // sits at (w, h).
        m.reset();
        m.postScale((float) imgWidth / cornerFlipImage.getWidth(), (float) imgHeight / cornerFlipImage.getHeight());
        m.postTranslate(w - imgWidth, h - imgHeight);
        return m;
    }
}
