/*
 * Draws a filled circle in the paint's colour, sized by onMeasure, with setColor keeping the color
 * field and the paint in step and repainting only when the colour really changes.
 */
package com.evdarix.mlks.core.ui.issue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A round status dot (grey by default); wrap_content makes it 8 dp wide.
 */
public class KSDotView extends View {

    /**
     * Anti-aliased so the circle's edge is smooth; the fill style is set in the constructor.
     */
    @NonNull public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @ColorInt public int color = Color.GRAY;

    public KSDotView(@NonNull Context context) {
        this(context, null);
    }

    public KSDotView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KSDotView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The color field is already GRAY here because field initialisers run before the
        // constructor body.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    public void setColor(@ColorInt int color) {
        // Setting the same colour again causes no repaint.
        if (this.color != color) {
            this.color = color;
            paint.setColor(color);
            invalidate();
        }
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 8 dp in pixels: at density 2.75 this is 22 px. resolveSize keeps that size for
        // wrap_content unless the parent's limit is smaller, and an exact size from the parent
        // wins.
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Radius is half the smaller side inside the padding: 22 by 30 px with no padding gives
        // 11. The centre is the middle of the whole view.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
