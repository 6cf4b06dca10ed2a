/*
 * Adds a favorite flag to the icon button. show stores the flag, mirrors it in the view's selected
 * state and dims the icon when it is off. isFavorite returns the flag as last shown.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.R;

/**
 * Favorite button: the icon is lit when the title is a favorite and dimmed otherwise.
 */
public class ButtonIconFavorite extends ButtonIcon {

    /**
     * Only show changes this flag. It starts false, so a new button reports not-favorite, even
     * though it looks undimmed until show is called.
     */
    public boolean favorite = false;

    public ButtonIconFavorite(@NonNull Context context) {
        super(context);
    }

    public ButtonIconFavorite(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonIconFavorite(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @DrawableRes
    @Override
    public int getIconRes() {
        return R.drawable.button_favorite;
    }

    public void show(boolean isFavorite) {
        favorite = isFavorite;
        // The selected state tracks the flag, so state-based drawables and accessibility follow
        // it.
        setSelected(isFavorite);
        // Full opacity when on and 0.3 when off. For example, show(false) leaves the icon at 30%
        // opacity.
        getImageView().setAlpha(isFavorite ? 1f : 0.3f);
    }

    public boolean isFavorite() {
        return favorite;
    }
}
