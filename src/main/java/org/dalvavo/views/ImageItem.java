/*
 * Tracks one media entry's images for GL drawing: a thumbnail, an optional full bitmap, a size and
 * a texture slot. setThumbnail swaps in a thumbnail under imagesLock. loadTexture copies that
 * thumbnail into a texture from TexturePool and returns the bitmap to ThumbnailPool, or asks
 * ImageGrabber for the image if no thumbnail is held. destroy and restoreTexture reset the item so
 * it can load again.
 */
package org.dalvavo.views;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.models.ImageGrabber;
import org.dalvavo.models.ThumbnailPool;
import org.dalvavo.models.feeds.MediaInfo;

public class ImageItem {

    public static final Object imagesLock = new Object();

    static final float defaultWidth = 0.4f;
    static final float defaultHeight = 0.4f;

    public MediaInfo imageInfo;
    public Bitmap image, thumbnail;
    public int showTime;
    public boolean requested;
    /**
     * -1 means no texture is held; loadTexture skips the upload for any other value.
     */
    public int textureIndex = -1;
    public float width = defaultWidth, height = defaultHeight;
    public short tries = 3;

    public ImageItem(MediaInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public void setThumbnail(Bitmap thumbnail, Bitmap originalImage) {
        try {
            // The longer side becomes 1 and the shorter keeps the ratio: an 800x600 original gives
            // width 1 and height 0.75, 600x800 gives 0.75 by 1, and a null original keeps 1 by 1.
            float imageWidth = 1;
            float imageHeight = 1;
            if (originalImage != null) {
                float aspectRatio = (float) originalImage.getWidth() / originalImage.getHeight();

                if (aspectRatio < 1) {
                    imageWidth = aspectRatio;
                } else {
                    imageHeight = 1 / aspectRatio;
                }
            }

            synchronized (imagesLock) {
                if (CompatibilityUtils.isEclair()) {
                    this.image = originalImage;
                }
                requested = false;
                width = imageWidth;
                height = imageHeight;

                // The previous thumbnail goes back to ThumbnailPool before the new one replaces
                // it.
                releaseThumb();
                this.thumbnail = thumbnail;
                showTime = 0;
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return imageInfo.getThumbnailUrl();
    }

    public void loadTexture(GL10 gl) {
        if (textureIndex != -1) {
            return;
        }
        forceLoadTexture(gl);
    }

    private void forceLoadTexture(GL10 gl) {
        if (thumbnail != null) {
            loadThumbnailIntoTexture(gl);

        } else {
            ImageGrabber  instance = ImageGrabber.getInstance();
            if(instance != null) {
                instance.requestImage(this);
            }
        }
    }

    /**
     * texSubImage2D overwrites storage that TexturePool.initialize allocated at
     * ThumbnailPool.thumbSize, so the thumbnail must fit inside it.
     */
    private void loadThumbnailIntoTexture(GL10 gl) {
        textureIndex = TexturePool.getInstance().poll();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIndex);
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, thumbnail);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        releaseThumb();
    }

    private void unloadTexture() {
        if (textureIndex == -1) {
            return;
        }
        TexturePool.getInstance().release(textureIndex);
        textureIndex = -1;
    }

    /**
     * Returns the thumbnail and texture to their pools, recycles the full image and restores the
     * default 0.4 by 0.4 size.
     */
    public void destroy() {
        releaseThumb();
        if (image != null) {
            image.recycle();
        }
        image = null;
        unloadTexture();
        width = defaultWidth;
        height = defaultHeight;

    }

    private void releaseThumb() {
        if (thumbnail != null) {
            ThumbnailPool.getInstance().release(thumbnail);
            thumbnail = null;
        }
    }

    public MediaInfo getMediaInfo() {
        return imageInfo;
    }

    /**
     * Forgets the texture without returning it to TexturePool and drops the thumbnail, so the next
     * loadTexture asks ImageGrabber for the image again.
     */
    public void restoreTexture(GL10 gl) {
        textureIndex = -1;
        releaseThumb();
    }
}
