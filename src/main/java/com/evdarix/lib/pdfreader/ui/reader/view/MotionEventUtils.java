/*
 * Reads the pointer index packed into the upper bits of a multi-touch action code.
 */
package com.evdarix.lib.pdfreader.ui.reader.view;

import android.view.MotionEvent;

/**
 * Helpers for reading multi-touch motion events.
 */
public final class MotionEventUtils {

    /**
     * Index of the pointer a pointer-down or pointer-up action is about.
     */
    public static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
