package com.evdarix.lib.pdfreader.render2;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Renders a region of one PDF page into a bitmap.
 */
public interface PageRenderer {

    /**
     * @param pageNumber One-based page number in the file.
     * @param pageWidth  Width of the whole page as rendered.
     * @param pageHeight Height of the whole page as rendered.
     * @param offsetX    Left of the rendered region within the rendered page.
     * @param offsetY    Top of the rendered region within the rendered page.
     */
    void renderPage(File pdfFile, int pageNumber, int pageWidth, int pageHeight, int offsetX, int offsetY, Bitmap outBitmap);
}
