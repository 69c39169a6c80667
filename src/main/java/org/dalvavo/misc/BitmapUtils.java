package org.dalvavo.misc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {

    /**
     * Sets out to the largest centred part of bmp with the width:height ratio.
     */
    public static void getRatioRect(Bitmap bmp, int width, int height, Rect out) {
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        if ((long) bw * height > (long) bh * width) {
            int w = (int) ((long) bh * width / height);
            out.set((bw - w) / 2, 0, (bw - w) / 2 + w, bh);
        } else {
            int h = (int) ((long) bw * height / width);
            out.set(0, (bh - h) / 2, bw, (bh - h) / 2 + h);
        }
    }

    /**
     * Builds a background texture for a width x height screen: the centre of bmp cropped to the
     * screen's ratio and stretched over a power-of-two bitmap, texSize on the screen's long side
     * and maxTexSize on its short side, which the wall draws over the whole screen. bmp is left
     * as it is.
     */
    public static Bitmap createScaledBitmapWithRatio(Bitmap bmp, int width, int height,
            int maxTexSize, int texSize) {
        Rect src = new Rect();
        getRatioRect(bmp, width, height, src);
        Bitmap result = width > height
                ? Bitmap.createBitmap(texSize, maxTexSize, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(maxTexSize, texSize, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bmp, src,
                new Rect(0, 0, result.getWidth(), result.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
