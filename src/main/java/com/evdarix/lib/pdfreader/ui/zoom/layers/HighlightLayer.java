/*
 * Draws highlights over a page image shown in a RenderImageView. Each highlight can show an
 * optional preview bitmap, an optional main bitmap, a dark selection box when it has neither, and
 * a tint rectangle in its own color and alpha. Bounds are fractions of the page, so draw maps them
 * onto the view's current display rect on every frame and they follow zoom and pan. For a two-page
 * spread, the constructor remaps each page's list into one half of a shared 0..1 space. Bitmaps
 * are decoded on first draw, and execute recycles them.
 */
package com.evdarix.lib.pdfreader.ui.zoom.layers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.evdarix.lib.pdfreader.threading.Action;
import com.evdarix.lib.pdfreader.ui.zoom.view.RenderImageView;

import java.util.ArrayList;
import java.util.List;

public class HighlightLayer implements RenderImageView.Layer, Action {

    /**
     * Cached paint object we use for bitmap operations.
     */
    @NonNull
    public final Paint paint = new Paint();
    /**
     * Holds either the caller's own list (single page) or new remapped copies (spread). Selection,
     * color and alpha changes act on these entries.
     */
    @NonNull
    public final List<Highlight> highlights;

    /**
     * Scratch rect used to calculate bounds
     */
    @NonNull
    public final RectF scratchRect = new RectF(0f, 0f, 0f, 0f);

    /**
     * One highlight area. bounds places its main image and tint, and previewBounds places its
     * preview image, both as fractions of the page.
     */
    public static final class Highlight {
        @NonNull
        public static final String TAG = "b$a";

        public final int id;

        /**
         * Relative bounds of highlight with full page 0,0 to 1,1
         */
        @NonNull
        public final RectF bounds;

        /**
         * Preview relative bounds of highlight with full page 0,0 to 1,1
         */
        @NonNull
        public final RectF previewBounds;

        /**
         * Resources object this bitmap was allocated from
         */
        @NonNull
        public final Resources resources;

        /**
         * Selected state of the highlight
         */
        public boolean selected = false;

        /**
         * Cached bitmap that is recycled on release
         */
        @Nullable
        public Bitmap bitmap;

        /**
         * Cached fileBitmap that is recycled on release
         */
        @Nullable
        public Bitmap fileBitmap;

        /**
         * With the default transparent color and alpha 0, the tint rectangle in draw paints
         * nothing until setHighlightColorAndAlpha sets both.
         */
        public int color = Color.TRANSPARENT;

        public int alpha = 0;

        @Nullable
        public final String previewPath;

        @Nullable
        public final String filePath;

        /**
         * Used by loadBitmap only when filePath is null; 0 means no resource.
         */
        public final int resourceId;

        public int getAlpha() {
            return alpha;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        /**
         * previewPath, filePath and resourceId may all be absent. No bitmap is decoded here;
         * loading waits for the first draw.
         */
        public Highlight(@NonNull Resources resources, int id, @NonNull RectF bounds, @Nullable String previewPath, @Nullable String filePath, int resourceId, @NonNull RectF previewBounds) {
            this.resources = resources;
            this.id = id;
            this.bounds = bounds;
            this.filePath = filePath;
            this.resourceId = resourceId;
            this.previewPath = previewPath;
            this.previewBounds = previewBounds;
        }

        public int getId() {
            return id;
        }

        @NonNull
        public RectF getBounds() {
            return bounds;
        }

        @Nullable
        public String getFilePath() {
            return filePath;
        }

        /**
         * Decodes the main image once and caches it in bitmap. filePath takes precedence over
         * resourceId, and with neither the result is null. A decode that returns null leaves the
         * field empty, so the next call tries again.
         */
        @Nullable
        public Bitmap loadBitmap() {
            if (this.bitmap == null) {
                if (this.filePath != null) {
                    this.bitmap = BitmapFactory.decodeFile(this.filePath);
                } else if (this.resourceId != 0) {
                    this.bitmap = BitmapFactory.decodeResource(resources, this.resourceId);

                    // When decodeResource returns null, the resource is loaded as a Drawable and
                    // rasterised into a new bitmap at its intrinsic size.
                    if (bitmap == null) {
                        Drawable dr = ResourcesCompat.getDrawable(resources, this.resourceId, null);

                        // handle vector resources

                        if (dr == null) {
                            Log.e(TAG, "Error during drawable embedded resource decoding...");
                            return null;
                        }

                        // A drawable that reports no intrinsic size (0 or -1) gets a side of 1
                        // pixel, so createBitmap always receives positive dimensions.
                        this.bitmap = Bitmap.createBitmap(dr.getIntrinsicWidth() > 0 ? dr.getIntrinsicWidth() : 1, dr.getIntrinsicHeight() > 0 ? dr.getIntrinsicHeight() : 1, Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(this.bitmap);
                        dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        dr.draw(canvas);
                    }
                } else return null;
            }

            return this.bitmap;
        }

        @NonNull
        public RectF getPreviewBounds() {
            return previewBounds;
        }

        public int getResourceId() {
            return resourceId;
        }

        @NonNull
        public Resources getResources() {
            return resources;
        }

        /**
         * Decodes previewPath once and caches the result in fileBitmap. A null result is not
         * cached, so the decode repeats on each call.
         */
        @Nullable
        public Bitmap loadPreviewBitmap() {
            if (this.fileBitmap == null) {
                this.fileBitmap = BitmapFactory.decodeFile(this.previewPath);
            }

            return this.fileBitmap;
        }

        @Nullable
        public String getPreviewPath() {
            return previewPath;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Frees the pixel memory of whichever of the two cached bitmaps were loaded.
         */
        public void recycle() {
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }

            if (this.fileBitmap != null) {
                this.fileBitmap.recycle();
            }
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * With a second list, both pages are copied into one spread-wide space. Left-page x values are
     * halved into 0..0.5, right-page x values become (x + 1) / 2 in 0.5..1, and y values stay the
     * same. Example: a box from 0.2 to 0.6 maps to 0.1..0.3 on the left page and to 0.6..0.8 on
     * the right page.
     */
    public HighlightLayer(@NonNull List<Highlight> highlights, @Nullable List<Highlight> rightHighlights) {
        if (rightHighlights != null) {
            this.highlights = new ArrayList<>(highlights.size() + rightHighlights.size());

            for (Highlight h : highlights) {
                h.getBounds();

                RectF previewBounds = h.getPreviewBounds();

                // Copies keep the original id, paths and resources, but start with no cached
                // bitmaps, no selection and the default color and alpha.
                this.highlights.add(new Highlight(h.getResources(), h.getId(), new RectF(h.getBounds().left / 2f, h.getBounds().top, h.getBounds().right / 2f, h.getBounds().bottom), h.getPreviewPath(), h.getFilePath(), h.getResourceId(), new RectF(previewBounds.left / 2f, previewBounds.top, previewBounds.right / 2f, previewBounds.bottom)));
            }

            for (Highlight h : rightHighlights) {
                RectF previewBounds = h.getPreviewBounds();
                RectF previewBoundsMapped = new RectF((previewBounds.left + 1f) / 2f, previewBounds.top, (previewBounds.right + 1f) / 2f, previewBounds.bottom);

                this.highlights.add(new Highlight(h.getResources(), h.getId(), new RectF((h.getBounds().left + 1f) / 2f, h.getBounds().top, (h.getBounds().right + 1f) / 2f, h.getBounds().bottom), h.getPreviewPath(), h.getFilePath(), h.getResourceId(), previewBoundsMapped));
            }
        } else {
            // Without a second page the given list is kept as is, so later changes act on the
            // caller's Highlight objects.
            this.highlights = highlights;
        }
    }

    /**
     * Every highlight whose id appears in ids gets the color and alpha, including a second entry
     * with the same id on a spread. An empty array changes nothing.
     */
    public void setHighlightColorAndAlpha(@NonNull int[] ids, int color, int alpha) {
        for (Highlight highlight : this.highlights) {
            for (int id : ids) {
                if (id == highlight.getId()) {
                    highlight.setColor(color);
                    highlight.setAlpha(alpha);
                }
            }
        }
    }

    public void deselectAll() {
        for (Highlight highlight : this.highlights) {
            highlight.setSelected(false);
        }
    }

    /**
     * Maps offsetBounds, given as fractions of targetBounds, into view pixels and stretches the
     * whole bitmap into that rect. Example: target x from 100 to 500 (width 400) with offset left
     * 0.25 and right 0.5 gives x from 200 to 300.
     */
    public final void drawBitmap(@NonNull RectF targetBounds, @NonNull RectF offsetBounds, boolean selected,
                            @NonNull Bitmap bitmap, @NonNull Canvas canvas) {

        float destinationWidth = targetBounds.right - targetBounds.left;
        float destinationHeight = targetBounds.bottom - targetBounds.top;

        // Calculate scaled bounds
        scratchRect.set(destinationWidth * offsetBounds.left + targetBounds.left,
                destinationHeight * offsetBounds.top + targetBounds.top,
                destinationWidth * offsetBounds.right + targetBounds.left,
                destinationHeight * offsetBounds.bottom + targetBounds.top);

        // A selected bitmap is drawn with paint alpha 60 out of 255, an unselected one at full
        // alpha.
        if (selected) {
            paint.setColor(Color.BLACK);
            paint.setAlpha(60);
        } else {
            paint.setColor(Color.TRANSPARENT);
            paint.setAlpha(255);
        }


        // Draw it
        canvas.drawBitmap(bitmap, null, scratchRect, paint);
    }

    /**
     * Only the first matching highlight changes. On a spread where both pages use the same id, the
     * right-page copy stays as it was.
     */
    public void setHighlightSelected(int id, boolean selected) {
        for (Highlight highlight : this.highlights) {
            if (highlight.getId() == id) {
                highlight.setSelected(selected);
                break;
            }
        }
    }

    /**
     * For each highlight, draws in this order: preview bitmap, main bitmap, selection box, then
     * tint rectangle. The tint therefore always lies on top of the images.
     */
    @Override
    public void draw(@NonNull RenderImageView targetImageView, @NonNull Canvas canvas) {

        // Retrieve current scaled on screen bounds for view
        // We will calculate bounds from there
        RectF imageBounds = targetImageView.getDisplayRect();

        // Size of the displayed image
        float destinationImageWidth = imageBounds.right - imageBounds.left;
        // The display rect moves and grows with zoom and pan, so each fraction times these sizes,
        // plus the rect's origin, gives view coordinates.
        float destinationImageHeight = imageBounds.bottom - imageBounds.top;

        // Draw all highlights
        for (Highlight highlight : this.highlights) {
            // The first frame decodes the bitmap and later frames return the cached one. A
            // highlight without that image simply skips this layer.
            if (highlight.loadPreviewBitmap() != null) {
                drawBitmap(imageBounds, highlight.getPreviewBounds(), highlight.isSelected(), highlight.loadPreviewBitmap(), canvas);
            }
            if (highlight.loadBitmap() != null) {
                drawBitmap(imageBounds, highlight.getBounds(), highlight.isSelected(), highlight.loadBitmap(), canvas);
            }

            // Only when no bitmap loads is selection shown as a black box at alpha 60 over bounds.
            if (highlight.isSelected() && highlight.loadPreviewBitmap() == null && highlight.loadBitmap() == null) {
                RectF bounds = highlight.getBounds();

                paint.setColor(Color.BLACK);
                paint.setAlpha(60);

                // Calculate scaled bounds
                scratchRect.set(destinationImageWidth * bounds.left + imageBounds.left,
                                destinationImageHeight * bounds.top + imageBounds.top,
                                destinationImageWidth * bounds.right + imageBounds.left,
                                destinationImageHeight * bounds.bottom + imageBounds.top);

                canvas.drawRect(scratchRect, paint);
            }

            // The tint is drawn for every highlight, whether selected or not, and whether or not
            // it has bitmaps.
            RectF bounds = highlight.getBounds();

            scratchRect.set(destinationImageWidth * bounds.left + imageBounds.left,
                    destinationImageHeight * bounds.top + imageBounds.top,
                    destinationImageWidth * bounds.right + imageBounds.left,
                    destinationImageHeight * bounds.bottom + imageBounds.top);

            // setAlpha after setColor replaces the alpha byte of the color, so the highlight's
            // alpha field decides the opacity, not the alpha inside its color.
            paint.setColor(highlight.getColor());
            paint.setAlpha(highlight.getAlpha());

            canvas.drawRect(scratchRect, paint);
        }
    }

    /**
     * Runs as an Action and recycles the cached bitmaps of every highlight in the list.
     */
    @Override
    public void execute() {
        for (Highlight highlight : this.highlights) {
            highlight.recycle();
        }
    }
}
