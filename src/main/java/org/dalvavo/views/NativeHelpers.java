/*
 * Binds Java calls to the native library "nativehelpers", which is loaded when the class is first
 * used, for GL drawing steps and a bitmap blur.
 */
package org.dalvavo.views;

import android.graphics.Bitmap;

public class NativeHelpers {

    static {
        System.loadLibrary("nativehelpers");
    }

    public static native void init(float angle, float x, float y, float z);

    public static native void drawBackground(int texture);

    public static native void drawTile(int texture, int column, int row, int showTime);

    public static native void drawSelector(float x, float y, float scale, float xs, float ys);

    public static native void drawSelectorKK(float x, float y, float gone, float xs, float ys);

    public static native void drawArrow(int texture, int count, int nrows);

    public static native void clean();

    /* Blurs 'from' into 'to'; returns 0 on success. */
    public static native int fastBlurImpl(Bitmap from, Bitmap to, int radius);

    /**
     * The native call writes into a mutable ARGB_8888 copy of origin, and that copy is returned;
     * any nonzero result becomes a RuntimeException carrying the code.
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
