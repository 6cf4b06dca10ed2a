/*
 * Paints solid bands of one color over the parts of a RenderImageView that lie outside the page,
 * using the margin offsets reported by the view's attacher. updateRects builds up to four rects in
 * unzoomed view space; draw calls it on the first frame only. Every draw then maps the rects
 * through the attacher's current draw matrix, so the bands follow zoom and pan.
 */
package com.evdarix.lib.pdfreader.ui.zoom.layers;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.ui.zoom.view.RenderImageView;

public class PageMarginOverlay implements RenderImageView.Layer {

    @Nullable
    public RectF leftRect;

    @Nullable
    public RectF topRect;

    @Nullable
    public RectF rightRect;

    @Nullable
    public RectF bottomRect;

    @ColorInt
    public int color;

    @Nullable
    public ColorDrawable background;

    public PageMarginOverlay(@ColorInt int color) {
        this.color = color;
    }

    public void updateRects(@NonNull RenderImageView targetImageView) {
        // Creating background here also marks the rects as built. draw calls this only while
        // background is null, so a later size or offset change needs an explicit call.
        this.background = new ColorDrawable(this.color);

        float width = targetImageView.getWidth();
        float height = targetImageView.getHeight();
        float left = targetImageView.getAttacher().getLeftOffset();
        float top = targetImageView.getAttacher().getTopOffset();
        float right = targetImageView.getAttacher().getRightOffset();
        float bottom = targetImageView.getAttacher().getBottomOffset();

        // Left and top offsets of at least one pixel produce a band that starts at the view edge.
        if (left >= 1f)
            this.leftRect = new RectF(0f, 0f, left, height);
        else
            this.leftRect = null;

        if (top >= 1f)
            this.topRect = new RectF(0f, 0f, width, top);
        else
            this.topRect = null;

        // Right and bottom bands exist only when the sums are at most -1. Example: width 1000,
        // left 0 and right -50 give a right band from 950 to 1000.
        if (left + right <= -1f)
            this.rightRect = new RectF(left + width + right, 0f, left + width, height);
        else
            this.rightRect = null;

        if (top + bottom <= -1f)
            this.bottomRect = new RectF(0f, top + height + bottom, width, top + height);
        else
            this.bottomRect = null;
    }

    @Override
    public void draw(@NonNull RenderImageView targetImageView, Canvas canvas) {
        if (background == null) {
            updateRects(targetImageView);
        }

        // Update drawing bounds based off current left and top zoom values

        Matrix currentMatrix = targetImageView.getAttacher().getDrawMatrix();
        float[] matrixValues = new float[9];
        currentMatrix.getValues(matrixValues);

        // Only the x scale is read, and it is applied to both axes together with the translation.
        float scale = matrixValues[Matrix.MSCALE_X];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        // floor on the start edge and ceil on the end edge widen each band to whole pixels, so no
        // fractional gap shows. Example: edge 20 at scale 2 with shift 5.5 becomes ceil(45.5) =
        // 46. The same drawable is reused and given new bounds before each draw.
        if (leftRect != null) {
            background.setBounds((int) Math.floor(leftRect.left * scale + transX),
                    (int) Math.floor(leftRect.top * scale + transY),
                    (int) Math.ceil(leftRect.right * scale + transX),
                    (int) Math.ceil(leftRect.bottom * scale + transY));
            background.draw(canvas);

        }

        if (topRect != null) {
            background.setBounds((int) Math.floor(topRect.left * scale + transX),
                    (int) Math.floor(topRect.top * scale + transY),
                    (int) Math.ceil(topRect.right * scale + transX),
                    (int) Math.ceil(topRect.bottom * scale + transY));
            background.draw(canvas);

        }

        if (rightRect != null) {
            background.setBounds((int) Math.floor(rightRect.left * scale + transX),
                    (int) Math.floor(rightRect.top * scale + transY),
                    (int) Math.ceil(rightRect.right * scale + transX),
                    (int) Math.ceil(rightRect.bottom * scale + transY));
            background.draw(canvas);

        }

        if (bottomRect != null) {
            background.setBounds((int) Math.floor(bottomRect.left * scale + transX),
                    (int) Math.floor(bottomRect.top * scale + transY),
                    (int) Math.ceil(bottomRect.right * scale + transX),
                    (int) Math.ceil(bottomRect.bottom * scale + transY));
            background.draw(canvas);
        }

    }
}
