/*
 * Contract for detectors that turn touch events into TouchListener callbacks.
 */
package com.evdarix.lib.pdfreader.ui.touch;

import android.view.MotionEvent;

public interface TouchDetector {
    boolean isDragging();

    boolean onTouchEvent(MotionEvent event);

    boolean supportsFling();

    void setListener(TouchListener listener);
}
