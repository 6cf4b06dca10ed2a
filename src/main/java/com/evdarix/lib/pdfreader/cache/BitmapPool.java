/*
 * Keeps spare bitmaps that share one width, height and config so callers can reuse them instead of
 * allocating. obtain takes the most recently released bitmap or allocates a new one, release keeps
 * matching bitmaps and recycles the rest, and clear recycles everything held.
 */
package com.evdarix.lib.pdfreader.cache;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses bitmaps of one size and configuration. Not thread safe: use it from one thread.
 */
public class BitmapPool {

    public final int width;

    public final int height;

    @NonNull
    public final Bitmap.Config config;

    @NonNull
    private final List<Bitmap> free = new ArrayList<>();

    public BitmapPool(int width, int height, @NonNull Bitmap.Config config) {
        this.width = width;
        this.height = height;
        this.config = config;
    }

    /**
     * A released bitmap, or a new one when none is free.
     *
     * @throws OutOfMemoryError when no new bitmap can be allocated.
     */
    @NonNull
    public Bitmap obtain() {
        // Bitmaps come off the end of the list, so the last one released is reused first; entries
        // already recycled are dropped and the loop tries the next.
        while (!free.isEmpty()) {
            Bitmap bitmap = free.remove(free.size() - 1);
            if (!bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Gives a bitmap back for reuse; bitmaps of another size or configuration are recycled.
     */
    public void release(@NonNull Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }
        // A bitmap that differs in any of the three would not match what obtain returns, so it is
        // freed rather than kept.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
            free.add(bitmap);
        } else {
            bitmap.recycle();
        }
    }

    /**
     * Recycles every free bitmap.
     */
    public void clear() {
        for (Bitmap bitmap : free) {
            bitmap.recycle();
        }
        // The pool stays usable after clearing; later obtain calls allocate again.
        free.clear();
    }
}
