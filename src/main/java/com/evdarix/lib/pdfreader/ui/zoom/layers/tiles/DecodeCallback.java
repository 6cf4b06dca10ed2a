package com.evdarix.lib.pdfreader.ui.zoom.layers.tiles;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evdarix.lib.pdfreader.render.PdfRenderer;

public class DecodeCallback implements PdfRenderer.RenderCallback {
    public final TileDecodeTask task;

    public DecodeCallback(TileDecodeTask task) {
        this.task = task;
    }

    /**
     * True when the tile was recycled during the decode: its load was cancelled, and a new load of
     * the reused tile, if any, still waits in the queue.
     */
    public boolean isStale() {
        return this.task.tile.loadCallback == null || !this.task.tile.loadCallback.running;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        // A stale bitmap is dropped; the task still completes so the queue goes on.
        if (isStale()) {
            this.task.runnable.run();
            return;
        }

        this.task.tile.drawable = new BitmapDrawable(TiledZoomRenderer.getZoomView(this.task.renderer).getResources(), bitmap);

        // loading is cleared before onTileLoaded so the tile counts as ready when it is handled.
        this.task.tile.loading = false;

        // Tiles that scrolled out of view keep their drawable but do not trigger onTileLoaded.
        if (this.task.tile.visible) {
            this.task.renderer.onTileLoaded(this.task.tile);
        }

        // Completes the queued task so the tile's loadCallback is cleared.
        this.task.runnable.run();
    }

    @Override
    public void onError(Bitmap bitmap) {
        // Completes the task as well, so one failed tile does not stop the queue.
        if (!isStale()) {
            this.task.tile.loading = false;
        }
        this.task.runnable.run();
    }
}
