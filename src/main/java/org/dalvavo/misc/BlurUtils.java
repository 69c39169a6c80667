package org.dalvavo.misc;

import android.graphics.Bitmap;

public class BlurUtils {

    /**
     * The native blur reads ARGB_8888 pixels only. A bitmap decoded in another format is
     * replaced by an ARGB_8888 copy.
     */
    public static Bitmap ensureArgb8888(Bitmap bmp) {
        if (bmp.getConfig() == Bitmap.Config.ARGB_8888) {
            return bmp;
        }
        Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmp.recycle();
        return copy;
    }
}
