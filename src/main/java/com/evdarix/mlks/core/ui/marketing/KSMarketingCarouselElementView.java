/*
 * Shows one carousel slide as a center-cropped background image under a fit-centered foreground
 * image, inside a SwipeRefreshLayout whose spinner acts as the loading indicator. The owner sets
 * the slide URLs and action through the setters. onMeasure calls loadImages whenever the measured
 * size changes, and loadImages starts one Glide request per image with this view as the listener.
 * Each success or failure calls onImageLoadFinished, which counts down pendingLoads and stops the
 * spinner once both requests are done. A tap on the inner container hands action to
 * DeepLinkingUtils.parseDeeplink, and recycle clears both requests when the page is dropped.
 */
package com.evdarix.mlks.core.ui.marketing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.utils.DeepLinkingUtils;
import com.evdarix.mlks.utils.Utils;

@SuppressLint("ViewConstructor")
public final class KSMarketingCarouselElementView extends SwipeRefreshLayout implements View.OnClickListener,
        RequestListener<Bitmap> {

    /**
     * Size seen at the last onMeasure; starting at 0 means the first non-zero measure triggers
     * loadImages.
     */
    public int lastWidth = 0;
    public int lastHeight = 0;
    @NonNull
    public final ImageView backgroundImage;
    @NonNull
    public final ImageView foregroundImage;
    @NonNull
    public final KSRootActivity rootActivity;

    /**
     * loadImages uses the large variants only on a large screen that is not in portrait, and the
     * small variants otherwise.
     */
    @Nullable
    public String largeScreenBackgroundUrl;
    @Nullable
    public String smallScreenBackgroundUrl;
    @Nullable
    public String largeScreenForegroundUrl;
    @Nullable
    public String smallScreenForegroundUrl;
    @Nullable
    public String action;

    /**
     * Glide requests still outstanding from the last loadImages; set to 2 there and counted down
     * by onImageLoadFinished.
     */
    public int pendingLoads;

    /**
     * Base Constructor for KSMarketingCarouselElementView
     */
    public KSMarketingCarouselElementView(@NonNull final KSRootActivity context) {
        super(context);

        // Turns off the pull gesture so the user cannot start a refresh; the spinner is still
        // shown and hidden through setRefreshing.
        setEnabled(false); // Desactivate refreshing

        this.rootActivity = context;

        // The click listener sits on this container, which holds both images, so a tap on either
        // image triggers onClick.
        FrameLayout container = new FrameLayout(context);
        container.setOnClickListener(this);
        addView(container);

        this.backgroundImage = new ImageView(context);
        this.backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(this.backgroundImage);

        // Added after the background, so it is drawn on top of it.
        this.foregroundImage = new ImageView(context);
        this.foregroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(this.foregroundImage);
    }

    @Override
    public void onClick(@NonNull View v) {
        DeepLinkingUtils.parseDeeplink(this.rootActivity, this.action);
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e,
                                Object model,
                                Target<Bitmap> target,
                                boolean isFirstResource) {
        onImageLoadFinished();
        // Returning false lets Glide continue its normal handling of the target after the failure.
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reloading only when the size changes keeps repeated layout passes from refetching; a
        // rotation changes the size and so also picks up the orientation-dependent URLs.
        if (this.lastWidth != getMeasuredWidth() || this.lastHeight != getMeasuredHeight()) {
            this.lastWidth = getMeasuredWidth();
            this.lastHeight = getMeasuredHeight();
            loadImages();
        }
    }

    public void postBackgroundTranslateX(float translationPx) {
        // Sets an absolute X rather than adding to it; the carousel passes the parallax offset for
        // the current scroll position.
        this.backgroundImage.setX(translationPx);
    }

    public void recycle() {
        // Cancels pending requests and releases the bitmaps held by both image views.
        Glide.with(getContext()).clear(this.backgroundImage);
        Glide.with(getContext()).clear(this.foregroundImage);
    }

    public final void onImageLoadFinished() {
        --this.pendingLoads;
        // Only the second of the two callbacks reaches 0 and hides the spinner.
        if (this.pendingLoads == 0) {
            setRefreshing(false);
        }
    }

    public void setAction(@Nullable final String action) {
        this.action = action;
    }

    public void setLargeScreenBackgroundURL(@Nullable final String url) {
        this.largeScreenBackgroundUrl = url;
    }

    public void setLargeScreenForegroundURL(@Nullable final String url) {
        this.largeScreenForegroundUrl = url;
    }

    public void setSmallScreenBackgroundURL(@Nullable final String url) {
        this.smallScreenBackgroundUrl = url;
    }

    public void setSmallScreenForegroundURL(@Nullable final String url) {
        this.smallScreenForegroundUrl = url;
    }

    public final void loadImages() {
        Context context = getContext();
        // Load marketing image
        int orientation = context.getResources().getConfiguration().orientation;

        // enable loader animation
        setRefreshing(true);

        // One count for each of the two Glide requests below; each ends through onResourceReady or
        // onLoadFailed.
        this.pendingLoads = 2;
        // Shared by both requests: no fade-in, and both source and transformed data cached on
        // disk.
        RequestOptions requestOptions = new RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // Background
        String imgUrlBackground;
        // Large screen in landscape uses largeScreenBackgroundUrl; a large screen in portrait or
        // any small screen uses smallScreenBackgroundUrl.
        if (Utils.isLargeScreen(context) && !(Utils.isLargeScreen(context)
                && orientation == Configuration.ORIENTATION_PORTRAIT)) {
            imgUrlBackground = this.largeScreenBackgroundUrl;
        } else {
            imgUrlBackground = this.smallScreenBackgroundUrl;
        }
        Glide.with(context)
                .asBitmap()
                .load(imgUrlBackground)
                .apply(requestOptions)
                .listener(this)
                .into(this.backgroundImage);

        //Foreground
        String imgUrlForeground;
        // Same selection rule as the background.
        if (Utils.isLargeScreen(context) && !(Utils.isLargeScreen(context)
                && orientation == Configuration.ORIENTATION_PORTRAIT)) {
            imgUrlForeground = this.largeScreenForegroundUrl;
        } else {
            imgUrlForeground = this.smallScreenForegroundUrl;
        }
        Glide.with(context)
                .asBitmap().load(imgUrlForeground)
                .apply(requestOptions)
                .listener(this)
                .into(this.foregroundImage);
    }

    @Override
    public boolean onResourceReady(Bitmap resource,
                                   Object model,
                                   Target<Bitmap> target,
                                   DataSource dataSource,
                                   boolean isFirstResource) {
        onImageLoadFinished();
        // As in onLoadFailed, false lets Glide put the bitmap on the image view as usual.
        return false;
    }
}
