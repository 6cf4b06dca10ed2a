package com.evdarix.lib.pdfreader.ui.zoom.layers.tiles;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evdarix.lib.pdfreader.render.PdfRenderer;

public class DecodeCallback implements PdfRenderer.RenderCallback {
    public final TileDecodeTask task;

    public DecodeCallback(TileDecodeTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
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
        this.task.tile.loading = false;
        this.task.runnable.run();
    }
}
