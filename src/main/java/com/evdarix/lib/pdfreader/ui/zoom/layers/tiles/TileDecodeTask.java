package com.evdarix.lib.pdfreader.ui.zoom.layers.tiles;

import android.graphics.Bitmap;

import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.render.EncryptedPdfRenderer;

public class TileDecodeTask implements Runnable {
    public final TiledZoomRenderer renderer;
    public final TiledZoomRenderer.TiledTile tile;
    public final Runnable runnable;
    public final Page page;
    public final int width, height, x, y;

    public TileDecodeTask(TiledZoomRenderer renderer, TiledZoomRenderer.TiledTile tile, Runnable runnable, Page page, int width, int height, int x, int y) {
        this.renderer = renderer;
        this.tile = tile;
        this.runnable = runnable;
        this.page = page;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        Bitmap b;

        try {
            // On OutOfMemoryError the pool is emptied and the whole decode is retried after one
            // second rather than failing the tile.
            b = TiledZoomRenderer.getBitmapPool().obtain();
        } catch (OutOfMemoryError error) {
            // Not much we can do here, clear the pool and try to get a bitmap next time
            TiledZoomRenderer.getBitmapPool().clear();

            // Ask VM for garbage collection since we need to free bitmaps that may be dangling
            System.gc();

            // Retry this task after one second
            EncryptedPdfRenderer.getInstance(TiledZoomRenderer.getZoomView(renderer).getContext()).getThreads().getBackgroundThread().postDelayed(new TileRetryRunnable(this), 1000);

            return;
        }

        // Skip rendering when no page was found for the tile
        if (this.page != null) {
            EncryptedPdfRenderer.getInstance(TiledZoomRenderer.getZoomView(renderer).getContext()).renderFromRequest(this.page, width, height, x, y, b, new DecodeCallback(this));
        }
    }

}
