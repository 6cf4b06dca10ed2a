/*
 * OverScroller-based scroller whose computeScrollOffset calls the OverScroller directly, skipping
 * OverScrollerHelper's pending-restart step.
 */
package com.evdarix.lib.pdfreader.ui.scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ModernScroller extends OverScrollerHelper {
    public ModernScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
