/*
 * Extends SimpleTouchDetector to follow one tracked pointer through multi-touch gestures.
 * onTouchEvent updates that pointer's id and index before delegating, and the overridden getEventX
 * and getEventY make the base drag logic read that pointer.
 */
package com.evdarix.lib.pdfreader.ui.touch;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import com.evdarix.lib.pdfreader.ui.reader.view.MotionEventUtils;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiTouchDetector extends SimpleTouchDetector {
    public int activePointerId = -1;
    public int activePointerIndex = 0;

    public MultiTouchDetector(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = -1;
                break;
            case 6:
                // ACTION_POINTER_UP: when the active pointer is lifted, follow the other one
                final int pointerIndex = MotionEventUtils.getPointerIndex(action);
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // Only the first two indexes are considered: lifting index 0 hands over to
                    // index 1, and any other index hands over to index 0. Resetting lastX and
                    // lastY makes the next move measure from the new pointer, so there is no jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                }
                break;
        }

        // With no tracked pointer, pointer id 0 is looked up.
        activePointerIndex = event.findPointerIndex(activePointerId == -1 ? 0 : activePointerId);

        return super.onTouchEvent(event);
    }

    @Override
    public float getEventX(MotionEvent event) {
        // If this index does not fit the event and the call throws, the primary pointer's
        // coordinate is used.
        try {
            return event.getX(activePointerIndex);
        } catch (Exception e) {
            return event.getX();
        }
    }

    @Override
    public float getEventY(MotionEvent event) {
        try {
            return event.getY(activePointerIndex);
        } catch (Exception e) {
            return event.getY();
        }
    }
}
