/*
 * Adapts android.widget.Scroller to the BaseScroller API. Each call is forwarded unchanged to a
 * wrapped instance, which is built from the Context in the constructor and exposed as a public
 * final field.
 */
package com.evdarix.lib.pdfreader.ui.scroll;

import android.content.Context;
import android.widget.Scroller;

public class LegacyScroller extends BaseScroller {
    public final Scroller scroller;

    public LegacyScroller(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Returns true while the animation is still running; after each true result, callers read
        // the new position through getCurrX and getCurrY.
        return scroller.computeScrollOffset();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    // Scroller has no overscroll, so overX and overY are ignored
    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }
}
