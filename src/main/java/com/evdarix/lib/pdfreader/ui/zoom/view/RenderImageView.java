/*
 * Image view that fits its drawable and lets the user zoom and pan it. The Attacher owns the fit
 * in baseMatrix and the zoom and pan in drawMatrix. It receives drags, pinches and flings from a
 * touch detector and double taps from a GestureDetector. Every change goes through apply, which
 * keeps the image over the view and sets base-then-draw as the image matrix. After the image is
 * drawn, layers such as TiledRenderer draw in order and read the same attacher to align with it.
 */
package com.evdarix.lib.pdfreader.ui.zoom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.ui.scroll.BaseScroller;
import com.evdarix.lib.pdfreader.ui.touch.TouchDetector;
import com.evdarix.lib.pdfreader.ui.touch.TouchDetectorFactory;
import com.evdarix.lib.pdfreader.ui.touch.TouchListener;
import com.evdarix.lib.pdfreader.ui.zoom.layers.tiles.TiledRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Zoomable image view: the drawable is fitted in the view, pinch, drag, fling and double tap zoom
 * and pan it, and layers draw over it in view coordinates after the image.
 */
public class RenderImageView extends ImageView {

    /**
     * Drawn over the image, in the order added.
     */
    public interface Layer {
        void draw(@NonNull RenderImageView view, @NonNull Canvas canvas);
    }

    @NonNull
    public final List<Layer> renderers = new ArrayList<>();

    @Nullable
    public Attacher attacher;

    public RenderImageView(@NonNull Context context) {
        super(context);
        attacher = new Attacher();
        // The super call bypasses the override below, so the view always uses MATRIX and the
        // attacher's matrix drives the drawing.
        super.setScaleType(ScaleType.MATRIX);
    }

    @NonNull
    public Attacher getAttacher() {
        return attacher;
    }

    @NonNull
    public List<Layer> getRenderers() {
        return renderers;
    }

    /**
     * Adds a layer; a tiled renderer is attached to this view first.
     */
    public void addRenderer(@NonNull Layer layer) {
        // Attaching first gives the renderer a view to invalidate when its tiles load.
        if (layer instanceof TiledRenderer) {
            ((TiledRenderer) layer).attachZoomView(this);
        }
        renderers.add(layer);
        invalidate();
    }

    public void removeRenderer(@NonNull Layer layer) {
        renderers.remove(layer);
        invalidate();
    }

    public void setMinimumScale(float scale) {
        attacher.minScale = scale;
    }

    public void setMediumScale(float scale) {
        attacher.mediumScale = scale;
    }

    public void setMaximumScale(float scale) {
        attacher.maxScale = scale;
    }

    /**
     * Zoom over the fitted image, 1 when not zoomed.
     */
    public float getScale() {
        return attacher.getScale();
    }

    public void setScale(float scale, boolean animate) {
        // Zooms about the view's centre.
        attacher.setScale(scale, getWidth() / 2f, getHeight() / 2f, animate);
    }

    /**
     * The drawable's bounds as shown, zoom included, or null without a drawable.
     */
    @Nullable
    public RectF getDisplayRect() {
        return attacher.getDisplayRect(attacher.drawMatrix);
    }

    /**
     * Only FIT_CENTER is drawn; the view keeps its own matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // attacher is null only during the ImageView constructor, before the field is assigned.
        // After that, scale type changes are ignored so MATRIX stays.
        if (attacher == null) {
            super.setScaleType(scaleType);
        }
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // This call can come from the ImageView constructor before attacher exists, so it is
        // skipped then.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        attacher.update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // A pinch belongs to this view, not to a scrolling parent.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new touch stops a running fling, whose frame callback then ends.
            attacher.scroller.forceFinished(true);
        }
        // Double taps go to the gesture detector, and the touch detector's answer decides whether
        // the event is consumed.
        attacher.gestureDetector.onTouchEvent(event);
        return attacher.touchDetector.onTouchEvent(event);
    }

    /**
     * A zoomed image that can still pan in the direction keeps the drag from a pager.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getDisplayRect();
        if (rect == null || getScale() <= attacher.minScale) {
            return false;
        }
        // The 0.5 slack absorbs rounding. With width 1000 and the image at left -200, panning left
        // is still possible, while an image whose left edge is at 0 lets the drag go to the
        // parent.
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are drawn from a copy, so a layer may add or remove renderers during draw.
        for (Layer layer : new ArrayList<>(renderers)) {
            layer.draw(this, canvas);
        }
    }

    /**
     * Holds the view's matrices: the base matrix fits the drawable in the view, the draw matrix
     * zooms and pans the fitted image in view coordinates.
     */
    public class Attacher implements TouchListener {

        @NonNull
        public final Matrix baseMatrix = new Matrix();
        @NonNull
        public final Matrix drawMatrix = new Matrix();
        @NonNull
        public final Matrix imageMatrix = new Matrix();
        @NonNull
        public final float[] values = new float[9];
        public float minScale = 1f;
        public float mediumScale = 1.75f;
        public float maxScale = 3f;
        @NonNull
        public final TouchDetector touchDetector;
        @NonNull
        public final BaseScroller scroller;
        @NonNull
        public final GestureDetector gestureDetector;
        /**
         * Last scroller position, in the content coordinates set by onFling, used to turn each
         * fling frame into a translation step.
         */
        public int lastFlingX, lastFlingY;

        public Attacher() {
            touchDetector = TouchDetectorFactory.create(getContext(), this);
            scroller = BaseScroller.create(getContext());
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Below mediumScale a double tap zooms to medium at the tap point; at medium
                    // or above it returns to minScale.
                    setScale(getScale() < mediumScale ? mediumScale : minScale, e.getX(), e.getY(), true);
                    return true;
                }
            });
        }

        /**
         * Fits the drawable again, keeping the zoom.
         */
        public void update() {
            // Without a drawable or a size, baseMatrix stays identity. drawMatrix is never reset
            // here, so the zoom survives and apply realigns it.
            baseMatrix.reset();
            Drawable drawable = getDrawable();
            if (drawable != null && getWidth() > 0 && getHeight() > 0
                    && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            }
            apply();
        }

        /**
         * The zoom and pan over the fitted image, mapping unzoomed view coordinates to the screen.
         */
        @NonNull
        public Matrix getDrawMatrix() {
            return drawMatrix;
        }

        /**
         * A copy of the draw matrix.
         */
        @NonNull
        public Matrix getDisplayMatrix() {
            return new Matrix(drawMatrix);
        }

        public float getScale() {
            // Shown code only scales and translates drawMatrix, so MSCALE_X is the zoom.
            drawMatrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        /**
         * Left edge of the fitted image in the view (the margin at its left).
         */
        public float getLeftOffset() {
            RectF rect = getDisplayRect(null);
            return rect != null ? rect.left : 0f;
        }

        public float getTopOffset() {
            RectF rect = getDisplayRect(null);
            return rect != null ? rect.top : 0f;
        }

        /**
         * Fitted image width minus view width: 0 or less, the space the image leaves.
         */
        public float getRightOffset() {
            RectF rect = getDisplayRect(null);
            // A 500 by 1000 drawable in a 1000 by 1000 view fits to 250..750, giving a left offset
            // of 250 and a right offset of 500 - 1000 = -500.
            return rect != null ? rect.width() - getWidth() : 0f;
        }

        public float getBottomOffset() {
            RectF rect = getDisplayRect(null);
            return rect != null ? rect.height() - getHeight() : 0f;
        }

        /**
         * The drawable's bounds fitted and then mapped by the given zoom matrix (none: unzoomed).
         */
        @Nullable
        public RectF getDisplayRect(@Nullable Matrix zoom) {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return null;
            }
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            baseMatrix.mapRect(rect);
            if (zoom != null) {
                zoom.mapRect(rect);
            }
            return rect;
        }

        public void setScale(float scale, float focusX, float focusY, boolean animate) {
            // The target is clamped to minScale..maxScale. The post-scale multiplies by the ratio
            // to the current zoom, so going from 1 to 1.75 posts a factor of 1.75 about the focus.
            scale = Math.max(minScale, Math.min(maxScale, scale));
            drawMatrix.postScale(scale / getScale(), scale / getScale(), focusX, focusY);
            apply();
        }

        @Override
        public void onScroll(float deltaX, float deltaY) {
            drawMatrix.postTranslate(deltaX, deltaY);
            apply();
        }

        @Override
        public void onScale(float factor, float pivotX, float pivotY) {
            // A pinch step multiplies the current zoom; clamping in setScale stops it at the
            // limits.
            setScale(getScale() * factor, pivotX, pivotY, false);
        }

        @Override
        public void onFling(float xPos, float yPos, float velocityX, float velocityY) {
            RectF rect = getDisplayRect(drawMatrix);
            if (rect == null || !touchDetector.supportsFling()) {
                return;
            }
            // Scrolls in content coordinates: 0 shows the image's left or top edge.
            lastFlingX = Math.round(-rect.left);
            lastFlingY = Math.round(-rect.top);
            scroller.fling(lastFlingX, lastFlingY, Math.round(velocityX), Math.round(velocityY),
                    0, Math.max(0, Math.round(rect.width() - getWidth())),
                    0, Math.max(0, Math.round(rect.height() - getHeight())), 0, 0);
            postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    if (scroller.isFinished() || !scroller.computeScrollOffset()) {
                        return;
                    }
                    // Moving the scroller from 300 to 350 translates the image by -50. Each frame
                    // runs apply, so the bounds still hold during the fling.
                    drawMatrix.postTranslate(lastFlingX - scroller.getCurrX(), lastFlingY - scroller.getCurrY());
                    lastFlingX = scroller.getCurrX();
                    lastFlingY = scroller.getCurrY();
                    apply();
                    // Frames are posted again until the scroller finishes or a new touch stops it.
                    postOnAnimation(this);
                }
            });
        }

        /**
         * Keeps the zoomed image over the view (centred when smaller) and shows it.
         */
        public void apply() {
            RectF rect = getDisplayRect(drawMatrix);
            if (rect != null) {
                // The bounds are fixed in drawMatrix itself before the image matrix is built, so
                // the layers read the same corrected matrix.
                drawMatrix.postTranslate(boundDelta(rect.left, rect.right, getWidth()), boundDelta(rect.top, rect.bottom, getHeight()));
            }
            imageMatrix.set(baseMatrix);
            // postConcat applies the fit first and then the zoom, matching how layers use
            // drawMatrix over fitted, unzoomed view coordinates.
            imageMatrix.postConcat(drawMatrix);
            setImageMatrix(imageMatrix);
            invalidate();
        }

        private float boundDelta(float start, float end, int size) {
            float length = end - start;
            if (length <= size) {
                // An image no larger than the view is centred. With size 1000 and span 100..700,
                // the delta is 400 / 2 - 100 = 100, giving 200..800.
                return (size - length) / 2 - start;
            } else if (start > 0) {
                return -start;
            } else if (end < size) {
                return size - end;
            }
            return 0;
        }
    }
}
