/*
 * Turns raw MotionEvents into scroll and fling callbacks on a TouchListener. A press records the
 * start point, and moves become scrolls only once the finger is touchSlop pixels away from it.
 * Releasing a drag fast enough reports a fling, measured by a VelocityTracker that lives from down
 * until up or cancel. Subclasses override getEventX and getEventY to choose which pointer is read.
 */
package com.evdarix.lib.pdfreader.ui.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class SimpleTouchDetector implements TouchDetector {
    public boolean dragging;
    public final float minFlingVelocity;
    public TouchListener listener;
    public float lastX;
    public float lastY;
    public VelocityTracker velocityTracker;
    public final float touchSlop;

    public SimpleTouchDetector(Context context) {
        // ViewConfiguration supplies the slop and the minimum fling velocity already scaled for
        // the display density.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public float getEventX(MotionEvent event) {
        return event.getX();
    }

    public float getEventY(MotionEvent event) {
        return event.getY();
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The tracker may be null; each later use checks for that.
                if ((velocityTracker = VelocityTracker.obtain()) != null)
                    velocityTracker.addMovement(event);
                lastX = getEventX(event);
                lastY = getEventY(event);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = getEventX(event);
                float y = getEventY(event);
                float scrollX = x - lastX;
                float scrollY = y - lastY;

                // Until dragging starts, lastX and lastY still hold the down point, so the slop
                // test measures total travel from the press. With touchSlop 8, moves of 6 and then
                // 10 pixels to the right start dragging on the second move, which reports
                // onScroll(10, 0).
                if (!dragging) {
                    float deltaX = x - lastX;
                    float deltaY = y - lastY;
                    float distanceSquared = deltaX * deltaX + deltaY * deltaY;
                    dragging = (Math.sqrt(distanceSquared) >= touchSlop);
                }
                if (dragging) {
                    // A listener must be set before a drag starts, because it is called here
                    // without a null check.
                    listener.onScroll(scrollX, scrollY);
                    lastX = x;
                    lastY = y;

                    if (velocityTracker != null)
                        velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    lastX = getEventX(event);
                    lastY = getEventY(event);
                    velocityTracker.addMovement(event);
                    // A unit of 1000 gives velocities in pixels per second, the same unit as
                    // minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    // One axis at or above the minimum is enough. The velocities are negated, so
                    // the listener gets the direction opposite to the finger's motion.
                    if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >= minFlingVelocity) {
                        listener.onFling(lastX, lastY, -velocityX, -velocityY);
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return true;
    }

    @Override
    public boolean supportsFling() {
        return false;
    }
}
