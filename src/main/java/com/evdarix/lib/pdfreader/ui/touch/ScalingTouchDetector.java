/*
 * Adds pinch handling to the inherited multi-touch detector. Each event goes to a
 * ScaleGestureDetector first, which reports scale steps to the shared listener. Moves during a
 * pinch are taken over here and never reach the inherited drag handling. It also reports that
 * flings are supported.
 */
package com.evdarix.lib.pdfreader.ui.touch;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Multi-touch detector that also reports pinches as scale steps around the pinch focus, and
 * supports flings.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ScalingTouchDetector extends MultiTouchDetector {
    public final ScaleGestureDetector scaleDetector;

    public ScalingTouchDetector(Context context) {
        super(context);
        // The scale listener reads the inherited listener field, so that field must be set before
        // any event arrives.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A NaN or infinite factor is dropped, so a degenerate pinch never reaches
                // setScale or the zoom matrix.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                listener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While pinching, moves only follow the active pointer so the drag resumes without a jump.
        if (scaleDetector.isInProgress() && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // An id of -1 is looked up as pointer id 0. Refreshing the index and last position
            // while the pinch runs means the first move after the pinch ends measures from here.
            activePointerIndex = event.findPointerIndex(activePointerId == -1 ? 0 : activePointerId);
            lastX = getEventX(event);
            lastY = getEventY(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean supportsFling() {
        return true;
    }
}
