/*
 * Saves part of the current GL frame as a PNG: readPixels copies the region on the calling thread,
 * which must hold the GL context, and savePNG writes the result from a new thread.
 */
package org.dalvavo.views;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ScreenShotUtils {

    /**
     * Reads w by h RGBA pixels from x,y into an RGB_565 bitmap, so alpha is dropped.
     */
    private static Bitmap readPixels(int x, int y, int w, int h, GL10 gl) {
        int glPixels[] = new int[w * h];
        int flipped[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(glPixels);
        ib.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        /* remember, that OpenGL bitmap is incompatible with Android bitmap
         and so, some correction need. */
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // Each int keeps bits 8-15 and 24-31 and swaps its low byte with bits 16-23, so
                // 0x11223344 becomes 0x11443322; rows are mirrored because GL rows start at the
                // bottom, so GL row 0 lands in bitmap row h-1.
                int pix = glPixels[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int swapped = (pix & 0xff00ff00) | pr | pb;
                flipped[(h - i - 1) * w + j] = swapped;
            }
        }
        return Bitmap.createBitmap(flipped, w, h, Bitmap.Config.RGB_565);
    }

    public static void savePNG(int x, int y, int w, int h, final String name, GL10 gl) {
        final Bitmap bitmap = readPixels(x, y, w, h, gl);
        // The PNG is written off the calling thread, after the pixels have been read on it. If the
        // DalvaVo folder does not exist, FileNotFoundException is only logged.
        new Thread(new Runnable() {

            public void run() {
                try {
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "DalvaVo/" + name);
                    Log.d("DalvaVo", "Taking screenshot in : " + file.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    try {
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
