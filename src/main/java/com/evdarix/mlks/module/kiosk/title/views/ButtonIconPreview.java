/*
 * Icon button with the preview image. show either fades the button in over ANIMATION_DURATION or
 * makes it opaque at once.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.R;

/**
 * Preview button; it can appear with a fade in.
 */
public class ButtonIconPreview extends ButtonIcon {

    /**
     * Length of the fade in milliseconds, as ViewPropertyAnimator.setDuration takes it.
     */
    public static final long ANIMATION_DURATION = 300;

    public ButtonIconPreview(@NonNull Context context) {
        super(context);
    }

    public ButtonIconPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonIconPreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @DrawableRes
    @Override
    public int getIconRes() {
        return R.drawable.ic_visibility_24dp;
    }

    /**
     * Brings the icon in, fading from transparent when animated. The visibility of the button
     * itself is left to the caller.
     */
    public void show(boolean animate) {
        // Stops any running fade first. Otherwise a show(false) could be overtaken by an earlier
        // fade that is still changing the alpha.
        animate().cancel();
        if (animate) {
            // Every animated call restarts the fade from fully transparent, even when the button
            // is already showing.
            setAlpha(0f);
            animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
        } else {
            setAlpha(1f);
        }
    }
}
