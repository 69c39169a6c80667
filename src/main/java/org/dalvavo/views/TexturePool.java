/*
 * Hands out GL texture names prepared once by initialize, each already sized for a thumbnail, so
 * loading a thumbnail only overwrites an existing texture. poll takes one, and release returns it
 * unless it is already pooled.
 */
package org.dalvavo.views;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.models.ThumbnailPool;

public class TexturePool {

    /**
     * Created on the first getInstance call; initialize must then run with a GL context before
     * poll.
     */
    private static TexturePool instance;

    public static TexturePool getInstance() {
        if (instance == null) {
            instance = new TexturePool();
        }
        return instance;
    }

    LinkedList<Integer> pool = new LinkedList<Integer>();

    public TexturePool() {

    }

    public void initialize(GL10 gl) {
        pool = new LinkedList<Integer>();
        Bitmap b = Bitmap.createBitmap(ThumbnailPool.thumbSize, ThumbnailPool.thumbSize, ThumbnailPool.BITMAP_CONFIG);
        // 64 textures, or 128 when CompatibilityUtils.isJB() is true; each gets storage from one
        // blank thumbSize square, recycled afterwards.
        int nb_textures = 64;
        if(CompatibilityUtils.isJB()) {
            nb_textures = 128;
        }
        int[] textures = new int[nb_textures];
        gl.glGenTextures(textures.length, textures, 0);
        for (int texture : textures) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            pool.add(texture);
        }
        b.recycle();
    }

    public int poll() {
        return pool.poll();
    }

    public void release(int index) {
        synchronized (this) {
            if (!pool.contains(index)) {
                pool.offer(index);
            }
        }
    }

    /**
     * Low means 5 or fewer free; isOk needs 25 or more, so counts between satisfy neither.
     */
    public boolean isLow() {
        return pool.size() <= 5;
    }

    public boolean isOk() {
        return pool.size() >= 25;
    }
}
