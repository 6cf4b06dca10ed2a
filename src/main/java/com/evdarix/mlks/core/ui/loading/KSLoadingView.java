/*
 * Blocks the screen while work runs, by sitting on top of it as an opaque-to-touch layer with an
 * indeterminate spinner.
 */
package com.evdarix.mlks.core.ui.loading;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

/**
 * Full-screen progress overlay: a centred spinner over a translucent veil that swallows touches.
 */
public final class KSLoadingView extends FrameLayout {

    @NonNull public final ProgressBar progressBar;

    public KSLoadingView(@NonNull Context context) {
        super(context);
        // Alpha 0x80 is 128 of 255, so the white veil is about half transparent.
        setBackgroundColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        // Being clickable is what makes the view consume touches instead of passing them to the
        // views below.
        setClickable(true);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
