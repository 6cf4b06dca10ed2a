/*
 * Callbacks the reader view fires as the user opens boxes or articles. Each box callback gets the
 * box's target string unchanged, and the article callbacks get a map holding the article's id
 * under mid and its title under title.
 */
package com.evdarix.lib.pdfreader.stats;

import androidx.annotation.NonNull;

import com.evdarix.lib.pdfreader.PdfReader;

import java.util.Map;

/**
 * Receives the reader's audience events.
 */
public interface StatsListener {

    /**
     * @param pageNumber One-based number of the page shown.
     */
    void onMoveToPageNumber(@NonNull PdfReader reader, int pageNumber);

    void onOpenArticle(@NonNull PdfReader reader, Map<String, Object> articleInfo);

    void onSwipeArticle(PdfReader reader, Map<String, Object> articleInfo);

    void onOpenHtml5BoxWithResourceName(@NonNull PdfReader reader, String zipName);

    void onOpenLinkBoxWithContentUrl(@NonNull PdfReader reader, String url);

    void onOpenSlideshowBoxWithResourceName(@NonNull PdfReader reader, String resourceName);

    void onOpenVideoBoxWithContentUrl(@NonNull PdfReader reader, String url);
}
