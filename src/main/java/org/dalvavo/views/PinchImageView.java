/*
 * Shows a bitmap that one finger pans and two fingers zoom, by editing the image matrix directly.
 * setImageBitmap fits the bitmap to the view, keeps that fit as originalMatrix and minScale, and
 * builds bitmapRect, a box in bitmap coordinates. onTouchEvent rebuilds matrix from savedMatrix on
 * each move, and checkMatrixBound then shifts it so the mapped box keeps covering the view.
 * Pinching below the fit enters a zoom-out mode that, after enough further pinching, calls the
 * listener's onDoubleTap.
 */
package org.dalvavo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.dalvavo.misc.CompatibilityUtils;

public class PinchImageView extends ImageView {

    static final float ZOOM_OUT_THRESHOLD_FACTOR = 0.25f;
    static final String TAG = "DalvaVo";

    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    Matrix originalMatrix = new Matrix();

    // We can be in one of these states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int ZOOM_OUT = 3;
    int mode = NONE;

    PointF start = new PointF();
    PointF initialMid = new PointF();
    PointF mid = new PointF();

    GestureDetector.SimpleOnGestureListener listener;

    GestureDetector detector;

    float oldDist = 1f;
    /**
     * Lowest x scale a pinch may reach: the fit scale set by setImageBitmap.
     */
    float minScale = 0;

    /**
     * In zoom-out mode these sum how far the fingers close, against a threshold set in
     * onSizeChanged.
     */
    float zoomOutCounter;
    float zoomOutThreshold;
    float zoomOutPreviousDist;

    private Bitmap bm = null;

    float[] values = new float[9];

    long lastZoomTime;

    private RectF bitmapRect;
    private RectF boundsRect = new RectF();

    private boolean isThumbnail;
    /**
     * True while the image sits at the fit scale; canBeFlinged and notifyBackButtonPressed depend
     * on it.
     */
    private boolean isOriginal = false;

    public PinchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Must run before the first touch event, since onTouchEvent uses detector without a check, and
     * listener must be a SimpleOnGestureListener or the cast throws.
     */
    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        this.listener = (GestureDetector.SimpleOnGestureListener) listener;
        detector = new GestureDetector(listener);
    }

    public void setThumbnail(boolean isThumbnail) {
        this.isThumbnail = isThumbnail;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            if (bm != null) {
                setImageBitmap(bm, true);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A quarter of the view diagonal: a 480x800 view gives about 233 pixels of further
        // pinching before zoom-out fires.
        zoomOutThreshold = (float) (Math.sqrt(w * w + h * h) * ZOOM_OUT_THRESHOLD_FACTOR);
    }

    public boolean hasBitmap() {
        return bm != null;
    }

    public void setImageBitmap(Bitmap bm,boolean fullscreen) {
        this.bm = bm;

        int height = getHeight();
        int width = getWidth();

        int offset = 0;
        if(!CompatibilityUtils.isHoneycomb() && !fullscreen) {
            offset = CompatibilityUtils.convertDipToPx(getContext(), 40);
        }
        height -= offset;

        int bitmapWidth = bm.getWidth();
        // The fit scale is the smaller of view/bitmap for each axis. A 960x640 bitmap in a
        // 480x760 view gives 0.5, then centers with
        // dx 0 and dy 220.
        float scaleX = (float) width / (float) bitmapWidth;
        int bitmapHeight = bm.getHeight();
        float scaleY = (float) height / (float) bitmapHeight;

        float min_scale = Math.min(scaleX, scaleY);

        matrix = new Matrix();
        matrix.setScale(1, 1);
        minScale = min_scale;
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        matrix.postScale(min_scale, min_scale);
        setImageMatrix(matrix);
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);

        float dx = (width - min_scale * bitmapWidth) / 2;
        float dy = (height - min_scale * bitmapHeight) / 2;
        matrix.postTranslate(dx, dy);
        originalMatrix.set(matrix);
        setImageMatrix(matrix);
        float scaledHeight = height / min_scale;
        float scaledWidth = width / min_scale;
        float scaledOffset = offset / min_scale;
        // The box is the view's size in bitmap units, centered on the bitmap, so at the fit it
        // maps onto the view: in the 960x640 example it is (0,-440,960,1080), which scale 0.5 and
        // dy 220 send to (0,0,480,760). With an offset the box grows upward by it, and
        // checkMatrixBound then pushes the image down by the offset.
        bitmapRect = new RectF(0, 0, scaledWidth, scaledHeight + scaledOffset);
        bitmapRect.offset(-(scaledWidth - bitmapWidth) / 2, -(scaledHeight - bitmapHeight) / 2 - scaledOffset);

        isOriginal = true;

        checkMatrixBound();
        setImageMatrix(matrix);

        super.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event; a thumbnail view stops there and never pans or
        // zooms.
        WrapMotionEvent wrapEvent = WrapMotionEvent.wrap(event);
        detector.onTouchEvent(event);
        if (isThumbnail) {
            return true;
        }
        switch (wrapEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Moves are applied to the matrix saved here, so each move sets the total offset
                // since the finger went down.
                savedMatrix.set(matrix);
                start.set(wrapEvent.getX(), wrapEvent.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(wrapEvent);
                // Fingers closer than 10 pixels are not taken as a pinch, so the one-finger drag
                // continues.
                if (oldDist > 10f) {
                    // pinch detected
                    savedMatrix.set(matrix);
                    midPoint(initialMid, wrapEvent);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; a finger left on screen does not pan until
                // a new down.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(wrapEvent.getX() - start.x, wrapEvent.getY()
                            - start.y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(wrapEvent);
                    midPoint(mid, wrapEvent);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        float scale = newDist / oldDist;

                        matrix.getValues(values);

                        float x_scale = values[Matrix.MSCALE_X];
                        float new_x_scale = x_scale * scale;

                        // The factor is clamped to land exactly on minScale: with saved x scale
                        // 0.6, minScale 0.5 and fingers going from 200 to 150 apart, the result
                        // would be 0.45, so scale becomes 0.5/0.6, about 0.83, and zoom-out mode
                        // begins.
                        if (new_x_scale < minScale) {
                            // activate zoom out
                            scale = minScale / x_scale;
                            isOriginal = true;
                            mode = ZOOM_OUT;
                            zoomOutCounter = 0;
                            zoomOutPreviousDist = newDist;
                        } else {
                            isOriginal = false;
                        }
                        // Scaling about the starting midpoint and then moving by the midpoint's
                        // drift lets the same pinch also pan.
                        matrix.postScale(scale, scale, initialMid.x, initialMid.y);
                        matrix.postTranslate(mid.x - initialMid.x, mid.y - initialMid.y);
                        lastZoomTime = System.currentTimeMillis();
                    }
                } else if (mode == ZOOM_OUT) {
                    float newDist = spacing(wrapEvent);
                    // Closing fingers add to the counter and spreading them subtracts; past the
                    // threshold onDoubleTap gets a null event, so the listener must not read it.
                    zoomOutCounter += (zoomOutPreviousDist - newDist);
                    zoomOutPreviousDist = newDist;
                    if (zoomOutCounter > zoomOutThreshold) {
                        listener.onDoubleTap(null);
                        mode = NONE;
                    }
                }

                break;
        }

        checkMatrixBound();
        setImageMatrix(matrix);
        return true;
    }

    /**
     * True only if moving by distanceX keeps the box covering the view's width; at the fit the box
     * matches the width exactly, so only 0 passes, and with no bitmap it is false.
     */
    public boolean canScroll(float distanceX) {
        if (bitmapRect != null) {
            RectF newBounds = new RectF();
            Matrix wantedMatrix = new Matrix(matrix);
            wantedMatrix.postTranslate(distanceX, 0);
            newBounds.set(bitmapRect);
            wantedMatrix.mapRect(newBounds);
            if (newBounds.left > 0) {
                return false;
            } else {
                return !(newBounds.right < getWidth());
            }
        }
        return false;
    }

    /**
     * Each side is tested against the box as mapped before any shift in this call, and a gap on
     * that side is closed by a translation.
     */
    private void checkMatrixBound() {
        if (bitmapRect != null) {
            boundsRect.set(bitmapRect);
            matrix.mapRect(boundsRect);
            if (boundsRect.left > 0) {
                matrix.postTranslate(-boundsRect.left, 0);
            }
            if (boundsRect.right < getWidth()) {
                matrix.postTranslate(getWidth() - boundsRect.right, 0);
            }

            if (boundsRect.top > 0) {
                matrix.postTranslate(0, -boundsRect.top);
            }
            if (boundsRect.bottom < getHeight()) {
                matrix.postTranslate(0, getHeight() - boundsRect.bottom);
            }
        }
    }

    private float spacing(WrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, WrapMotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Returns true when already at the fit; otherwise restores originalMatrix into both matrices
     * and returns false.
     */
    public boolean notifyBackButtonPressed() {
        if (isOriginal) {
            return true;
        }
        matrix.set(originalMatrix);
        savedMatrix.set(originalMatrix);
        setImageMatrix(originalMatrix);
        isOriginal = true;
        return false;
    }

    public boolean canBeFlinged() {
        // Flings are allowed only at the fit scale and more than 250 ms after the last pinch step.
        return isOriginal && System.currentTimeMillis() - lastZoomTime > 250;
    }
}
