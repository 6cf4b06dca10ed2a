/*
 * Places children in rows: each child goes to the right of the previous one plus that one's
 * horizontal gap, and wraps to a new row when it would cross the inner width. onMeasure and
 * onLayout repeat the same walk and wrap test over the visible children, so layout puts children
 * where measuring counted them. Every child ends up with FlowLayout.LayoutParams, because foreign
 * or XML params are swapped for ones with zero gaps.
 */
package com.evdarix.mlks.core.ui.search.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * LayoutParams give the horizontal and vertical gap after each child.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public final int horizontalSpacing;
        public final int verticalSpacing;

        /**
         * @param horizontalSpacing gap after the child on its line, in pixels
         * @param verticalSpacing   gap under the child's line, in pixels
         */
        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(@NonNull Context context) {
        super(context);
    }

    public FlowLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit nothing ever wraps and all children stay on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child may be at most the inner width wide, and its height is unbounded.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth == Integer.MAX_VALUE ? 0 : maxWidth, maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The x > 0 test keeps the first child of a row there even when it is wider than the
            // row, so no empty row is made.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            // Taken before the gap is added, so no trailing gap counts: children 100 and 80 wide
            // with gap 10 in a 300 row give usedWidth 190.
            usedWidth = Math.max(usedWidth, x + child.getMeasuredWidth());
            x += child.getMeasuredWidth() + lp.horizontalSpacing;
            // The row height includes the child's vertical gap, so the last row's gap also adds to
            // the measured height.
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // resolveSize clamps the wanted size to an EXACTLY or AT_MOST spec.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wrap test must match onMeasure; if the laid-out width differs from the measured one,
        // rows may break at other children.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + lp.horizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When this is false, ViewGroup.addView replaces the params through
        // generateLayoutParams(ViewGroup.LayoutParams), which gives zero gaps; onMeasure and
        // onLayout cast without checks and rely on this.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Attributes from XML are not read, so children inflated into this layout get zero gaps.
        return new LayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(0, 0);
    }
}
