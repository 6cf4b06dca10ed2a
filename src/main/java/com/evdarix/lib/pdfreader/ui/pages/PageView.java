/*
 * Displays one page picture from a file, with a title bar at the top and a caption bar at the
 * bottom, both white text on translucent black over the image. A tap on the image shows or hides
 * both bars together, whether the view's click listener or the zoom attacher's photo tap catches
 * it. onMeasure places the three children by hand, and recycle frees the decoded bitmap once the
 * page is dropped.
 */
package com.evdarix.lib.pdfreader.ui.pages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

public final class PageView extends FrameLayout {

    public final @NonNull PhotoViewAttacher photoAttacher;
    public final @NonNull TextView title;
    public final @NonNull TextView subtitle;
    public final @NonNull ImageView image;
    public @Nullable Bitmap currentBitmap;

    public PageView(@NonNull final Context ctx) {
        super(ctx);

        final Resources res = ctx.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        // Ten density-independent pixels in screen pixels, e.g. 20 at density 2.0, used as padding
        // on every side of both bars.
        final int margin = Math.round(10f * metrics.density);

        image = new ImageView(ctx);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both bars are hidden only if both are showing; if either one is gone, both are
                // shown.
                if ((title.getVisibility() != GONE) && (subtitle.getVisibility() != GONE)) {
                    title.setVisibility(GONE);
                    subtitle.setVisibility(GONE);
                } else {
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                }
            }
        });
        // The image is added first, so the title and subtitle added later draw above it.
        addView(image);

        title = new TextView(ctx);
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(0x99000000);
        title.setPadding(margin, margin, margin, margin);
        title.setTextSize(20f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addView(title);
        subtitle = new TextView(ctx);
        subtitle.setTextColor(0xFFFFFFFF);
        subtitle.setPadding(margin, margin, margin, margin);
        subtitle.setBackgroundColor(0x99000000);
        subtitle.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        subtitle.setTextSize(16f);
        subtitle.setGravity(Gravity.CENTER);
        addView(subtitle);

        // The attacher adds pinch zoom and pan to the image; its photo tap listener repeats the
        // same toggle as the click listener above.
        photoAttacher = new PhotoViewAttacher(image);
        photoAttacher.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(final ImageView view, final float x, final float y) {
                if ((title.getVisibility() != GONE) && (subtitle.getVisibility() != GONE)) {
                    title.setVisibility(GONE);
                    subtitle.setVisibility(GONE);
                } else {
                    title.setVisibility(VISIBLE);
                    subtitle.setVisibility(VISIBLE);
                }
            }
        });
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        image.measure(widthMeasureSpec, heightMeasureSpec);
        // Measured sizes are written into the layout params that FrameLayout gave each child on
        // addView, so the super.onMeasure call at the end lays the children out at these sizes.
        image.getLayoutParams().width = image.getMeasuredWidth();
        image.getLayoutParams().height = image.getMeasuredHeight();
        image.setX(0);
        image.setY(0);

        // The bars get the full width spec but no height limit, so each is as tall as its text
        // plus padding.
        title.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        title.getLayoutParams().width = title.getMeasuredWidth();
        title.getLayoutParams().height = title.getMeasuredHeight();
        title.setX(0);
        title.setY(0);

        subtitle.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        subtitle.getLayoutParams().width = subtitle.getMeasuredWidth();
        subtitle.getLayoutParams().height = subtitle.getMeasuredHeight();
        subtitle.setX(0);
        // Pins the caption to the bottom edge, e.g. a parent 1000 px tall and a 60 px caption give
        // y = 940.
        subtitle.setY(parentHeight - subtitle.getMeasuredHeight());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void showPage(final @NonNull String path, final @Nullable String titleStr, final @Nullable String subtitleStr) {
        // decodeFile gives null when the file cannot be decoded, which leaves the image empty; a
        // null title or caption string leaves that bar's current text unchanged.
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        currentBitmap = bitmap;
        image.setImageBitmap(bitmap);
        if (titleStr != null) {
            title.setText(titleStr);
        }
        if (subtitleStr != null) {
            subtitle.setText(subtitleStr);
        }
        // Lets the attacher recompute its scaling for the newly set bitmap.
        photoAttacher.update();
    }

    public void recycle() {
        if (currentBitmap != null) {
            // Called from the document view's adapter when the pager drops this page.
            currentBitmap.recycle();
        }
    }
}
