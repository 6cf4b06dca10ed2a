/*
 * Draws a row of dots for a looping ViewPager carousel and highlights the one for the current
 * slide. setInfiniteViewPager must be called before anything is drawn; until then slideCount is 0,
 * so the view draws nothing. The view listens for page changes, turns each pager position into a
 * slide index and redraws. The slide count decides both the measured width and the number of dots.
 */
package com.evdarix.mlks.core.ui.marketing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.mlks.R;

/**
 * One dot per slide under the carousel; the dot of the shown slide is filled with the tint colour.
 * The pager's positions run endlessly, so they are mapped back to slides modulo the slide count.
 */
public final class KSMarketingCarouselPagerIndicatorView extends View {

    @NonNull public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float dotRadius;
    public final float dotSpacing;
    @Nullable public ViewPager viewPager;
    public int slideCount = 0;
    public int currentSlide = 0;

    public KSMarketingCarouselPagerIndicatorView(@NonNull Context context) {
        super(context);
        // Sizes are given in dp and turned into pixels, so that at density 2 the radius is 8 px
        // and the spacing is 16 px.
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 4 * density;
        dotSpacing = 8 * density;
    }

    public void setInfiniteViewPager(@NonNull ViewPager viewPager, int realSlideCount) {
        this.viewPager = viewPager;
        this.slideCount = realSlideCount;
        // The dot is synced to the pager's current page straight away, because onPageSelected only
        // fires on later changes.
        this.currentSlide = slideForPosition(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentSlide = slideForPosition(position);
                invalidate();
            }
        });
        // The width depends on slideCount, so the view is measured again as well as redrawn.
        requestLayout();
        invalidate();
    }

    public int slideForPosition(int position) {
        // A pager position of 7 with 3 slides gives slide 1. With no slides the result is always
        // 0, which avoids a division by zero.
        return slideCount > 0 ? position % slideCount : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width holds the dot diameters, the gaps between dots and one spacing of padding at
        // each end. With 3 slides at density 1 this is 3*8 + 2*8 + 2*8 = 56 px, and the height is
        // 8 + 16 = 24 px.
        int width = Math.round(slideCount * 2 * dotRadius + Math.max(0, slideCount - 1) * dotSpacing + 2 * dotSpacing);
        int height = Math.round(2 * dotRadius + 2 * dotSpacing);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        // The first dot's centre is one spacing plus one radius from the left edge, to match the
        // padding counted in onMeasure.
        float x = dotSpacing + dotRadius;
        for (int i = 0; i < slideCount; i++) {
            paint.setColor(ContextCompat.getColor(getContext(), i == currentSlide ? R.color.theme_main_tint_color : R.color.white));
            canvas.drawCircle(x, cy, dotRadius, paint);
            // Each step moves one diameter plus one gap, which is 16 px at density 1.
            x += 2 * dotRadius + dotSpacing;
        }
    }
}
