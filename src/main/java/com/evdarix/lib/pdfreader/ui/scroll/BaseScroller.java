/*
 * Picks a fling scroller by platform level and exposes the calls a view needs to run a fling.
 * fling starts it, computeScrollOffset advances it each frame, getCurrX and getCurrY read the
 * position, and forceFinished stops it.
 */
package com.evdarix.lib.pdfreader.ui.scroll;

import android.content.Context;
import android.os.Build;

/**
 * Fling animation behind one API, whichever scroller the platform offers.
 */
public abstract class BaseScroller {

    /**
     * The OverScroller based scroller where the platform has it, else the plain Scroller.
     */
    public static BaseScroller create(Context context) {
        // The checks run from the newest level down. ICE_CREAM_SANDWICH and later get
        // ModernScroller, GINGERBREAD up to that gets OverScrollerHelper, and older platforms get
        // LegacyScroller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ModernScroller(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new OverScrollerHelper(context);
        }
        return new LegacyScroller(context);
    }

    public abstract boolean computeScrollOffset();

    public abstract int getCurrX();

    public abstract int getCurrY();

    public abstract boolean isFinished();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);
}
