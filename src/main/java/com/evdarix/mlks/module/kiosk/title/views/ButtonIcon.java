/*
 * Base for the title screen's icon buttons. The constructor inflates the binding into this
 * FrameLayout and sets the image from getIconRes, which subclasses override to pick their icon.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.R;
import com.evdarix.mlks.databinding.ButtonIconBinding;

/**
 * Round icon button of the title screen; this one shows the summary icon, subclasses their own.
 */
public class ButtonIcon extends FrameLayout {

    @NonNull public final ButtonIconBinding binding;

    public ButtonIcon(@NonNull Context context) {
        // Both short constructors lead to the three-argument one, with no attributes and a default
        // style of 0.
        this(context, null);
    }

    public ButtonIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonIcon(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated with this view as its parent, and the binding is kept for
        // getImageView.
        binding = ButtonIconBinding.inflate(LayoutInflater.from(context), this);
        // The icon fills the button, whatever size the layout gives it.
        binding.imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        binding.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // getIconRes is called during construction, before any subclass fields are set, so an
        // override has to return a constant resource rather than read its own fields.
        binding.imageView.setImageResource(getIconRes());
        // Makes the whole frame take touches and clicks, not only the image.
        setClickable(true);
    }

    @DrawableRes
    public int getIconRes() {
        return R.drawable.ic_list_24dp;
    }

    @NonNull
    public ImageView getImageView() {
        return binding.imageView;
    }
}
