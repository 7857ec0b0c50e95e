/*
 * Curl from the bottom-left corner, using a mirror of the image FlipperFromRight loads and scaling
 * it with rate. The incoming page shows through a lower-left triangle and the outgoing page fills
 * the rest.
 */
package com.ss.launcher.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;

public class FlipperFromLeft extends Flipper {
    private int imgWidth, imgHeight;
    private Matrix m = new Matrix();

    /**
     * Returns at once if the reverse exists. Otherwise it loads through FlipperFromRight and
     * mirrors by scaling x by −1. On OutOfMemoryError both images are released and loading is
     * retried once with ignoreHD true.
     */
    public static void loadFlipImages(Context c, boolean ignoreHD) {
        if (Flipper.cornerFlipImageReverse != null)
            return;

        else {
            try {
                FlipperFromRight.loadFlipImages(c, ignoreHD);

                if (Flipper.cornerFlipImage != null) {
                    Matrix m = new Matrix();
                    m.postScale(-1, 1);
                    Flipper.cornerFlipImageReverse = Bitmap.createBitmap(Flipper.cornerFlipImage, 0, 0, Flipper.cornerFlipImage.getWidth(), Flipper.cornerFlipImage.getHeight(), m, false);
                }

            } catch (OutOfMemoryError e) {
                Flipper.releaseFlipImages();

                if (!ignoreHD)
                    loadFlipImages(c, true);
            }
        }
    }

    @Override
    protected void prepareCalculation(int w, int h, float rate) {
        // Curl size grows linearly with rate and keeps the image's aspect: w 1000 and rate 0.25
        // give imgWidth 1000, and a 200×300 image gives imgHeight 1500.
        imgWidth = (int) (w * 4 * rate);
        imgHeight = imgWidth * Flipper.cornerFlipImage.getHeight() / Flipper.cornerFlipImage.getWidth();
    }

    @Override
    protected boolean getClipPathForIn(Path p, int w, int h, float rate) {
        // After rewind the path starts at the origin, so it runs down the left edge and the area
        // enclosed is the triangle (0, h − imgHeight), (imgWidth/3, h), (0, h).
        p.rewind();
        p.lineTo(0, h - imgHeight);
        p.lineTo(imgWidth / 3f, h);
        p.lineTo(0, h);
        return true;
    }

    @Override
    protected boolean getClipPathForOut(Path p, int w, int h, float rate) {
        // Past rate 0.8 there is no out path, and draw skips the outgoing page.
        if (rate > 0.8f)
            return false;

        p.rewind();
        p.setLastPoint(w, 0);
        p.lineTo(0, 0);
        p.lineTo(0, h - imgHeight);
        p.lineTo(imgWidth / 3f, h);
        p.lineTo(w, h);
        return true;
    }

    @Override
    protected Bitmap getFlipImage() {
        return Flipper.cornerFlipImageReverse;
    }

    @Override
    protected Matrix getFlipImageMatrix(int w, int h) {
        // Scales the mirrored image to imgWidth × imgHeight and places its bottom-left at the
        // page's bottom-left corner.
        m.reset();
        m.postScale((float) imgWidth / Flipper.cornerFlipImage.getWidth(), (float) imgHeight / Flipper.cornerFlipImage.getHeight());
        m.postTranslate(0, h - imgHeight);
        return m;
    }
}
