package org.dalvavo.misc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class OrientationUtils {

    /**
     * Returns bitmap turned clockwise by degrees; the source is recycled when a new bitmap is
     * made. A null bitmap stays null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The clockwise rotation in degrees that the EXIF orientation of a file: URL asks for; 0
     * when the file has none or cannot be read.
     */
    public static int parseExifOrientation(String fileUrl) {
        try {
            ExifInterface exif = new ExifInterface(Uri.parse(fileUrl).getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w("DalvaVo", e);
            return 0;
        }
    }
}
