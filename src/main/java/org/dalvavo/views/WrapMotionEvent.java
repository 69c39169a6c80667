/*
 * Passes the few MotionEvent getters the touch code reads through to a wrapped event, holding no
 * state besides that event.
 */
package org.dalvavo.views;

import android.view.MotionEvent;

/**
 * A thin wrapper giving the touch handlers the pointer calls they use.
 */
public class WrapMotionEvent {

    protected final MotionEvent event;

    protected WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    /**
     * Creates a new wrapper on each call. The getters that take an index pass the same pointer
     * index to the event.
     */
    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    public int getAction() {
        return event.getAction();
    }

    public float getX() {
        return event.getX();
    }

    public float getY() {
        return event.getY();
    }

    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }
}
