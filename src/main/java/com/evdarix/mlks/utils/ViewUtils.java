/*
 * Holds static view helpers. switchVisibility fades views in and out with ViewPropertyAnimator for
 * FADE_DURATION. setIndterminateProgressColor tints a spinner with one colour. Each call to
 * switchVisibility first stops any fade already running on the view, so fast repeated calls leave
 * the view in the state asked for last.
 */
package com.evdarix.mlks.utils;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Small view helpers shared by the screens.
 */
public final class ViewUtils {

    /**
     * In milliseconds, as ViewPropertyAnimator.setDuration expects.
     */
    public static final long FADE_DURATION = 200L;

    /**
     * Shows or hides a view with a fade.
     */
    public static void switchVisibility(@NonNull View view, int visibility) {
        // By default the change is animated.
        switchVisibility(view, visibility, true);
    }

    /**
     * Shows or hides a view, with a fade when animate is true. A running fade is stopped first (alpha back to 1), so a
     * view still fading out is not hidden after all; a view already in that visibility is then left as it is.
     */
    public static void switchVisibility(@NonNull final View view, final int visibility, boolean animate) {
        view.animate().cancel();
        view.setAlpha(1f);
        if (view.getVisibility() == visibility) {
            return;
        }
        if (!animate) {
            view.setVisibility(visibility);
        } else if (visibility == View.VISIBLE) {
            // A fade-in starts from fully transparent, after the view has been made visible.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(FADE_DURATION);
        } else {
            // The view keeps its current visibility until the fade-out ends. Only then is it set
            // to the requested state.
            view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                    // Resets alpha so the next time the view is shown without animation it is not
                    // invisible.
                    view.setAlpha(1f);
                }
            });
        }
    }

    /**
     * Tints the indeterminate drawable of a progress bar.
     */
    public static void setIndterminateProgressColor(@NonNull ProgressBar progressBar, @ColorInt int color) {
        // ColorStateList.valueOf makes one colour for every state, so the spinner keeps the same
        // tint when pressed or disabled.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
