/*
 * Extends the app-facing article with the rubric and start page read from the summary, so a
 * summary article can be handed to sharing code unchanged. getId and getTitle expose the inherited
 * public fields, and the two page getters return the same value.
 */
package com.evdarix.lib.pdfreader.articles;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.PdfReader;

import java.io.File;

/**
 * An article of the summary, as the reader's views list it. It is the {@link PdfReader.Article}
 * the app shares.
 */
public class Article extends PdfReader.Article {

    @Nullable
    private final String rubric;

    /**
     * No range check is made here; PdfReader.getStartPage subtracts one and checks the result
     * against the material.
     */
    private final int pageNumber;

    public Article(@NonNull String mid, @Nullable String title, @Nullable String rubric, int pageNumber, @Nullable File contentFile) {
        super(mid, title, contentFile);
        this.rubric = rubric;
        this.pageNumber = pageNumber;
    }

    @NonNull
    public String getId() {
        return mid;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getRubric() {
        return rubric;
    }

    /**
     * One-based number of the page the article starts on.
     */
    public int getFirstPage() {
        return pageNumber;
    }

    /**
     * One-based number of the page the article starts on.
     */
    public int getPageNumber() {
        return pageNumber;
    }
}
