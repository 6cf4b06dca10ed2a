/*
 * Picks a touch detector class by the device API level and attaches the listener before returning
 * it.
 */
package com.evdarix.lib.pdfreader.ui.touch;

import android.content.Context;
import android.os.Build;

public final class TouchDetectorFactory {
    public static TouchDetector create(Context context,
                                       TouchListener listener) {
        TouchDetector touchDetector;
        int apiLevel = Build.VERSION.SDK_INT;
        // Below API 5 the plain detector is used, from 5 through 7 the multi-touch one, and from 8
        // up the scaling detector.
        if (apiLevel < Build.VERSION_CODES.ECLAIR) {
            touchDetector = new SimpleTouchDetector(context);
        } else if (apiLevel < Build.VERSION_CODES.FROYO) {
            touchDetector = new MultiTouchDetector(context);
        } else {
            touchDetector = new ScalingTouchDetector(context);
        }
        touchDetector.setListener(listener);
        return touchDetector;
    }
}
