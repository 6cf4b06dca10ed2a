package com.evdarix.lib.pdfreader.ui;

/**
 * Told of each page the reader swipes to.
 */
public interface PageListener {

    /**
     * @param position Zero-based index of the page now shown.
     */
    void onPdfReaderSwipePage(int position);
}
