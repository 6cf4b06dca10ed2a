package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView's PhotoViewAttacher (called members only): takes over an ImageView's
 * touches and image matrix. The drawable is fitted and centred; pinch scales it (1x to 3x), a
 * drag pans it inside the view, a double tap zooms to 2x at the tap or back to 1x, and a single
 * tap on the image reaches the OnPhotoTapListener with its position relative to the image.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MIN_SCALE = 1f;
    private static final float MEDIUM_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    // fit-centre of the drawable, then the user's zoom and pan over it
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * factor));
                scaleBy(target / getScale(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // No fling is handled, so the image stops when the finger lifts; PhotoView carries a fling
        // on with momentum.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                float before = getTranslateX();
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // At a horizontal edge the drag goes to the parent (e.g. a pager)
                if (before == getTranslateX() && distanceX != 0) {
                    allowParentIntercept(true);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles at once between 2x and 1x; PhotoView's default medium scale is 1.75, and
                // its double tap steps through medium, maximum and minimum with an animation.
                float target = getScale() < MEDIUM_SCALE ? MEDIUM_SCALE : MIN_SCALE;
                scaleBy(target / getScale(), e.getX(), e.getY());
                return true;
            }
        });
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /**
     * Fits the current drawable again and drops the zoom and pan; call after the drawable changes.
     */
    public void update() {
        baseMatrix.reset();
        suppMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * The drawable's bounds as shown in the view, or null without a drawable.
     */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    private float getTranslateX() {
        suppMatrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect();
        if (rect != null) {
            // Keeps the image over the view: centred when smaller, no gap at an edge when larger
            suppMatrix.postTranslate(boundDelta(rect.left, rect.right, imageView.getWidth()),
                    boundDelta(rect.top, rect.bottom, imageView.getHeight()));
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        imageView.setImageMatrix(drawMatrix);
    }

    private static float boundDelta(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void allowParentIntercept(boolean allow) {
        ViewParent parent = imageView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(!allow);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // While zoomed the view keeps the drag; at the fitted size a parent may take it
            allowParentIntercept(getScale() <= MIN_SCALE);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
