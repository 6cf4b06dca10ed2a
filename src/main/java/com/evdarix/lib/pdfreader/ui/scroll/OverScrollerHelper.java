/*
 * Adapts android.widget.OverScroller to the BaseScroller API by forwarding each call to the
 * wrapped instance, including the overscroll extents of fling.
 */
package com.evdarix.lib.pdfreader.ui.scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerHelper extends BaseScroller {
    public final OverScroller scroller;
    /**
     * When true, the next computeScrollOffset advances the scroller once more, discards that
     * result and clears the flag, and only then does the step it reports.
     */
    public boolean restartPending = false;

    public OverScrollerHelper(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        if (restartPending) {
            scroller.computeScrollOffset();
            restartPending = false;
        }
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

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // overX and overY are passed through, so a fling may run past the min and max bounds by up
        // to that many pixels before settling back.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }
}
