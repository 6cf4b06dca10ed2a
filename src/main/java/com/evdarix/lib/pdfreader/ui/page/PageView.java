/*
 * Displays one page, or two pages side by side, as a zoomable image inside the reader. The first
 * measure with a non-zero size, made while this view's reader is the current one, runs loadPages.
 * loadPages sets a white placeholder sized to the page layout and starts a Glide load for each
 * page image. A single page is shown as soon as its bitmap arrives, while a pair waits until both
 * bitmaps are stored and then applyContent combines them; both paths attach the tiled zoom, margin
 * and highlight layers. execute sets the recycled flag, which turns every later Glide callback and
 * retry into a no-op, and releases the layers, while hitTest reverses the zoom matrix and the
 * fit-center layout to turn a touch point into a page and a 0 to 1 position on it.
 */
package com.evdarix.lib.pdfreader.ui.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.content.ContentItem;
import com.evdarix.lib.pdfreader.drawable.DualBitmapDrawable;
import com.evdarix.lib.pdfreader.drawable.SizedColorDrawable;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.threading.Action;
import com.evdarix.lib.pdfreader.threading.DisplayMetricsHolder;
import com.evdarix.lib.pdfreader.ui.zoom.layers.HighlightLayer;
import com.evdarix.lib.pdfreader.ui.zoom.layers.PageMarginOverlay;
import com.evdarix.lib.pdfreader.ui.zoom.layers.tiles.TiledRenderer;
import com.evdarix.lib.pdfreader.ui.zoom.layers.tiles.TiledZoomRenderer;
import com.evdarix.lib.pdfreader.ui.zoom.view.RenderImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Action so that the pager can release the view through execute().
 */
public class PageView extends RenderImageView implements Action {

    @NonNull
    public static final String simpleName = PageView.class.getSimpleName();

    @NonNull
    public final PdfReader reader;
    /**
     * Left page of a pair, or the only page when built with the single-page constructor.
     */
    @Nullable
    public final Page firstPage;
    /**
     * Right page when two pages are shown side by side; null for a single page view.
     */
    @Nullable
    public final Page secondPage;
    /**
     * Kept in a field so that a delayed retry can load into the same target again.
     */
    @Nullable
    public SimpleTarget<Bitmap> firstTarget;
    /**
     * Stored only when a second page exists, until the other bitmap arrives; a lone page goes
     * straight into a BitmapDrawable instead.
     */
    @Nullable
    public Bitmap firstBitmap;
    @Nullable
    public SimpleTarget<Bitmap> secondTarget;
    @Nullable
    public Bitmap secondBitmap;
    /**
     * Built by loadRenderers from the page layout's content items; stays null when the matching
     * page is absent or before loading.
     */
    @Nullable
    public List<HighlightLayer.Highlight> firstRenderers;
    @Nullable
    public List<HighlightLayer.Highlight> secondRenderers;
    /**
     * -1 marks a view not yet measured with a non-zero size; onMeasure stores the size once, and
     * hitTest uses it to rebuild the fit-center layout.
     */
    public int viewWidth = -1;
    public int viewHeight = -1;
    /**
     * Set once by execute; every load callback and delayed retry checks it so nothing is added to
     * a released view.
     */
    public boolean recycled = false;
    /**
     * Shared by both page loads, giving three delayed retries in total whichever target fails;
     * after that, failures are only logged.
     */
    public int retries = 3;

    public PageView(
            @NonNull final Context context,
            @NonNull final PdfReader reader,
            @NonNull final Page page) {
        this(context, reader, page, null);
    }

    public PageView(
            @NonNull final Context context,
            @NonNull final PdfReader reader,
            @Nullable final Page firstPage,
            @Nullable final Page secondPage
    ) {
        super(context);
        this.reader = reader;
        this.firstPage = firstPage;
        this.secondPage = secondPage;
    }

    /**
     * Compares each shown page's index with the reader view's current page index; returns false
     * when there is no reader view or when any step throws, since every Throwable is caught and
     * printed.
     */
    public boolean isCurrentPage() {
        try{
            if (reader.getReaderView() == null)
                return false;

            final int currentPage = reader.getReaderView().getCurrentPageIndex();
            if (firstPage != null && firstPage.getIndex() == currentPage) {
                return true;
            }
            if (secondPage != null && secondPage.getIndex() == currentPage) {
                return true;
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Only tiled zoom layers change: they are made visible on the view holding the reader's
     * current page, as judged by isCurrentPage, and hidden on the others.
     */
    public void updateVisibility(int currentPageIndex) {
        List<Layer> renderers = new ArrayList<>(getRenderers());
        boolean currentPage = isCurrentPage();
        for (Layer layer : renderers) {
            if ((layer instanceof TiledZoomRenderer)) {
                ((TiledZoomRenderer) layer).setVisible(currentPage);
            }
        }
    }

    public boolean hasSecondPage() {
        return secondPage != null;
    }

    @Nullable
    public Page getFirstPage() {
        return firstPage;
    }

    @Nullable
    public Page getSecondPage() {
        return secondPage;
    }

    @Override
    public void execute() {
        // A second call returns here, so releasing the view twice is harmless.
        if (recycled) {
            return;
        }

        recycled = true;
        // Iterates a snapshot, so removing each layer inside the loop does not change the list
        // being walked.
        final List<Layer> renderers = new ArrayList<>(getRenderers());

        for (final Layer renderer : renderers) {
            // Layers that are themselves Actions get their own release step before removal.
            if (renderer instanceof Action) {
                ((Action) renderer).execute();
            }
            removeRenderer(renderer);
        }
    }

    /**
     * Builds one Highlight per content item of each page's layout from the item's hash code,
     * bounds, preview and file paths, resource id and preview bounds; each call replaces the
     * earlier lists.
     */
    public final void loadRenderers() {
        if (secondPage != null) {
            secondRenderers = new ArrayList<>();
            for (final ContentItem item : secondPage.getLayout().getContentItems()) {
                secondRenderers.add(new HighlightLayer.Highlight(
                        getContext().getResources(),
                        item.hashCode(),
                        item.getBounds(),
                        item.getPreviewPath(), item.getFilePath(),
                        item.getResourceId(),
                        item.getPreviewBounds()
                ));
            }
        }
        if (firstPage != null) {
            firstRenderers = new ArrayList<>();
            for (final ContentItem item : firstPage.getLayout().getContentItems()) {
                firstRenderers.add(new HighlightLayer.Highlight(
                        getContext().getResources(),
                        item.hashCode(),
                        item.getBounds(),
                        item.getPreviewPath(), item.getFilePath(),
                        item.getResourceId(),
                        item.getPreviewBounds()
                ));
            }
        }
    }

    public final void loadPages() {
        // A minimum scale of 1 with FIT_CENTER matches the unzoomed layout that hitTest rebuilds
        // from viewWidth and viewHeight.
        setMinimumScale(1);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(Color.BLACK);

        // Runs before the no-page return below, so even a view without pages gets its zoom limits
        // and highlight lists set.
        loadRenderers();

        // Phones use level 5 and other devices level 4, both here and in the TiledZoomRenderer
        // added later; the medium scale is half of (max - 1), so a maximum of 5 would give 2.
        if (DisplayMetricsHolder.isPhone(getContext())) {
            setMaximumScale(TiledRenderer.getMaxScale(5));
            setMediumScale(0.5F * (TiledRenderer.getMaxScale(5) - 1.0F));
        } else {
            setMaximumScale(TiledRenderer.getMaxScale(4));
            setMediumScale(0.5F * (TiledRenderer.getMaxScale(4) - 1.0F));
        }

        if (firstPage == null && secondPage == null) {
            return;
        }

        // Two pages are drawn at a common height by scaling the shorter one up; 600x800 and
        // 500x1000 give factor 1.25, so the first becomes 750x1000 and the placeholder 1250x1000.
        if (firstPage != null && secondPage != null) {
            float firstPageWidth = firstPage.getWidth();
            float firstPageHeight = firstPage.getHeight();
            float secondPageWidth = secondPage.getWidth();
            float secondPageHeight = secondPage.getHeight();
            if (firstPageHeight < secondPageHeight) {
                float scaleFactor = secondPageHeight / firstPageHeight;
                firstPageWidth *= scaleFactor;
                firstPageHeight *= scaleFactor;
            } else if (firstPageHeight > secondPageHeight) {
                float scaleFactor = firstPageHeight / secondPageHeight;
                secondPageWidth *= scaleFactor;
                secondPageHeight *= scaleFactor;
            }
            // The placeholder gives the image view its final content size before any bitmap has
            // loaded.
            setImageDrawable(new SizedColorDrawable(
                    Color.WHITE,
                    Math.round(firstPageWidth + secondPageWidth),
                    Math.round(firstPageHeight)
            ));
        } else if (firstPage == null) {
            setImageDrawable(new SizedColorDrawable(
                    Color.WHITE,
                    Math.round(secondPage.getWidth()),
                    Math.round(secondPage.getHeight())
            ));
        } else {
            setImageDrawable(new SizedColorDrawable(
                    Color.WHITE,
                    Math.round(firstPage.getWidth()),
                    Math.round(firstPage.getHeight())
            ));
        }

        if (firstPage != null) {
            firstTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(
                        @NonNull Bitmap resource,
                        @Nullable Transition<? super Bitmap> glideAnimation
                ) {
                    if (recycled) {
                        return;
                    }
                    // In a pair the bitmap is only stored; whichever of the two callbacks arrives
                    // second calls applyContent, so the drawable is built once with both bitmaps.
                    if (secondPage != null) {
                        firstBitmap = resource;
                        if (secondBitmap != null) {
                            applyContent();
                        }
                    } else {
                        // A lone page is shown directly and gets the same layer stack that
                        // applyContent builds for pairs.
                        setImageDrawable(new BitmapDrawable(getResources(), resource));
                        addRenderer(new TiledZoomRenderer(1,
                                DisplayMetricsHolder.isPhone(getContext()) ? 5 : 4, isCurrentPage()));
                        addRenderer(new PageMarginOverlay(Color.BLACK));
                        if (firstRenderers != null) {
                            addRenderer(new HighlightLayer(firstRenderers, secondRenderers));
                        }
                        invalidate();
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    if (recycled) {
                        return;
                    }
                    Log.e(simpleName, "Failed to load bitmap at page " + firstPage.getImageUri().getPath());
                    // The post-decrement lets values 3, 2 and 1 through and stops at 0; each retry
                    // first asks the reader to free memory, then reloads the same URI into the
                    // same target one second later on the main thread.
                    if (retries-- > 0) {
                        Log.i(simpleName, "Try again...");
                        reader.freeMemoryIfPossible();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the retry if the view was released during the delay;
                                // exceptions while starting the load are ignored.
                                if(!recycled && (firstTarget != null)) {
                                    try {
                                        Glide.with(getContext())
                                                .asBitmap()
                                                .load(firstPage.getImageUri())
                                                .into(firstTarget);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }, 1000L);
                    }
                }
            };
            Glide.with(getContext())
                    .asBitmap()
                    .load(firstPage.getImageUri())
                    .into(firstTarget);
        }

        if (secondPage != null) {
            secondTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(
                        @NonNull Bitmap resource,
                        @Nullable Transition<? super Bitmap> glideAnimation
                ) {
                    if (recycled) {
                        return;
                    }
                    secondBitmap = resource;
                    if (firstBitmap != null) {
                        applyContent();
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    if (recycled) {
                        return;
                    }
                    Log.e(simpleName, "Failed to load bitmap at page " + secondPage.getImageUri().getPath());
                    // Same delayed retry as the first page, drawing on the same shared counter,
                    // but without freeing reader memory.
                    if (retries > 0) {
                        Log.i(simpleName, "Try again...");
                        retries--;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!recycled && (secondTarget != null)) {
                                    try {
                                        Glide.with(getContext())
                                                .asBitmap()
                                                .load(secondPage.getImageUri())
                                                .into(secondTarget);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }, 1000L);
                    }
                }
            };
            Glide.with(getContext())
                    .asBitmap()
                    .load(secondPage.getImageUri())
                    .into(secondTarget);
        }
    }

    /**
     * Called once both bitmaps are stored; it swaps the placeholder for a DualBitmapDrawable, adds
     * the tiled zoom renderer, black margin overlay and, when built, the highlight layer with both
     * pages' lists, then redraws.
     */
    public final void applyContent() {
        if (firstBitmap != null && secondBitmap != null) {
            setImageDrawable(new DualBitmapDrawable(
                    firstBitmap,
                    secondBitmap
            ));
        }
        // Tiles start visible only when this view holds the current page; updateVisibility changes
        // that later.
        addRenderer(new TiledZoomRenderer(1,
                DisplayMetricsHolder.isPhone(getContext()) ? 5 : 4, isCurrentPage()));
        addRenderer(new PageMarginOverlay(Color.BLACK));
        if (firstRenderers != null) {
            addRenderer(new HighlightLayer(firstRenderers, secondRenderers));
        }
        invalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The reader view's overlay is drawn only over the view showing the current page, and only
        // while this view's reader is the current reader.
        if (PdfReader.getCurrentReader() != reader) {
            return;
        }
        if (isCurrentPage() && reader.getReaderView() != null) {
            reader.getReaderView().drawOverlay(canvas);
        }
    }

    @Override
    public void onMeasure(
            final int widthMeasureSpec,
            final int heightMeasureSpec
    ) {
        // Views of a reader that is no longer current still measure normally but never load pages.
        if (PdfReader.getCurrentReader() != reader) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Pages load on the first measure with a non-zero size only; viewWidth stays set after
        // that, so later size changes do not reload.
        if (((viewWidth == -1) || (viewHeight == -1)) && (newWidth > 0) && (newHeight > 0)) {
            viewWidth = newWidth;
            viewHeight = newHeight;
            loadPages();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Maps a view coordinate to the page under it and the relative position on that page,
     * or returns null when the coordinate lies outside the displayed pages.
     */
    @Nullable
    public PageHit hitTest(final float x, final float y) {
        // Undoes the zoom: scale from MSCALE_X and translation from MTRANS_X and MTRANS_Y give
        // coordinates in the unzoomed view, with the x scale applied to both axes.
        final Matrix matrix = getAttacher().getDisplayMatrix();
        final float[] values = new float[9];
        matrix.getValues(values);
        final float scale = values[0];
        final float dx = values[2];
        final float dy = values[5];
        final float scaledX = (x - dx) / scale;
        final float scaledY = (y - dy) / scale;
        final PageHit pageHit = new PageHit();

        if (hasSecondPage() && (firstPage != null) && (secondPage != null)) {
            float firstPageWidth = firstPage.getWidth();
            float firstPageHeight = firstPage.getHeight();
            float secondPageWidth = secondPage.getWidth();
            float secondPageHeight = secondPage.getHeight();
            // Same height matching as loadPages, so the hit layout agrees with the placeholder's
            // proportions.
            if (firstPageHeight < secondPageHeight) {
                final float scaleFactor = secondPageHeight / firstPageHeight;
                firstPageWidth *= scaleFactor;
                firstPageHeight *= scaleFactor;
            } else if (firstPageHeight > secondPageHeight) {
                final float scaleFactor = firstPageHeight / secondPageHeight;
                secondPageWidth *= scaleFactor;
                secondPageHeight *= scaleFactor;
            }
            // Fit-center factor for the whole spread; a 1100x800 view and a 1250x1000 spread give
            // min(0.88, 0.8) = 0.8, pages drawn 600 and 400 wide and 800 high, gapX 50 and gapY 0.
            final float fastLookScaleFactor = Math.min(viewWidth / (firstPageWidth + secondPageWidth), viewHeight / firstPageHeight);
            final float fullWidth = firstPageWidth * fastLookScaleFactor;
            final float fullHeight = firstPageHeight * fastLookScaleFactor;
            final float fullWidth2 = secondPageWidth * fastLookScaleFactor;
            final float fullHeight2 = secondPageHeight * fastLookScaleFactor;
            final float gapX = (viewWidth - (fullWidth + fullWidth2)) / 2;
            final float gapY = (viewHeight - fullHeight) / 2;

            // Points in the letterbox around the spread return null.
            if (scaledX < gapX || scaledX > (fullWidth + fullWidth2) + gapX || scaledY < gapY || scaledY > gapY + fullHeight) {
                return null;
            }
            // Left of the seam hits the first page; otherwise x is measured from the seam, so
            // scaledX 750 gives (750 - 50 - 600) / 400 = 0.25 on the second page.
            if (scaledX < gapX + fullWidth) {
                pageHit.page = firstPage;
                pageHit.point.x = (scaledX - gapX) / fullWidth;
                pageHit.point.y = (scaledY - gapY) / fullHeight;
            } else {
                pageHit.page = secondPage;
                pageHit.point.x = (scaledX - gapX - fullWidth) / fullWidth2;
                pageHit.point.y = (scaledY - gapY) / fullHeight2;
            }
        } else {
            // With no page at all, the 1x1 defaults avoid dividing by zero and the hit carries a
            // null page.
            float firstPageWidth = 1;
            float firstPageHeight = 1;
            if (firstPage != null) {
                firstPageWidth = firstPage.getWidth();
                firstPageHeight = firstPage.getHeight();
            } else if (secondPage != null) {
                firstPageWidth = secondPage.getWidth();
                firstPageHeight = secondPage.getHeight();
            }
            final float fastLookScaleFactor = Math.min(viewWidth / firstPageWidth, viewHeight / firstPageHeight);
            final float fullWidth = firstPageWidth * fastLookScaleFactor;
            final float fullHeight = firstPageHeight * fastLookScaleFactor;
            final float gapX = (viewWidth - (fullWidth)) / 2;
            final float gapY = (viewHeight - fullHeight) / 2;
            if (scaledX < gapX || scaledX > gapX + fullWidth || scaledY < gapY || scaledY > gapY + fullHeight) {
                return null;
            }
            // A view holding only secondPage reports that page.
            pageHit.page = firstPage != null ? firstPage : secondPage;
            pageHit.point.x = (scaledX - gapX) / fullWidth;
            pageHit.point.y = (scaledY - gapY) / fullHeight;
        }
        return pageHit;
    }

    /**
     * The result of hitTest: the page touched and the point in page-relative units, 0 to 1 on each
     * axis.
     */
    public static class PageHit {

        @Nullable
        public Page page = null;
        public PointF point = new PointF(0, 0);

        @Nullable
        @Override
        public String toString() {
            // Prints the page label, or the word null when no page was hit.
            return "x=" + point.x + " y=" + point.y + " page=" + (page != null ? page.getLabel() : "null");
        }

    }

}
