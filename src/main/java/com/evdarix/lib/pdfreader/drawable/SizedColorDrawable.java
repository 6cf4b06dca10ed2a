package com.evdarix.lib.pdfreader.drawable;

import android.graphics.drawable.ColorDrawable;

import androidx.annotation.Size;

/**
 * <code>ColorDrawable</code> subclass that includes size information.
 */
public final class SizedColorDrawable extends ColorDrawable
{
    /**
     * The intrinsic width integer value.
     */
    public final int width;

    /**
     * The intrinsic height integer value.
     */
    public final int height;

    /**
     * Initialize a <code>SizedColorDrawable</code> with a given
     * <code>color</code>, <code>width</code>, and <code>height</code>.
     */
    public SizedColorDrawable( final int color, final int width, final int height )
    {
        // Width and height are fixed at construction, so layouts can size this drawable before any
        // real content exists.
        super( color );
        this.width = width;
        this.height = height;
    }

    /**
     * Returns this drawable's <b>intrinsic</b> width.
     *
     * @return the intrinsic width
     * @see #getIntrinsicHeight()
     */
    @Size
    @Override
    public int getIntrinsicWidth()
    {
        return width;
    }

    /**
     * Returns this drawable's <b>intrinsic</b> height.
     *
     * @return the intrinsic height
     * @see #getIntrinsicWidth()
     */
    @Size
    @Override
    public int getIntrinsicHeight()
    {
        return height;
    }
}
