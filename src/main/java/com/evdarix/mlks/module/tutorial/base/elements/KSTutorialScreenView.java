/*
 * Shows a screenshot scaled to fit and lays numbered or pictured badges over it. addBadge and
 * addBadgeWithImage size each badge in dp and record its fractional position. onLayout then turns
 * each fraction into pixels from the view's current size. The badges list and the child views are
 * filled together, so every badge child has a matching entry that gives its place.
 */
package com.evdarix.mlks.module.tutorial.base.elements;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.evdarix.mlks.core.KSRootActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A screenshot of the app with badges laid over it. Badge positions are fractions of the view's
 * width and height, so they follow the screenshot at any size.
 */
@SuppressLint("ViewConstructor")
public class KSTutorialScreenView extends FrameLayout {

    /**
     * Pairs a badge child with its position. x and y are fractions of the view's width and height
     * and give the badge's top-left corner, not its centre.
     */
    private static final class Badge {
        final View view;
        final float x;
        final float y;

        Badge(View view, float x, float y) {
            this.view = view;
            this.x = x;
            this.y = y;
        }
    }

    @NonNull
    private final KSRootActivity activity;
    @NonNull
    private final List<Badge> badges = new ArrayList<>();

    public KSTutorialScreenView(@NonNull KSRootActivity activity, @DrawableRes int screenshotId) {
        super(activity);
        this.activity = activity;
        // Fills its parent, so the fractions are taken over the whole area the screenshot can use.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageView screenshot = new ImageView(activity);
        screenshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        screenshot.setImageResource(screenshotId);
        // Added first, so the screenshot stays underneath every badge added later.
        addView(screenshot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addBadge(int badgeNumber, float x, float y) {
        // Numbered badges are always ICON_SIZE dp, so they match the badges in the item rows.
        int size = badgeSize(1.f);
        addBadgeView(KSTutorialItemView.createBadge(activity, badgeNumber), size, x, y);
    }

    public void addBadgeWithImage(@DrawableRes int imageId, float x, float y, float scale) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(imageId);
        // Picture badges are 1.5 times the given scale. With scale 1 they are 48 dp, which is 96
        // px at density 2.0.
        addBadgeView(imageView, badgeSize(scale * 1.5f), x, y);
    }

    private int badgeSize(float scale) {
        // Converts ICON_SIZE dp times the scale to pixels, rounded to the nearest pixel.
        return Math.round(KSTutorialItemView.ICON_SIZE * scale * getResources().getDisplayMetrics().density);
    }

    private void addBadgeView(@NonNull View view, int size, float x, float y) {
        badges.add(new Badge(view, x, y));
        // The fixed square layout params set the measured size that onLayout reads back.
        addView(view, new LayoutParams(size, size));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout first places every child, with badges at its default corner. The loop below
        // then moves only the badges.
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        for (Badge badge : badges) {
            // Converts the fractions to pixels. For example, a width of 1000 px and x 0.1 give a
            // left edge of 100; a height of 800 px and y 0.15 give a top edge of 120.
            int x = Math.round(badge.x * width);
            int y = Math.round(badge.y * height);
            badge.view.layout(x, y, x + badge.view.getMeasuredWidth(), y + badge.view.getMeasuredHeight());
        }
    }
}
