/*
 * Overlays the large cover on the whole screen. setExpandedCover loads the picture through Glide,
 * show and hide toggle visibility, and the close button calls hide. Callers load the cover and
 * then show the view; clear ends its use by detaching the close listener and releasing the Glide
 * request.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.databinding.Titlev2ViewCoverZoomBinding;

/**
 * Full-screen large cover of the selected issue over a dark background, with a close button and
 * the main action button (R.id.buttonMainActionZoomed, set up by the fragment).
 */
public class ZoomedImageView extends FrameLayout {

    @NonNull public static final String TAG = ZoomedImageView.class.getSimpleName();

    @NonNull public final Titlev2ViewCoverZoomBinding binding;

    public ZoomedImageView(@NonNull Context context) {
        this(context, null);
    }

    public ZoomedImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomedImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        binding = Titlev2ViewCoverZoomBinding.inflate(LayoutInflater.from(context), this);
        setBackgroundColor(0xCC000000);
        // Taps on the dark background do not reach the screen below.
        setClickable(true);
        // FIT_CENTER keeps the whole cover visible at its aspect ratio, whatever the shape of the
        // screen.
        binding.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        binding.buttonIconClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the overlay; the picture stays loaded until clear, so showing
                // the view again needs no new load.
                hide();
            }
        });
    }

    public void setExpandedCover(@Nullable Context context, @NonNull KCIssue issue) {
        // Unlike CoverTitleView.setCover, this also accepts a null context and returns without
        // loading; an activity that is already destroyed is skipped too.
        if (context == null || (context instanceof Activity && ((Activity) context).isDestroyed())) {
            return;
        }
        RequestOptions requestOptions = new RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // Loads the large cover rather than the one the title screen shows, cached on disk and
        // shown without Glide's fade-in.
        Glide.with(context).load(KCIssue.coverLarge(issue)).apply(requestOptions).into(binding.image);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Releases the picture and the close listener; the view is not used afterwards.
     */
    public void clear() {
        binding.buttonIconClose.setOnClickListener(null);
        // Guarded because Glide.with can throw once the activity is gone; the error is logged and
        // teardown goes on.
        try {
            Glide.with(getContext()).clear(binding.image);
        } catch (Exception exception) {
            Log.e(TAG, "exception clearing cover " + exception.getMessage());
        }
    }
}
