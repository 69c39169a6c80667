package org.dalvavo.views;

import android.graphics.Bitmap;

public class NativeHelpers {

    static {
        // Loaded once, the first time this class is used. Every native method below depends on it.
        System.loadLibrary("nativehelpers");
    }

    public static native void init(float l, float t, float r, float b);

    public static native void drawBackground(int color);

    public static native void drawTile(int color, int line1, int line2, int line3);

    public static native void drawSelector(float l, float t, float r, float b, float lw);

    public static native void drawSelectorKK(float l, float t, float r, float b, float lw);

    public static native void drawArrow(int r, int g, int b);

    public static native void clean();

    /* Blurs 'from' into 'to'; returns 0 on success. */
    public static native int fastBlurImpl(Bitmap from, Bitmap to, int radius);

    /**
     * The blur writes into a mutable ARGB_8888 copy, so origin is never changed. Any nonzero
     * native result becomes a RuntimeException.
     */
    public static Bitmap fastblur(Bitmap origin, int radius) {
        Bitmap out = origin.copy(Bitmap.Config.ARGB_8888, true);
        int result = NativeHelpers.fastBlurImpl(origin, out, radius);
        if (result != 0) {
            throw new RuntimeException("FastBlur failed with code " + result);
        }
        return out;
    }
}
