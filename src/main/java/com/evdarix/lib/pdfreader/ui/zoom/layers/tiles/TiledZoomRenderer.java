/*
 * Loads zoomed page tiles for a PageView, which may show one page or two pages side by side.
 * loadTile marks a tile as loading and wraps it in a TaskQueue task. When the queue runs that
 * task, scheduleTileDecode finds the tile's page, works out the render size and offset at its
 * level, and posts a TileDecodeTask to a background thread. DecodeCallback later completes the
 * task, whether the render succeeded or failed. recycleTile cancels pending loads and returns
 * bitmaps to a pool that, like the queue, is static and shared by every renderer.
 */
package com.evdarix.lib.pdfreader.ui.zoom.layers.tiles;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.cache.BitmapPool;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.render.EncryptedPdfRenderer;
import com.evdarix.lib.pdfreader.threading.TaskQueue;
import com.evdarix.lib.pdfreader.ui.zoom.view.RenderImageView;
import com.evdarix.lib.pdfreader.ui.page.PageView;

public class TiledZoomRenderer extends TiledRenderer {

    /**
     * Queue of pending tile render tasks.
     */
    @Nullable
    public static TaskQueue tileQueue;

    /**
     * Shared pool of tile bitmaps, reused between renders.
     */
    @Nullable
    public static BitmapPool bitmapPool;

    /**
     * Page view this renderer is attached to. Used to translate tile bounds to page render areas.
     */
    @Nullable
    public PageView zoomView;

    public TiledZoomRenderer(int tileSize, int overlap, boolean animateVisuals) {
        super(tileSize, overlap, animateVisuals);
    }

    public static PageView getZoomView(TiledZoomRenderer tiledZoomRenderer) {
        return tiledZoomRenderer.zoomView;
    }

    /**
     * Returns the shared bitmap pool, creating it on first use.
     */
    @NonNull
    public static BitmapPool getBitmapPool() {
        // Pool bitmaps are square at TiledRenderer.tileSize in RGB_565, a format without alpha.
        // The size is read once, when the pool is created.
        if (bitmapPool == null) {
            bitmapPool = new BitmapPool(TiledRenderer.tileSize, TiledRenderer.tileSize, Bitmap.Config.RGB_565);
        }
        return bitmapPool;
    }

    /**
     * Returns the shared tile queue, creating it on first use.
     */
    @NonNull
    public static TaskQueue getTileQueue() {
        if (tileQueue == null) {
            tileQueue = new TaskQueue();
        }

        return tileQueue;
    }

    @Override
    public void loadTile(@NonNull TiledRenderer.Tile tile) {
        // A tile that is already loading keeps its queued task, so repeated calls do not queue
        // duplicates.
        if (tile.loading) {
            return;
        }

        tile.loading = true;
        enqueueTile((TiledTile) tile);
    }

    /**
     * Attaches current zoom view to renderer.
     */
    @Override
    public void attachZoomView(@NonNull RenderImageView targetImageView) {

        // Tile placement needs the first and second page of a PageView, so any other view is
        // rejected before the base class attaches it.
        if (!(targetImageView instanceof PageView)) {
            // Only page views are supported
            throw (new IllegalStateException("PdfTiledZoomRenderer should only be used with PdfZoomView."));
        }

        this.zoomView = (PageView) targetImageView;

        super.attachZoomView(targetImageView);
    }

    /**
     * The tiled renderer uses a special tile class for its job.
     */
    @Override
    @NonNull
    public TiledRenderer.Tile createTile() {
        return new TiledTile();
    }

    /**
     * For a two-page spread, returns the scaled width of the first page;
     * otherwise the default scale.
     */
    @Override
    public float getScale() {
        // Heights are matched by scaling the shorter page up, then both widths are fitted to the
        // view. Example: pages 600x800 and 600x1000 in a 1350x900 view make the first 750x1000,
        // fit = min(1350/1350, 900/1000) = 0.9, and the result is 675.
        if (zoomView != null && zoomView.hasSecondPage()) {
            float w1 = zoomView.getFirstPage().getWidth(), h1 = zoomView.getFirstPage().getHeight();
            assert zoomView.getSecondPage() != null;
            float w2 = zoomView.getSecondPage().getWidth(), h2 = zoomView.getSecondPage().getHeight();

            if (h1 < h2) {
                float scale = h2 / h1;
                w1 *= scale;
                h1 *= scale;
            } else if (h1 > h2) {
                float scale = h1 / h2;
                w2 *= scale;
            }

            float fit = Math.min(viewWidth / (w1 + w2), viewHeight / h1);
            return w1 * fit;
        }

        return super.getScale();
    }

    /**
     * Clears and drops the shared bitmap pool.
     */
    public static void releasePool() {
        // The next getBitmapPool call builds a fresh pool.
        if (bitmapPool != null) {
            bitmapPool.clear();
            bitmapPool = null;
        }
    }

    @Override
    public void recycleTile(@NonNull TiledRenderer.Tile t) {
        TiledTile tile = (TiledTile) t;

        // cancel any pending load
        if (tile.loadCallback != null) {
            // Cancelling clears tile.loadCallback, and DecodeCallback reads that as a stale result
            // to drop.
            tile.loadCallback.cancel();
        }

        if (tile.drawable != null) {
            final Bitmap b = ((BitmapDrawable) tile.drawable).getBitmap();
            tile.drawable = null;

            if (zoomView != null) {
                // The bitmap goes back to the pool on the background thread, the same thread on
                // which TileDecodeTask takes bitmaps from the pool.
                EncryptedPdfRenderer.getInstance(zoomView.getContext()).getThreads().getBackgroundThread().post(new Runnable() {
                    @Override
                    public void run() {
                        getBitmapPool().release(b);
                    }
                });
            }
        }

        tile.loading = false;
    }

    /**
     * From here, loadCallback points at the tile's current task until that task is cancelled or
     * completes.
     */
    public void enqueueTile(final TiledTile tile) {

        tile.loadCallback = new TaskQueue.Task() {
            @Override
            public void cancel() {
                tile.loadCallback = null;
                super.cancel();
            }

            @Override
            public void complete() {
                // A recycled and reloaded tile already holds its next load
                if (tile.loadCallback == this) {
                    tile.loadCallback = null;
                }
                super.complete();
            }

            @Override
            public void execute() {
                // DecodeCallback runs this runnable on success and on error, so the queue task
                // completes either way. A retry after a memory failure carries the same runnable.
                scheduleTileDecode(tile, new Runnable() {
                    @Override
                    public void run() {
                        complete();
                    }
                });
            }
        };

        getTileQueue().enqueue(tile.loadCallback);
    }

    /**
     * w and h scale the drawn area (view size plus extra size, minus the other page on a spread)
     * by the level's scale. x and y scale the tile's position relative to offsetX and offsetY.
     * Example, single page: view 1000 wide, extraWidth 0, scale 2, tile left 512 and offsetX 0
     * give w = 2000 and x = 1024.
     */
    public void scheduleTileDecode(final TiledTile tile, final Runnable runnable) {
        if (this.zoomView == null) {
            return;
        }

        Page page = getPageForTile(tile);
        float scale = scaleForLevel(tile.level);
        int w, h, x, y;

        if (zoomView.hasSecondPage()) {

            // Calculate drawing width of all pages
            float w1 = zoomView.getFirstPage().getWidth(), h1 = zoomView.getFirstPage().getHeight();
            assert zoomView.getSecondPage() != null;
            float w2 = zoomView.getSecondPage().getWidth(), h2 = zoomView.getSecondPage().getHeight();

            // Match heights of views so we can calculate widths to display from there
            if (h1 < h2) {
                float scale1 = h2 / h1;
                w1 *= scale1;
                h1 *= scale1;
            } else if (h1 > h2) {
                float scale2 = h1 / h2;
                w2 *= scale2;
            }

            // Figure relative sizes of pages to current PDF
            float fit = Math.min(viewWidth / (w1 + w2), viewHeight / h1);

            // Scaled widths of both pages
            float pw1 = w1 * fit, pw2 = w2 * fit;

            // Translate relative size for first page
            if (page == zoomView.getFirstPage()) {
                // The first page spans the view width minus the second page's scaled width.
                w = Math.round((viewWidth - pw2 + extraWidth) * scale);
                h = Math.round((viewHeight + extraHeight) * scale);
                x = Math.round((tile.bounds.left - offsetX) * scale);
                y = Math.round((tile.bounds.top - offsetY) * scale);
            }

            // Translate relative size for second page
            else {
                w = Math.round((viewWidth - pw1 + extraWidth) * scale);
                h = Math.round((viewHeight + extraHeight) * scale);
                // Subtracting pw1 makes x relative to the second page's own left edge.
                x = Math.round((tile.bounds.left - offsetX - pw1) * scale);
                y = Math.round((tile.bounds.top - offsetY) * scale);
            }
        } else {
            w = Math.round((viewWidth + extraWidth) * scale);
            h = Math.round((viewHeight + extraHeight) * scale);
            x = Math.round((tile.bounds.left - offsetX) * scale);
            y = Math.round((tile.bounds.top - offsetY) * scale);
        }

        EncryptedPdfRenderer.getInstance(zoomView.getContext()).getThreads().getBackgroundThread().post(new TileDecodeTask(this, tile, runnable, page, w, h, x, y));
    }

    /**
     * Uses the same height matching and fit as getScale. A tile whose horizontal center lies right
     * of pw1 + offsetX belongs to the second page. Example: pw1 675, offsetX 0 and a tile from 640
     * to 896 have center 768, so the tile goes to the second page.
     */
    @Nullable
    public Page getPageForTile(TiledRenderer.Tile tile) {
        if (zoomView == null) {
            return null;
        }

        Page page = zoomView.getFirstPage();

        if (zoomView.hasSecondPage()) {
            float w1 = zoomView.getFirstPage().getWidth(), h1 = zoomView.getFirstPage().getHeight();
            assert zoomView.getSecondPage() != null;
            float w2 = zoomView.getSecondPage().getWidth(), h2 = zoomView.getSecondPage().getHeight();

            if (h1 < h2) {
                float scale = h2 / h1;
                w1 *= scale;
                h1 *= scale;
            } else if (h1 > h2) {
                float scale = h1 / h2;
                w2 *= scale;
            }

            float fit = Math.min(viewWidth / (w1 + w2), viewHeight / h1);

            // Tiles centered past the first page belong to the second page
            float pw1 = w1 * fit;
            if ((tile.bounds.left + tile.bounds.right) * 0.5f > pw1 + offsetX) {
                page = zoomView.getSecondPage();
            }
        }

        return page;
    }

    public static class TiledTile extends TiledRenderer.Tile {
        /**
         * The task queued or running for this tile, and null when idle. DecodeCallback treats null
         * or a non-running task as a tile that was recycled during its decode.
         */
        public TaskQueue.Task loadCallback = null;
    }
}
