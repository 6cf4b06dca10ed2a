/*
 * Renders a region of a page into a bitmap the caller supplies, on a background looper, then
 * reports the outcome through the callback on the main looper. The drawing is done by a
 * PageRenderer; getInstance builds one Pdfium-backed renderer for the process from the application
 * context. The same bitmap is written on the background thread and then handed to whichever
 * callback method runs.
 */
package com.evdarix.lib.pdfreader.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.render2.PageRenderer;
import com.evdarix.lib.pdfreader.render2.PdfiumPageRenderer;
import com.evdarix.lib.pdfreader.threading.LooperHandler;

/**
 * Renders page regions on the reader's background thread and reports on the main thread. The PDF
 * files are read as the issue release installed them.
 */
public class EncryptedPdfRenderer implements PdfRenderer {

    /**
     * Process-wide instance; only the application context is passed into it, so it does not hold
     * on to an activity.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static EncryptedPdfRenderer instance;

    @NonNull
    private final Threads threads = new Threads();

    @NonNull
    private final PageRenderer pageRenderer;

    public EncryptedPdfRenderer(@NonNull PageRenderer pageRenderer) {
        this.pageRenderer = pageRenderer;
    }

    @NonNull
    public static synchronized EncryptedPdfRenderer getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new EncryptedPdfRenderer(new PdfiumPageRenderer(context.getApplicationContext()));
        }
        return instance;
    }

    @NonNull
    public Threads getThreads() {
        return threads;
    }

    /**
     * Renders on the background thread (at once when called there) and posts the callback to the
     * main thread. A page with no PDF is rendered white.
     */
    @Override
    public void renderFromRequest(@NonNull final Page page, final int renderWidth, final int renderHeight, final int offsetX, final int offsetY,
                                  @NonNull final Bitmap bitmap, @NonNull final RenderCallback callback) {
        Runnable render = new Runnable() {
            @Override
            public void run() {
                boolean success;
                // Only RuntimeException is caught; any other failure is not turned into an onError
                // call.
                try {
                    if (page.getPdfFile() != null) {
                        pageRenderer.renderPage(page.getPdfFile(), page.getPdfPageNumber(), renderWidth, renderHeight, offsetX, offsetY, bitmap);
                    } else {
                        // A page without a PDF, such as Page.emptyPage, is painted white so the
                        // caller still gets a full bitmap.
                        bitmap.eraseColor(Color.WHITE);
                    }
                    success = true;
                } catch (RuntimeException e) {
                    success = false;
                }
                // Copied into a final local so the posted Runnable can capture it.
                final boolean rendered = success;
                threads.getMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        if (rendered) {
                            callback.onSuccess(bitmap);
                        } else {
                            callback.onError(bitmap);
                        }
                    }
                });
            }
        };

        // Runs inline when already on the background thread instead of queueing behind itself; the
        // callback is still posted, so it never runs inside this call.
        if (threads.background.isCurrentThread()) {
            render.run();
        } else {
            threads.getBackgroundThread().post(render);
        }
    }

    /**
     * The reader's background render thread and the main thread.
     */
    public static class Threads {

        @NonNull
        final LooperHandler background = LooperHandler.getInstance("pdf-render", false);

        @NonNull
        final LooperHandler main = LooperHandler.getInstance("main", true);

        @NonNull
        public Handler getBackgroundThread() {
            return background.getHandler();
        }

        @NonNull
        public Handler getMainThread() {
            return main.getHandler();
        }
    }
}
