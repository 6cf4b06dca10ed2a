/*
 * Callbacks a detector reports: scroll deltas, scaling around a pivot, and flings.
 */
package com.evdarix.lib.pdfreader.ui.touch;

public interface TouchListener {
    void onScroll(float deltaX, float deltaY);

    void onScale(float factor, float pivotX, float pivotY);

    void onFling(float xPos, float yPos, float velocityX, float velocityY);
}
