/*
 * Re-runs scheduleTileDecode for a failed tile, keeping the task's original completion runnable.
 */
package com.evdarix.lib.pdfreader.ui.zoom.layers.tiles;

public class TileRetryRunnable implements Runnable {
    public final TileDecodeTask task;

    public TileRetryRunnable(TileDecodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.renderer.scheduleTileDecode(this.task.tile, this.task.runnable);
    }
}
