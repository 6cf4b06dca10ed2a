/*
 * Draws two bitmaps side by side as one image in which both parts have the same height. The
 * constructor reads each bitmap's size at medium density and scales the shorter one up to the
 * taller height. It then adds the two widths together to get the intrinsic size. At draw time the
 * bounds are split at the column that keeps the left bitmap's aspect ratio, and the right bitmap
 * stretches over the rest. Alpha and the color filter go through one shared paint.
 */
package com.evdarix.lib.pdfreader.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class DualBitmapDrawable extends Drawable
{
    /**
     * Every draw call reuses this as the left destination rectangle, and rightBounds the same way
     * for the right bitmap.
     */
    @NonNull
    public final Rect leftBounds = new Rect();

    @NonNull
    public final Rect rightBounds = new Rect();

    @NonNull
    public final Bitmap leftBitmap;

    @NonNull
    public final Bitmap rightBitmap;

    @NonNull
    public final Paint paint = new Paint();

    /**
     * After the constructor equalizes the heights, leftHeight equals rightHeight, so draw depends
     * only on the ratio of width to height.
     */
    public float leftWidth;
    public float leftHeight;
    public float rightWidth;
    public float rightHeight;
    public int intrinsicWidth;
    public int intrinsicHeight;

    public DualBitmapDrawable( @NonNull final Bitmap left, @NonNull final Bitmap right )
    {
        leftBitmap = left;
        rightBitmap = right;
        // Sizes are taken at 160 dpi, so two bitmaps with different densities are compared in the
        // same units.
        leftWidth = left.getScaledWidth( DisplayMetrics.DENSITY_MEDIUM );
        leftHeight = left.getScaledHeight( DisplayMetrics.DENSITY_MEDIUM );
        rightWidth = right.getScaledWidth( DisplayMetrics.DENSITY_MEDIUM );
        rightHeight = right.getScaledHeight( DisplayMetrics.DENSITY_MEDIUM );

        // Equalize heights
        if ( leftHeight < rightHeight )
        {
            // Width and height are scaled by the same factor, so the aspect ratio is kept.
            // Example: left 100x50 and right 200x100 give a scale of 2, so left becomes 200x100
            // and the intrinsic size is 400x100.
            final float scale = rightHeight / leftHeight;
            leftWidth *= scale;
            leftHeight *= scale;
        }
        else if ( leftHeight > rightHeight )
        {
            final float scale = leftHeight / rightHeight;
            rightWidth *= scale;
            rightHeight *= scale;
        }

        // Compute intrinsic width and height
        intrinsicWidth = Math.round( leftWidth + rightWidth );
        intrinsicHeight = Math.round( leftHeight );
    }

    @Override
    public void draw( @NonNull Canvas canvas )
    {
        // With that 400x100 shape drawn into bounds 0,0,800,200, the split falls at 0 + 200 * 200
        // / 100 = 400.
        final Rect bounds = getBounds();
        // Left width keeps the left aspect ratio at the current bounds height; bounds.left is added
        // to it to give the left image's right edge.
        final int leftRight = Math.round( bounds.left + bounds.height() * leftWidth / leftHeight );

        // Both rectangles span the bounds from bounds.top to bounds.bottom.
        leftBounds.set( bounds.left, bounds.top, leftRight, bounds.bottom );
        canvas.drawBitmap( leftBitmap, null, leftBounds, paint );

        // The right image starts where the left image ends.
        rightBounds.set( leftRight, bounds.top, bounds.right, bounds.bottom);
        canvas.drawBitmap( rightBitmap, null, rightBounds, paint );
    }

    @Override
    public int getIntrinsicHeight()
    {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return intrinsicWidth;
    }

    @Override
    public int getOpacity()
    {
        if ( paint.getAlpha() == 0xFF )
        {
            return PixelFormat.OPAQUE;
        }
        else if ( paint.getAlpha() >= 0 )
        {
            return PixelFormat.TRANSPARENT;
        }

        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha( int alpha )
    {
        paint.setAlpha( alpha );
    }

    @Override
    public void setColorFilter( ColorFilter filter )
    {
        paint.setColorFilter( filter );
    }
}
