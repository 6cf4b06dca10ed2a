/*
 * Contract for asynchronous page rendering: the caller supplies the target bitmap and gets a
 * bitmap back through onSuccess or onError, both delivered on the main thread.
 */
package com.evdarix.lib.pdfreader.render;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.evdarix.lib.pdfreader.pages.Page;

/**
 * Renders regions of pages into bitmaps.
 */
public interface PdfRenderer {

    /**
     * Told on the main thread when a render request is done.
     */
    interface RenderCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Bitmap bitmap);
    }

    /**
     * Renders the page scaled to renderWidth x renderHeight, from offsetX, offsetY of that scaled
     * page, into the bitmap.
     */
    void renderFromRequest(@NonNull Page page, int renderWidth, int renderHeight, int offsetX, int offsetY,
                           @NonNull Bitmap bitmap, @NonNull RenderCallback callback);
}
